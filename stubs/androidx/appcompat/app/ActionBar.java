// Stand-in for the AppCompat library's ActionBar, in the form the app calls it:
// setBackgroundDrawable sets the background of the framework action bar it wraps.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    private final android.app.ActionBar frameworkBar;

    ActionBar(android.app.ActionBar frameworkBar) {
        this.frameworkBar = frameworkBar;
    }

    public void setBackgroundDrawable(Drawable background) {
        frameworkBar.setBackgroundDrawable(background);
    }
}
