/*
 * Runs a real connect, disconnect and reconnect through the list's row button and the main button,
 * checking status, screen text, button image and ad calls after each step. A VPN server process is
 * started per test and destroyed afterwards. waitForStatus and showsImage are shared with the
 * other tests in this package. The ad counts rise by one per connect, back press and disconnect,
 * so the steps must run in the order shown.
 */
package com.sylenia.ultrasoftvpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.sylenia.ultrasoftvpn.AppHost;
import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.HashMap;

/**
 * Connects to the stand-in VPN server through the app's own button and rows, with Debian's
 * openvpn as the app's openvpn program.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * The server process started for the test; destroyed after it even when an assertion fails.
     */
    private Process server;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * Advances system time in 100 ms steps, at most 150 of them, so a status has up to 15 seconds
     * to appear before the final assertion fails with the status actually reached.
     */
    static void waitForStatus(MainActivity main, String status) throws Exception {
        for (int i = 0; i < 150 && !MainActivity.connectionStatus.equals(status); i++) {
            AppHost.runSystem(main, 100);
        }
        assertEquals(status, MainActivity.connectionStatus);
    }

    static boolean showsImage(ProfileListFragment list, int drawable) {
        // Resources from the same drawable share one ConstantState, so identity of the states
        // means the button currently shows that drawable.
        return list.connectButton.getBackground().getConstantState() == list.connectButton.getResources().getDrawable(drawable).getConstantState();
    }

    @Test
    public void connectShowDisconnect() throws Exception {
        server = AppHost.startVpnServer();
        AppHost.installOpenVpn();
        // A non-null prepare intent makes the app go through the VPN permission step before
        // connecting.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        final MainActivity main = AppHost.startFromPlayStore("127.0.0.1", new HashMap<String, String>());
        ProfileListFragment list = (ProfileListFragment) main.getFragmentManager().getFragments().get(0);
        AppHost.runSystem(main, 3500);

        View row = list.getListView().getChildAt(0);
        VpnProfile rowProfile = (VpnProfile) list.getListAdapter().getItem(0);
        row.findViewById(R.id.connect_button).performClick();
        waitForStatus(main, "Connected");
        // Connecting through a row records that row's profile UUID as the last connected one.
        assertEquals(rowProfile.getUUID().toString(), MainActivity.prefs.getString("lastConnectedProfile", ""));
        AppHost.runSystem(main, 5000);
        String screen = AppHost.screen(main);
        assertTrue(screen, screen.contains("Connection ON"));
        // The uptime is under ten seconds at this point, so only its first digits are fixed.
        assertTrue(screen, screen.contains("0 days 00:00:0"));
        assertTrue(screen, screen.contains("Received: ") && screen.contains("\nSent: "));
        assertTrue(showsImage(list, R.drawable.disconnect));
        assertEquals("connect ad", 1, AppHost.logged("StartAppAd", "showAd"));

        main.onBackPressed();
        // A back press while connected shows an ad but does not exit, since it is counted and the
        // test goes on.
        assertEquals("back press ad", 2, AppHost.logged("StartAppAd", "showAd"));

        main.findViewById(R.id.connectButton).performClick();
        AppHost.runSystem(main, 3000);
        // After a disconnect the service has no management connection left.
        assertNull(list.service.getManagement());
        assertEquals("Not connected", MainActivity.connectionStatus);
        assertTrue(AppHost.screen(main).contains("Connection OFF"));
        assertTrue(showsImage(list, R.drawable.connect));
        assertEquals("disconnect ad", 3, AppHost.logged("StartAppAd", "showAd"));

        main.findViewById(R.id.connectButton).performClick();
        waitForStatus(main, "Connected");
        assertTrue(showsImage(list, R.drawable.disconnect));

        // Setting the prepare intent again and resuming the list counts as losing VPN permission:
        // the status drops at once and the tunnel is shut within two seconds.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        list.onResume();
        assertEquals("Not connected", MainActivity.connectionStatus);
        AppHost.runSystem(main, 2000);
        assertNull(list.service.getManagement());
        assertTrue(showsImage(list, R.drawable.connect));

        // Once disconnected, back press exits the app with status 0.
        assertEquals(Integer.valueOf(0), AppHost.exitStatus(new Runnable() {
            @Override
            public void run() {
                main.onBackPressed();
            }
        }));
    }
}
