/*
 * Checks how MainActivity finds its VPN server address and fills the profile list, and how the
 * import screens react to input they cannot use. The fetch test points the stored API settings at
 * a local HTTP server built from a path-to-body map and then breaks one source at a time, so each
 * assertion shows which source the fetch fell through to. The other tests seed shared preferences
 * or the static fields of ProfileListFragment and FileSelect before an activity is built, because
 * those activities read that state during setup.
 */
package com.sylenia.ultrasoftvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;
import com.sylenia.ultrasoftvpn.activities.ConfigConverter;
import com.sylenia.ultrasoftvpn.activities.FileSelect;
import com.sylenia.ultrasoftvpn.activities.MainActivity;
import com.sylenia.ultrasoftvpn.profiles.ProfileListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Only the tests that serve HTTP set this; the others leave it null, which the cleanup below
     * allows for.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of zero stops the server at once, so its port is freed before the next test.
            server.stop(0);
        }
    }

    /**
     * Builds the remote settings that send both lookups to the local server at base. An empty
     * failOverIPUDP leaves no fail-over address, and the Google URL ends in a slash because the
     * project key is appended to it.
     */
    private Map<String, String> remoteValues(String base) {
        Map<String, String> values = new HashMap<>();
        values.put("githubAPI", base + "/github");
        values.put("googleAPI", base + "/google/");
        values.put("googleAPIProjectKeys", "k1");
        values.put("serverKey", "servers");
        values.put("failOverIPUDP", "");
        values.put("interstitialTime", "480000");
        return values;
    }

    @Test
    public void playStoreStartUpListsTheServerProfile() throws Exception {
        MainActivity main = AppHost.startFromPlayStore("127.0.0.5", new HashMap<String, String>());

        assertEquals("127.0.0.5", MainActivity.prefs.getString("serverIP", ""));
        assertTrue(MainActivity.prefs.getString("ServerConfig", "").contains("remote 127.0.0.5 1194\n"));
        // The list fragment is the first fragment the activity holds; its adapter shows the
        // imported profiles.
        ListAdapter adapter = ((ListFragment) main.getFragmentManager().getFragments().get(0)).getListAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("USL", adapter.getItem(0).toString());
        assertTrue(AppHost.screen(main).contains("VPN list"));
        // The first dialog shown is the start-up progress dialog; it must already be dismissed
        // once the list is ready.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    /**
     * Each step breaks one source and checks the next one in the chain is used, always reading the
     * value under the key set in serverKey.
     */
    @Test
    public void fetchServerAddressTriesGitHubThenGoogleThenTheFailOver() throws Exception {
        Map<String, String> api = new HashMap<>();
        api.put("/github", "{\"servers\": \"127.0.0.5\"}");
        api.put("/google/k1", "{\"servers\": \"127.0.0.6\"}");
        api.put("/google/k2", "{\"servers\": \"localhost\"}");
        server = AppHost.serve(api);
        // Port 0 is not used; the URLs take whatever port the server was given.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.prefs.edit().putString("githubAPI", base + "/github").putString("googleAPI", base + "/google/")
                .putString("googleAPIProjectKeys", "k1").putString("serverKey", "servers")
                .putString("failOverIPUDP", "127.0.0.7").commit();
        assertEquals("127.0.0.5", main.fetchServerAddress());

        MainActivity.prefs.edit().putString("githubAPI", base + "/down").commit();
        // /down is not in the map, so the GitHub lookup fails and Google is asked at base +
        // "/google/" + "k1", which answers 127.0.0.6.
        assertEquals("127.0.0.6", main.fetchServerAddress());

        MainActivity.prefs.edit().putString("googleAPIProjectKeys", "k2").commit();
        assertEquals("127.0.0.7", main.fetchServerAddress());

        MainActivity.prefs.edit().putString("googleAPI", base + "/down/").commit();
        // With both APIs unreachable, only the fail-over is left.
        assertEquals("127.0.0.7", main.fetchServerAddress());
    }

    @Test
    public void everySourceFailingWithNoFailOverKeepsTheStoredAddress() throws Exception {
        // An empty map means every path the app asks for goes unserved, so both lookups fail.
        server = AppHost.serve(new HashMap<String, String>());
        AppHost.remoteConfig(remoteValues("http://127.0.0.1:" + server.getAddress().getPort()));
        AppHost.installFromPlayStore();
        // The address is stored before the activity is built so start-up finds it as the previous
        // run's value.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", 0).edit().putString("serverIP", "127.0.0.8").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runLoopers(1000);

        // With no fail-over and no source answering, the stored address stays and is used to build
        // the server config.
        assertEquals("127.0.0.8", MainActivity.serverIp);
        assertEquals("127.0.0.8", MainActivity.prefs.getString("serverIP", ""));
        assertTrue(MainActivity.serverConfig.contains("remote 127.0.0.8 1194\n"));

        // No profile is listed yet (the import is not run): the big button goes back to connect.
        View button = main.findViewById(R.id.connectButton);
        // The click is followed by just over a second of looper time so any delayed button update
        // has run before the image is compared.
        button.performClick();
        AppHost.runLoopers(1100);
        // Drawables loaded from the same resource share a ConstantState, so equal states mean the
        // button shows the connect image.
        assertEquals(main.getResources().getDrawable(R.drawable.connect).getConstantState(), button.getBackground().getConstantState());
    }

    @Test
    public void configConverterRefusesAnUnreadableUri() {
        // The URI names a file that does not exist, so the converter cannot read the profile and
        // must cancel, show the import-failed toast and finish.
        Intent intent = new Intent("com.sylenia.ultrasoftvpn.IMPORT_PROFILE", Uri.parse("file:///no/such/server.ovpn"));
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        assertEquals(converter.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(converter.isFinishing());
    }

    @Test
    public void fileSelectWithNoEntryLeftCancels() {
        // The space-split string fills serverData in the same token order the app reads: name,
        // country, address, protocol, port and two more fields.
        ProfileListFragment.serverData = "USL GE 127.0.0.1 tcp 1194 0.0.0.0 0".split(" ");
        // Starting from -1, the first FileSelect takes the next entry, index 0, and returns a path
        // ending in the profile name USL plus .ovpn.
        FileSelect.currently_processed_config = -1;
        FileSelect first = Robolectric.buildActivity(FileSelect.class).setup().get();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(shadowOf(first).getResultIntent().getStringExtra("RESULT_PATH").endsWith("/USL.ovpn"));
        // With the only entry already used, a second FileSelect has nothing left and returns
        // RESULT_CANCELED.
        FileSelect second = Robolectric.buildActivity(FileSelect.class).setup().get();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }
}
