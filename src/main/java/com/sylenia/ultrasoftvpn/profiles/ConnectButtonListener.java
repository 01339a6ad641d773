/*
 * Handles taps on the main button and treats the button's current image as the connection state.
 * When the disconnect image shows, it stops the selected profile at once if the service is already
 * bound. Otherwise it starts the ServiceWaitRunnable and ConnectAttemptRunnable chain, which binds
 * and retries, and then shows the connect image. When the connect image shows, it connects a
 * random profile.
 */
package com.sylenia.ultrasoftvpn.profiles;

import android.os.Handler;
import android.view.View;

import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.activities.MainActivity;

class ConnectButtonListener implements View.OnClickListener {
    final ProfileListFragment fragment;
    ConnectButtonListener(ProfileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Drawables loaded from the same resource share one constant state, so this tests whether
        // the disconnect image is the one showing.
        if (fragment.connectButton.getBackground().getConstantState() == MainActivity.instance.getResources().getDrawable(R.drawable.disconnect).getConstantState()) {

            if (fragment.service == null) {
                final Handler handler = new Handler();
                final Runnable r = new ServiceWaitRunnable(this, handler);
                handler.postDelayed(r, 0);
            }

            if (fragment.service != null && fragment.service.getManagement() != null) {
                VpnProfile vp = (VpnProfile) fragment.getListAdapter().getItem(ProfileListFragment.selectedIndex);
                fragment.connectProfile(vp, false);
            }

            ProfileListFragment.authPending = false;
            fragment.connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
        } else
            fragment.connectRandomProfile();
    }
}
