/*
 * Builds the pages of a ViewPager from Fragment classes and their title resources, added in pairs
 * with addTab. Page adds from instantiateItem and removes from destroyItem gather in one
 * transaction, which finishUpdate commits at the end of each pager update. Every page gets the
 * same arguments Bundle, so setArguments must come before the pages are made.
 */
package com.sylenia.ultrasoftvpn.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One page a tab, each page a framework Fragment made from its class with the adapter's arguments.
 * The title of a page is the string resource given with its tab.
 */
public class FragmentTabAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final Context context;
    /**
     * titleIds and fragmentClasses grow together in addTab, so an index means the same tab in
     * both.
     */
    private final List<Integer> titleIds = new ArrayList<Integer>();
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<Class<? extends Fragment>>();
    private Bundle arguments;
    private FragmentTransaction transaction;

    public FragmentTabAdapter(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public void addTab(int titleId, Class<? extends Fragment> fragmentClass) {
        titleIds.add(titleId);
        fragmentClasses.add(fragmentClass);
    }

    @Override
    public int getCount() {
        return fragmentClasses.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titleIds.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // Example: container id 7 and position 1 give "tab:7:1"; a fragment already under that
        // tag, such as one restored with the activity, is reused rather than added again.
        String tag = "tab:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(context, fragmentClasses.get(position).getName(), arguments);
            getTransaction().add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // The removal goes into the open transaction and takes effect at finishUpdate.
        getTransaction().remove((Fragment) object);
    }

    @Override
    public void finishUpdate(View container) {
        if (transaction != null) {
            // Commits at once, so a new page's view exists when the pager next calls
            // isViewFromObject; state loss is allowed, so a commit after the state was saved
            // doesn't throw.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's view.
        return ((Fragment) object).getView() == view;
    }

    private FragmentTransaction getTransaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
