/*
 * Screen for editing the per-app settings of one VPN profile. The profile UUID arrives as an
 * intent extra keyed by the package name plus ".profileUUID", is kept across recreation through
 * saved state, and is passed to a single allowed-apps tab. The activity's result tells the caller
 * whether the profile is missing or was modified.
 */
package com.sylenia.ultrasoftvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.core.ProfileManager;
import com.sylenia.ultrasoftvpn.profiles.AllowedAppsFragment;
import com.sylenia.ultrasoftvpn.views.FragmentTabAdapter;

public class VPNPreferences extends Activity {

    private String profileUUID;
    private VpnProfile profile;
    private ViewPager viewPager;
    private FragmentTabAdapter tabAdapter;

    /**
     * Looks for the UUID in the intent extra first and then in the ":android:show_fragment_args"
     * bundle. It updates the fields only when a UUID is found.
     */
    private void loadProfileFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String profileUUID = intent.getStringExtra(getPackageName() + ".profileUUID");
            if (profileUUID == null) {
                profileUUID = getIntent().getBundleExtra(":android:show_fragment_args").getString(
                        getPackageName() + ".profileUUID");
            }
            if (profileUUID != null) {
                this.profileUUID    = profileUUID;
                this.profile        = ProfileManager.get(this, profileUUID);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK again on back press, which replaces any result set in onResume.
        setResult(Activity.RESULT_OK, getIntent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        profileUUID = getIntent().getStringExtra(getPackageName() + ".profileUUID");

        // A UUID from saved state takes precedence over the one in the intent.
        if (savedInstanceState != null) {
            String profileUUID = savedInstanceState.getString(getPackageName() + ".profileUUID");
            if (profileUUID != null) {
                this.profileUUID = profileUUID;
            }
        }

        // Find profile
        profile = ProfileManager.get(this, profileUUID);
        // The title is set before super.onCreate and only when the profile was found.
        if(profile!=null)
            setTitle(getString(R.string.edit_profile_title));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        viewPager = findViewById(R.id.pager);

        tabAdapter = new FragmentTabAdapter(this.getFragmentManager(), this);
        // The fragment receives the UUID under the same key used for the intent extra.
        Bundle args = new Bundle();
        args.putString(getPackageName() + ".profileUUID", profileUUID);

        tabAdapter.setArguments(args);
        tabAdapter.addTab(R.string.vpn_allowed_apps, AllowedAppsFragment.class);

        viewPager.setAdapter(tabAdapter);
        viewPager.setVisibility(View.VISIBLE);

        // Send 'OK' on back button..
        setResult(Activity.RESULT_OK, getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Associated actionbar items with menu.
        getMenuInflater().inflate(R.menu.vpnpreferences_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadProfileFromIntent();
        // Result code 1 replaces the RESULT_OK set in onCreate whenever the profile cannot be
        // found or has been changed.
        if( profile == null || profile.modified)
            setResult(1);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        icicle.putString(getPackageName() + ".profileUUID", this.profileUUID);
        super.onSaveInstanceState(icicle);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
