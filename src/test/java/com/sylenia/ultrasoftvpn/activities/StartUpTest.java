/*
 * Tests MainActivity start-up under chosen remote settings: which values are copied into the
 * preferences, which blocking dialog a given install or country gets, and how the ad settings
 * drive ad calls. Each test fills the remote map, and start() hands it to AppHost before building
 * the activity, so the map must be complete before start() is called. The static ad and schedule
 * flags are cleared before every test so each start runs its one-time setup again.
 */
package com.sylenia.ultrasoftvpn.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.sylenia.ultrasoftvpn.AppHost;
import com.sylenia.ultrasoftvpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Remote values for the current test; JUnit gives each test a new instance, so entries never
     * carry from one test to another.
     */
    private final Map<String, String> remote = new HashMap<>();

    @Before
    public void freshProcess() {
        // These flags are static and guard one-time setup; without clearing them a later test in
        // the same class would skip ad loading and the schedule.
        MainActivity.adSettingsLoaded = false;
        MainActivity.scheduleStarted = false;
    }

    private MainActivity start() throws Exception {
        AppHost.remoteConfig(remote);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 300 ms of looper time lets the remote fetch and the dialogs it triggers run before the
        // test inspects them.
        AppHost.runLoopers(300);
        return main;
    }

    private static List<AlertDialog> alertDialogs() {
        List<AlertDialog> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is itself an AlertDialog, so it is excluded to keep only the dialogs
            // that ask the user something.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                alerts.add((AlertDialog) dialog);
            }
        }
        return alerts;
    }

    @Test
    public void remoteValuesAreCopiedIntoThePrefs() throws Exception {
        remote.put("serverKey", "vpnServers");
        remote.put("returnAd", "true");
        remote.put("blockedCountry", "yes");
        // An empty interstitial time is still a valid remote value and must not stop the other
        // values from being stored.
        remote.put("interstitialTime", "");
        start();
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("vpnServers", MainActivity.prefs.getString("serverKey", ""));
        assertTrue(MainActivity.prefs.getBoolean("returnAd", false));
        // Only the text "true" turns blockedCountry on; "yes" is stored as false.
        assertFalse(MainActivity.prefs.getBoolean("blockedCountry", true));
        // Start-up also writes a fixed privacy string, expected here as 1YNN.
        assertEquals("1YNN", MainActivity.prefs.getString("IABUSPrivacy_String", ""));
    }

    @Test
    public void aFailedFetchStillGoesOnOnce() {
        // With no remote.config property the fetch fails, yet start-up must still reach the
        // licence check and make exactly one ad call, not none or two.
        System.clearProperty("remote.config");
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.runLoopers(300);
        assertEquals(1, alertDialogs().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.validity_title),
                shadowOf(alertDialogs().get(0)).getTitle().toString());
        // Either showing or loading counts, as long as the two together make one call.
        assertEquals(1, AppHost.logged("StartAppAd", "showAd") + AppHost.logged("StartAppAd", "loadAd"));
    }

    @Test
    public void anInstallNotMadeByTheStoreGetsTheValidityDialog() throws Exception {
        final MainActivity main = start();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.validity_title), shadowOf(dialog).getTitle().toString());
        // The dialog cannot be cancelled, so the only way out is through its buttons.
        assertFalse(shadowOf(dialog).isCancelable());

        // exitStatus runs the click and captures the status the app exits with instead of ending
        // the test JVM.
        Integer status = AppHost.exitStatus(new Runnable() {
            @Override
            public void run() {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        });
        assertEquals(Integer.valueOf(0), status);
        Intent store = shadowOf(main).getNextStartedActivity();
        // The negative button opens the app's store page before the app exits with status 0 and
        // the activity finishes.
        assertEquals("market://details?id=com.sylenia.ultrasoftvpn", store.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aBlockedCountryGetsTheExitDialog() throws Exception {
        remote.put("blockedCountry", "true");
        // A store install passes the licence check, so the dialog shown is the one for the blocked
        // country.
        AppHost.installFromPlayStore();
        MainActivity main = start();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(Integer.valueOf(0), AppHost.exitStatus(new Runnable() {
            @Override
            public void run() {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }));
    }

    @Test
    public void uptimeCountsDaysApart() throws Exception {
        MainActivity main = start();
        // 93784000 ms is 93784 s: 86400 s make 1 day, the 7384 s left make 2 h (7200 s), 3 min
        // (180 s) and 4 s.
        assertEquals("1 days 02:03:04", main.formatUptime(new Date(0), new Date(93784000)));
    }

    @Test
    public void adSettingsComeFromThePrefs() throws Exception {
        // splashAd is stored as false before start, and start-up must read it to disable the
        // StartApp splash once.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", 0).edit().putBoolean("splashAd", false).commit();
        remote.put("interstitialTime", "1000");
        remote.put("facebookInterstitialAdId", "placement-7");
        start();
        assertEquals(1, AppHost.logged("StartAppAd", "disableSplash"));
        assertEquals(1, AppHost.logged("InterstitialAd", "create placement-7"));
        int requests = AppHost.logged("StartAppAd", "loadAd");
        // With an interstitial time of 1000 ms, 2100 ms more covers at least two more load rounds
        // of StartApp ads on top of those already logged.
        AppHost.runLoopers(2100);
        assertTrue(AppHost.logged("StartAppAd", "loadAd") >= requests + 2);
        // The Facebook interstitial is created once with the remote placement id but loaded again
        // on each round.
        assertTrue(AppHost.logged("InterstitialAd", "loadAd placement-7") >= 3);
    }

    @Test
    public void theStartAppSwitchTurnsItsAdsOff() throws Exception {
        remote.put("startappAd", "false");
        remote.put("interstitialTime", "1000");
        start();
        AppHost.runLoopers(1200);
        assertEquals(0, AppHost.logged("StartAppAd", "loadAd"));
        // With startappAd false no StartApp load is made, while the Facebook interstitial still
        // loads once with the default placement id.
        assertEquals(1, AppHost.logged("InterstitialAd", "loadAd YOUR_FACEBOOK_PLACEMENT_ID"));
    }
}
