/*
 * Reads the chosen Uri's content as config text, wraps it in a new profile, stores it through
 * ProfileManager and reports the profile's UUID to the caller; the activity has no UI of its own
 * and finishes at once.
 */
package com.sylenia.ultrasoftvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.config.OpenVpnConfig;
import com.sylenia.ultrasoftvpn.core.ProfileManager;


/**
 * Imports an OpenVPN config from a file or content Uri as a new profile named after the file, and
 * answers its UUID as "com.sylenia.ultrasoftvpn.profileUUID".
 */
public class ConfigConverter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try {
            String config = OpenVpnConfig.read(getContentResolver().openInputStream(uri));

            String name = uri.getLastPathSegment();
            if (name.endsWith(".ovpn")) {
                // Example: a last segment "home.ovpn" gives the name "home", while "home.conf"
                // stays as it is.
                name = name.substring(0, name.length() - ".ovpn".length());
            }
            VpnProfile profile = new VpnProfile(name);
            profile.config = config;

            ProfileManager profileManager = ProfileManager.getInstance(this);
            // The map entry, the profile's own file, then the UUID list, so that the next load
            // finds both the list entry and its file.
            profileManager.addProfile(profile);
            profileManager.saveProfile(this, profile);
            profileManager.saveProfileList(this);
            setResult(RESULT_OK, new Intent().putExtra("com.sylenia.ultrasoftvpn.profileUUID", profile.getUUID().toString()));
        } catch (Exception e) {
            // Any failure, such as an unreadable stream or a Uri without a path segment, shows the
            // toast and answers RESULT_CANCELED.
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
