/*
 * Checks that with no active network neither the main button nor a list refresh tries to connect:
 * both set "No internet connection!", the button keeps the connect image and openvpn is never
 * launched.
 */
package com.sylenia.ultrasoftvpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sylenia.ultrasoftvpn.AppHost;
import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {

    @Test
    public void connectingOrRefreshingWithoutANetworkSaysSo() throws Exception {
        MainActivity main = AppHost.startFromPlayStore("127.0.0.1", new HashMap<String, String>());
        ProfileListFragment list = (ProfileListFragment) main.getFragmentManager().getFragments().get(0);
        // A null active network is how the connectivity check sees no connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        main.findViewById(R.id.connectButton).performClick();
        assertEquals("No internet connection!", MainActivity.connectionStatus);
        assertTrue(ConnectionTest.showsImage(list, R.drawable.connect));

        // The status is reset so the refresh must set the message again on its own.
        MainActivity.connectionStatus = "Not connected";
        list.refreshServerList(false, false);
        assertEquals("No internet connection!", MainActivity.connectionStatus);
        // After about a second the screen shows the connection as off.
        AppHost.runSystem(main, 1200);
        assertTrue(AppHost.screen(main).contains("Connection OFF"));
        assertEquals(0, AppHost.launches);
    }
}
