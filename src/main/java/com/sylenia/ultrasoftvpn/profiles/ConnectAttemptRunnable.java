/*
 * Runs on the UI thread and calls connectProfile(vp, false) for the profile at selectedIndex,
 * which requests a disconnect and binds the service. It posts itself again every 100 ms until the
 * fragment's service is bound.
 */
package com.sylenia.ultrasoftvpn.profiles;

import com.sylenia.ultrasoftvpn.VpnProfile;

class ConnectAttemptRunnable implements Runnable {
    final ServiceWaitRunnable waitRunnable;
    ConnectAttemptRunnable(ServiceWaitRunnable runnable) {
        this.waitRunnable = runnable;
    }

    @Override
    public void run() {
            VpnProfile vp = (VpnProfile) waitRunnable.listener.fragment.getListAdapter().getItem(ProfileListFragment.selectedIndex);
            waitRunnable.listener.fragment.connectProfile(vp, false);
            // retry until the service has been bound
            if (waitRunnable.listener.fragment.service == null) {
                waitRunnable.handler.postDelayed(this, 100);
            }
    }
}
