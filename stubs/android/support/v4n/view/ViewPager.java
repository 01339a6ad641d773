// Stand-in for the app's repackaged support ViewPager: the served support-v4 r7 ViewPager, with
// g() refreshing the pages from the adapter.
package android.support.v4n.view;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void g() {
        getAdapter().notifyDataSetChanged();
    }
}
