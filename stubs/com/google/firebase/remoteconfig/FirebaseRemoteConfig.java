// Stand-in for Firebase Remote Config and its server, in the form the app calls it: fetch reads
// the remote values from the JSON object file named by the system property remote.config.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The settings the app builds hold nothing that this stand-in uses. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    /**
     * Ignores cacheExpirationSeconds and reads the file on the calling thread, so the task is
     * already complete on return, unlike Firebase, which fetches asynchronously and honours the
     * cache expiry.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        try {
            String path = System.getProperty("remote.config");
            if (path == null) {
                throw new IllegalStateException("no remote.config property names the remote values");
            }
            JSONObject values = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
            synchronized (this) {
                fetched.clear();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fetched.put(key, values.getString(key));
                }
            }
            task.setResult(null);
        } catch (Exception e) {
            task.setException(e);
        }
        return task.getTask();
    }

    public synchronized boolean activateFetched() {
        active.clear();
        active.putAll(fetched);
        // Always true, whereas Firebase returns false when nothing new was fetched to activate.
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
