/*
 * Fills itself with one TextView title per page from the pager's adapter, and listens for page
 * changes to restyle the titles. setViewPager must run after the pager has its adapter, and a
 * later change in the page count needs another call.
 */
package com.sylenia.ultrasoftvpn.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of page titles above a ViewPager. A tap on a title selects its page, and the title of the
 * selected page is shown bold on a lighter background.
 */
public class SlidingTabLayout extends LinearLayout {

    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#4A28BB"));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clears titles from an earlier call; showSelected casts every child to TextView, so the
        // titles must be the only children.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so that each listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // The padding is in pixels on all four sides.
            tab.setPadding(24, 24, 24, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 makes the titles share the strip's width equally.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // setOnPageChangeListener replaces any listener already set on the pager.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSelected(position);
            }
        });
        // The listener fires only on later changes, so the starting page is styled here.
        showSelected(pager.getCurrentItem());
    }

    private void showSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == position;
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(selected ? Color.WHITE : Color.parseColor("#C8BEF0"));
            tab.setBackgroundColor(selected ? Color.parseColor("#6A4BD6") : Color.TRANSPARENT);
        }
    }
}
