/*
 * Turns a profile UUID into a running VPN. The profile is looked up once in onCreate, and the
 * system consent screen is shown when VpnService.prepare asks for it. onActivityResult then either
 * starts OpenVPNService with the profile's UUID or marks the app not connected, and the activity
 * finishes either way.
 */
package com.sylenia.ultrasoftvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.sylenia.ultrasoftvpn.activities.MainActivity;
import com.sylenia.ultrasoftvpn.core.OpenVPNService;
import com.sylenia.ultrasoftvpn.core.ProfileManager;

/**
 * Starts the profile named by the shortcutProfileUUID extra: asks for the user's VPN consent when
 * it is not in place, then starts OpenVPNService with the profile.
 */
public class LaunchVPN extends Activity {
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra or an unknown UUID leaves profile null, which onActivityResult turns
        // into "Not connected" rather than a service start.
        profile = ProfileManager.get(this, getIntent().getStringExtra("com.sylenia.ultrasoftvpn.shortcutProfileUUID"));
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, START_VPN_PROFILE);
        } else {
            // Consent is already in place, so the result path is taken directly and both branches
            // end in the same code.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE) {
            return;
        }
        if (resultCode == RESULT_OK && profile != null) {
            Intent startVpn = new Intent(this, OpenVPNService.class);
            startVpn.putExtra(getPackageName() + ".profileUUID", profile.getUUID().toString());
            startService(startVpn);
        } else {
            MainActivity.connectionStatus = "Not connected";
        }
        finish();
    }
}
