/*
 * Holds every profile in one lazily made instance, keyed by UUID string. Each profile is
 * serialized to "<uuid>.vp" in the files dir, and the set of UUIDs goes to the "vpnlist"
 * preference. Loading happens once, on the first getInstance, by walking the stored UUID set and
 * reading each file. Adding a profile, saving its file and saving the list are separate calls that
 * callers make in turn. All preference access goes through MainActivity.prefs, so it must be set
 * before the first call.
 */
package com.sylenia.ultrasoftvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the profiles in memory, one file a profile in the app's files dir, and their UUIDs in the
 * "vpnlist" preference.
 */
public class ProfileManager {
    private static final String PROFILE_LIST = "vpnlist";
    private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";
    private static ProfileManager instance;

    /**
     * The key is the same UUID text used for file names and for the saved list.
     */
    private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

    private ProfileManager() {
    }

    /**
     * Synchronized so that two first callers can't both load; later calls return the same instance
     * and ignore the context.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
        }
        return instance;
    }

    public static VpnProfile get(Context context, String profileUUID) {
        // Null for an unknown UUID.
        return getInstance(context).profiles.get(profileUUID);
    }

    /**
     * Records the profile that OpenVPNService has started.
     */
    public static void setConnected(Context context, VpnProfile profile) {
        MainActivity.prefs.edit().putString(LAST_CONNECTED_PROFILE, profile.getUUID().toString()).apply();
    }

    public static void setDisconnected(Context context) {
        MainActivity.prefs.edit().remove(LAST_CONNECTED_PROFILE).apply();
    }

    public Collection<VpnProfile> getProfiles() {
        // A live view of the map, which changes with later adds and removes.
        return profiles.values();
    }

    public VpnProfile getProfileByName(String name) {
        // Returns the first match in the map's iteration order, which is not insertion order, or
        // null when no profile has the name.
        for (VpnProfile profile : profiles.values()) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        // A profile with the same UUID is replaced; nothing is written until saveProfile and
        // saveProfileList run.
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        profileFile(context, profile.getUUID().toString()).delete();
        saveProfileList(context);
    }

    public void saveProfileList(Context context) {
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        // A copy of the keys, so the set handed to the editor does not change with the map.
        editor.putStringSet(PROFILE_LIST, new HashSet<String>(profiles.keySet()));
        editor.apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUUID().toString())));
            out.writeObject(profile);
            out.close();
        } catch (Exception e) {
            // A failed write only prints the trace; the profile stays in memory and the caller is
            // not told.
            e.printStackTrace();
        }
    }

    private void loadProfiles(Context context) {
        // A missing preference gives an empty set, and so no profiles.
        Set<String> uuids = MainActivity.prefs.getStringSet(PROFILE_LIST, new HashSet<String>());
        for (String uuid : uuids) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(context, uuid)));
                VpnProfile profile = (VpnProfile) in.readObject();
                in.close();
                profiles.put(uuid, profile);
            } catch (Exception e) {
                // A missing or unreadable file skips that UUID; it then stays out of the map and
                // drops out of the list on the next saveProfileList.
                e.printStackTrace();
            }
        }
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }
}
