/*
 * Starts one openvpn process per profile and gives each process a Management runnable on its own
 * thread. startOpenVpn writes the profile's config to the cache dir, opens a loopback listening
 * socket and launches the program, telling it to connect back and hold. The Management thread
 * accepts that connection, releases holds and turns state and byte-count notifications into the
 * static status fields the UI reads. Only the newest Management is kept in the volatile field, and
 * a finished one clears the status only while it is still the current one.
 */
package com.sylenia.ultrasoftvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.activities.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * Runs a profile with the openvpn program that ships as libopenvpn.so in the native library dir,
 * and follows it over its management interface: the states and byte counts it reports go to
 * MainActivity.connectionStatus, connectedAt and statusDetail.
 */
public class OpenVPNService extends VpnService {
    private static final String TAG = "OpenVPNService";
    /**
     * Set when a CONNECTED state arrives; before that it holds the time the class was loaded.
     */
    public static Date connectedAt = new Date();
    /** Received and sent totals, joined by " - ". */
    public static String statusDetail = "";

    private final IBinder binder = new LocalBinder();
    /**
     * Volatile because the main thread replaces it while the management thread reads it and sets
     * it to null on exit.
     */
    private volatile Management management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The local binder goes only to this action; any other bind, such as the system's own VPN
        // bind, gets VpnService's handling.
        if (intent != null && "com.sylenia.ultrasoftvpn.START_SERVICE".equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /**
     * The running connection, or null when none runs.
     */
    public Management getManagement() {
        return management;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or unknown UUID starts nothing; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(getPackageName() + ".profileUUID"));
        if (profile != null) {
            try {
                startOpenVpn(profile);
                // Recorded once the process has been launched, before any tunnel is up; the state
                // notifications report the rest.
                ProfileManager.setConnected(this, profile);
            } catch (IOException e) {
                Log.e(TAG, "openvpn did not start", e);
                MainActivity.connectionStatus = "Not connected";
            }
        }
        return START_NOT_STICKY;
    }

    private void startOpenVpn(VpnProfile profile) throws IOException {
        if (management != null) {
            // The running program is asked to stop with SIGINT, and the new one starts without
            // waiting; the old thread's cleanup leaves the status alone once the field points at
            // the new Management.
            management.stopVpn();
        }
        // One file per profile, named by its UUID and rewritten on each start.
        File config = new File(getCacheDir(), profile.getUUID() + ".conf");
        FileOutputStream out = new FileOutputStream(config);
        out.write(profile.config.getBytes("UTF-8"));
        out.close();

        // Port 0 picks a free port, with a backlog of 1, bound to loopback only; the chosen port
        // is passed on the command line.
        ServerSocket managementServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // --management-client makes the program connect to that port instead of listening, and
        // --management-hold makes it wait for "hold release"; its output, with errors merged in,
        // goes to openvpn.log in the cache dir.
        Process process = new ProcessBuilder(getApplicationInfo().nativeLibraryDir + "/libopenvpn.so",
                "--config", config.getPath(),
                "--management", "127.0.0.1", String.valueOf(managementServer.getLocalPort()),
                "--management-client", "--management-hold")
                .redirectErrorStream(true)
                .redirectOutput(new File(getCacheDir(), "openvpn.log"))
                .start();
        management = new Management(managementServer, process);
        new Thread(management, "openvpn-management").start();
    }

    /**
     * The management connection of one running openvpn program.
     */
    public class Management implements Runnable {
        private final ServerSocket managementServer;
        private final Process process;
        /**
         * Null until the program has connected; send drops commands before that, so an early
         * stopVpn has no effect.
         */
        private OutputStream commands;

        Management(ServerSocket managementServer, Process process) {
            this.managementServer = managementServer;
            this.process = process;
        }

        public void stopVpn() {
            send("signal SIGINT");
        }

        /**
         * Synchronized with the assignment in run, so each command is written whole and sees the
         * stream once it is set.
         */
        private synchronized void send(String command) {
            try {
                if (commands != null) {
                    commands.write((command + "\n").getBytes("UTF-8"));
                    commands.flush();
                }
            } catch (IOException e) {
                Log.e(TAG, "management command failed: " + command, e);
            }
        }

        @Override
        public void run() {
            Socket socket = null;
            try {
                // The program connects back once it has started; one that ended before that ends
                // the wait.
                managementServer.setSoTimeout(500);
                // Polls every 500 ms; the timeout is rethrown only once the process has ended, and
                // as an IOException it goes to the catch below and then the cleanup.
                while (socket == null) {
                    try {
                        socket = managementServer.accept();
                    } catch (SocketTimeoutException e) {
                        if (!process.isAlive()) {
                            throw e;
                        }
                    }
                }
                synchronized (this) {
                    commands = socket.getOutputStream();
                }
                // "state on" asks for state notifications as they happen, and "bytecount 1" asks
                // for byte totals every second.
                send("state on");
                send("bytecount 1");
                BufferedReader lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; (line = lines.readLine()) != null; ) {
                    if (line.startsWith(">STATE:")) {
                        // >STATE:time,name,...
                        String state = line.substring(7).split(",")[1];
                        if (state.equals("EXITING")) {
                            // EXITING ends the read loop, and the cleanup then sets "Not
                            // connected".
                            break;
                        }
                        if (state.equals("CONNECTED")) {
                            connectedAt = new Date();
                            MainActivity.connectionStatus = "Connected";
                        } else {
                            // Other state names, such as WAIT or AUTH, are shown as they come.
                            MainActivity.connectionStatus = state;
                        }
                    } else if (line.startsWith(">HOLD:")) {
                        // The program holds at its start, and again after a failed attempt before
                        // it retries or ends.
                        send("hold release");
                    } else if (line.startsWith(">BYTECOUNT:")) {
                        // >BYTECOUNT:in,out
                        String[] counts = line.substring(11).split(",");
                        statusDetail = getString(R.string.received, Formatter.formatFileSize(OpenVPNService.this, Long.parseLong(counts[0])))
                                + " - " + getString(R.string.sent, Formatter.formatFileSize(OpenVPNService.this, Long.parseLong(counts[1])));
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "management connection ended", e);
            } finally {
                try {
                    // Runs however the loop ended: both sockets close and the process is
                    // destroyed, and the shared status resets only if no newer start has replaced
                    // this Management.
                    managementServer.close();
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "closing the management connection failed", e);
                }
                process.destroy();
                if (management == this) {
                    management = null;
                    statusDetail = "";
                    MainActivity.connectionStatus = "Not connected";
                }
            }
        }
    }
}
