/*
 * Checks the automatic cycling through server positions when the VPN server cannot be reached. The
 * test takes a free port and closes it so no server listens there, starts the connection with the
 * main button and lets system time run until the list gives up. It then forces an error state to
 * show the cycle index is reset, and finally removes the list fragment to show its status timer
 * stops with it.
 */
package com.sylenia.ultrasoftvpn.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylenia.ultrasoftvpn.AppHost;
import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;

/**
 * With the VPN server down, a launch ends in "Not connected" and the list tries each position once.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCyclingTest {

    @Test
    public void eachPositionIsTriedOnceAndAnErrorStateResetsTheCycle() throws Exception {
        // Port 0 lets the OS pick a free port; closing the socket right away leaves that port with
        // no listener.
        ServerSocket down = new ServerSocket(0);
        MainActivity.localPort = down.getLocalPort();
        down.close();
        AppHost.installOpenVpn();
        MainActivity main = AppHost.startFromPlayStore("127.0.0.1", new HashMap<String, String>());
        ProfileListFragment list = (ProfileListFragment) main.getFragmentManager().getFragments().get(0);

        main.findViewById(R.id.connectButton).performClick();
        AppHost.runSystem(main, 20000);
        // Two openvpn launches are expected for this single-profile list before cycling stops.
        assertEquals(2, AppHost.launches);
        assertEquals("Not connected", MainActivity.connectionStatus);
        assertFalse(ProfileListFragment.autoCycling);
        assertEquals(-1, ProfileListFragment.cycleIndex);
        // After the cycle ends, the list button is back to the connect image.
        assertTrue(ConnectionTest.showsImage(list, R.drawable.connect));

        ProfileListFragment.cycleIndex = 0;
        // Setting the error status by hand, with a cycle under way, must lead the list to reset
        // cycleIndex to -1 within about five seconds.
        MainActivity.connectionStatus = "Connection Problem";
        AppHost.runSystem(main, 5200);
        assertEquals(-1, ProfileListFragment.cycleIndex);

        // A removed list takes its status timer with it.
        main.getFragmentManager().beginTransaction().remove(list).commitNow();
        // After removal, a waiting status would normally change the image, so an unchanged connect
        // image shows the list's timer is no longer running.
        MainActivity.connectionStatus = "Please wait...";
        AppHost.runLoopers(5200);
        assertTrue(ConnectionTest.showsImage(list, R.drawable.connect));
    }
}
