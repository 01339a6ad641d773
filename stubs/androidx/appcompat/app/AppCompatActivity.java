// Stand-in for the AppCompat library's AppCompatActivity, in the form the app calls it: an
// Activity whose support action bar wraps the framework action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // Builds a new wrapper on every call, unlike AppCompat, which keeps one support bar.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
