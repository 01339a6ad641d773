/*
 * Lets Robolectric tests drive the whole app as a device would. Remote config and the server-list
 * API come from local files and a local HTTP server, and the openvpn program and its server run as
 * real processes. runSystem plays the system's part by starting the activities and the service the
 * app asks for. screen and logged then turn what the app shows and logs into text to check. The
 * static launch count and service controller carry over between runSystem calls in one test run.
 */
package com.sylenia.ultrasoftvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylenia.ultrasoftvpn.activities.MainActivity;
import com.sylenia.ultrasoftvpn.core.OpenVPNService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host system's part for the start and the tests: runs the app's loopers and tells what
 * the screen shows.
 */
public class AppHost {

    /** Runs the main looper for about ms milliseconds of both clocks, so timers and threads go on. */
    public static void runLoopers(long ms) {
        // Runs in steps of 50 ms, so the wait rounds up: ms 120 runs three steps, 150 ms in all.
        // The fake clock and real time advance together, so both posted timers and other threads
        // make progress.
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever the last step posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names by the remote.config property a copy of the sample remote values, with these changes. */
    public static void remoteConfig(Map<String, String> changes) throws Exception {
        // Each call starts again from the sample file, so changes from an earlier call do not
        // carry over.
        JSONObject values = new JSONObject(new String(Files.readAllBytes(new File("stubs/remote-config.json").toPath()), "UTF-8"));
        for (Map.Entry<String, String> change : changes.entrySet()) {
            values.put(change.getKey(), change.getValue());
        }
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), values.toString().getBytes("UTF-8"));
        // The property points at the newest file, which is deleted when the JVM exits.
        System.setProperty("remote.config", file.getPath());
    }

    /** Runs the action and answers the status it passed to System.exit, or null when it did not exit. */
    @SuppressWarnings("removal")
    public static Integer exitStatus(Runnable action) {
        final Integer[] status = {null};
        // Every other permission check passes, so only System.exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                // Throwing keeps the JVM alive, and the SecurityException unwinds out of the
                // action.
                throw new SecurityException("exit " + exitStatus);
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // An exception with no exit recorded is the action's own failure, so it goes on to the
            // caller.
            if (status[0] == null) {
                throw e;
            }
        } finally {
            // Removed even on failure, so later code can exit normally.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    /** Answers each path with its body on 127.0.0.1; other paths get 404. */
    public static HttpServer serve(Map<String, String> bodies) throws Exception {
        // Port 0 takes a free port; the caller reads it from getAddress and must stop the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final Map.Entry<String, String> body : bodies.entrySet()) {
            server.createContext(body.getKey(), new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws java.io.IOException {
                    byte[] bytes = body.getValue().getBytes("UTF-8");
                    // Contexts match by path prefix, so a longer path under the same key also
                    // reaches this handler and gets 404 with the same body.
                    int status = exchange.getRequestURI().getPath().equals(body.getKey()) ? 200 : 404;
                    exchange.sendResponseHeaders(status, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            });
        }
        server.start();
        return server;
    }

    /** Marks the app as installed by the Play Store, as the package installer would. */
    public static void installFromPlayStore() {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.sylenia.ultrasoftvpn", "com.android.vending");
    }

    /**
     * A Play Store start-up whose server-list API answers serverAddress, run until the server
     * list is shown.
     */
    public static MainActivity startFromPlayStore(String serverAddress, Map<String, String> remoteChanges) throws Exception {
        // The API answers a JSON object whose "servers" value is serverAddress; the remote values
        // then name that key and this server's URL.
        HttpServer api = serve(Collections.singletonMap("/github", "{\"servers\": \"" + serverAddress + "\"}"));
        Map<String, String> changes = new HashMap<>(remoteChanges);
        changes.put("githubAPI", "http://127.0.0.1:" + api.getAddress().getPort() + "/github");
        changes.put("serverKey", "servers");
        remoteConfig(changes);
        installFromPlayStore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2000 ms of system work lets the start-up fetches and activity results run before the API
        // server stops.
        runSystem(main, 2000);
        api.stop(0);
        return main;
    }

    /**
     * Runs the app for about ms milliseconds doing the system's part: it launches what the app
     * starts, hands results back, grants the VPN consent and runs the started service, which it
     * also hands to bindService.
     */
    public static void runSystem(Activity main, long ms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long done = 0; done < ms; done += 100) {
            runLoopers(100);
            ShadowActivity.IntentForResult started;
            // Only activities started for a result by main are handled, and those outside the
            // app's package are dropped unanswered.
            while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
                ComponentName component = started.intent.getComponent();
                if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                    continue;
                }
                // setup runs onCreate and the rest of the start, so an activity that finishes in
                // onCreate already has its result.
                Activity activity = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent).setup().get();
                if (activity instanceof LaunchVPN) {
                    launches++;
                    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
                    if (consent != null) {
                        // Later VpnService.prepare calls return null, meaning consent is given,
                        // and RESULT_OK lets LaunchVPN start the service.
                        ShadowVpnService.setPrepareResult(null);
                        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
                    }
                } else {
                    // The result goes back to main as the system would return it, matched to the
                    // original start by its intent.
                    shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // One service instance is kept across starts; it is rebuilt when none exists or
                // when it belongs to an earlier Application, as a new test creates.
                if (vpnService == null || vpnService.get().getApplication() != app) {
                    vpnService = Robolectric.buildService(OpenVPNService.class, service).create();
                    // bindService from the app then gets the LocalBinder, just as with the
                    // START_SERVICE action.
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                            vpnService.get().onBind(new Intent("com.sylenia.ultrasoftvpn.START_SERVICE")));
                }
                // The launch count serves as the startId.
                vpnService.withIntent(service).startCommand(0, launches);
            }
        }
    }

    /** LaunchVPN activities run so far. */
    public static int launches;
    /**
     * The current service controller, reused across runSystem calls.
     */
    private static ServiceController<OpenVPNService> vpnService;

    /**
     * Does the package installer's part for the openvpn program: the app's native library dir
     * gets a libopenvpn.so that is Debian's openvpn.
     */
    public static void installOpenVpn() throws Exception {
        // The path is taken relative to the working dir.
        File dir = new File("target/native-lib").getAbsoluteFile();
        dir.mkdirs();
        Path program = new File(dir, "libopenvpn.so").toPath();
        // createSymbolicLink fails when the link already exists, so an earlier one is removed
        // first.
        Files.deleteIfExists(program);
        Files.createSymbolicLink(program, Paths.get("/usr/sbin/openvpn"));
        // OpenVPNService launches nativeLibraryDir + "/libopenvpn.so", which now resolves to the
        // installed openvpn program.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    /** Starts the stand-in VPN server on a free port, which becomes the app's server port. */
    public static Process startVpnServer() throws Exception {
        // Bound and closed only to learn a free port; buildConfig puts this port in the client's
        // remote line.
        ServerSocket free = new ServerSocket(0);
        MainActivity.localPort = free.getLocalPort();
        free.close();
        // The caller owns the process and must destroy it; its output goes to
        // target/vpn-server.log.
        return new ProcessBuilder("/usr/sbin/openvpn", "--config", "stubs/vpn-server/server.conf", "--port", String.valueOf(MainActivity.localPort))
                .redirectErrorStream(true).redirectOutput(new File("target/vpn-server.log")).start();
    }

    /** How often the tag logged this message: the ad stand-ins log each call. */
    public static int logged(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Counts exact, whole-message matches only.
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    /** The activity's title, the texts in view and the latest dialog with its buttons. */
    public static String screen(Activity activity) {
        // Example output: "title: Main", then lines such as "  Connected", then "dialog:" and "
        // [OK]".
        StringBuilder screen = new StringBuilder("title: " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is left out.
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), screen);
            if (dialog instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        screen.append("  [").append(button.getText()).append("]\n");
                    }
                }
            }
        }
        return screen.toString();
    }

    private static void texts(View view, StringBuilder screen) {
        // Skipping an invisible or gone view also skips all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and empty texts are left out; screen lists a dialog's buttons separately.
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
