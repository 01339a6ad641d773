package com.sylenia.ultrasoftvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/**
 * Does the host system's part for the start and the tests: runs the app's loopers and tells what
 * the screen shows.
 */
public class AppHost {

    /** Runs the main looper for about ms milliseconds of both clocks, so timers and threads go on. */
    public static void runLoopers(long ms) {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names by the remote.config property a copy of the sample remote values, with these changes. */
    public static void remoteConfig(Map<String, String> changes) throws Exception {
        JSONObject values = new JSONObject(new String(Files.readAllBytes(new File("stubs/remote-config.json").toPath()), "UTF-8"));
        for (Map.Entry<String, String> change : changes.entrySet()) {
            values.put(change.getKey(), change.getValue());
        }
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), values.toString().getBytes("UTF-8"));
        System.setProperty("remote.config", file.getPath());
    }

    /** Runs the action and answers the status it passed to System.exit, or null when it did not exit. */
    @SuppressWarnings("removal")
    public static Integer exitStatus(Runnable action) {
        final Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                throw new SecurityException("exit " + exitStatus);
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            if (status[0] == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    /** Answers each path with its body on 127.0.0.1; other paths get 404. */
    public static HttpServer serve(Map<String, String> bodies) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final Map.Entry<String, String> body : bodies.entrySet()) {
            server.createContext(body.getKey(), new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws java.io.IOException {
                    byte[] bytes = body.getValue().getBytes("UTF-8");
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
     * Does the system's part for the activities the app started for a result: launches each one
     * and hands its result back to the one that asked.
     */
    public static void handBackResults(Activity main) throws Exception {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            Class<?> startedClass = Class.forName(started.intent.getComponent().getClassName());
            Activity done = Robolectric.buildActivity(startedClass.asSubclass(Activity.class), started.intent).setup().get();
            shadowOf(main).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            runLoopers(200);
        }
    }

    /** The activity's title, the texts in view and the latest dialog with its buttons. */
    public static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder("title: " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
