/*
 * Holds one profile's data as a Serializable object, which ProfileManager writes to disk and reads
 * back; the UUID is made once at construction and is the profile's identity and storage key.
 */
package com.sylenia.ultrasoftvpn;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/**
 * One VPN profile: its name, the OpenVPN config text and the apps allowed to use the VPN. The list
 * adapter shows toString(), which is the name.
 */
public class VpnProfile implements Serializable {
    /**
     * Fixed, so saved profiles keep loading as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public boolean modified = false;
    public String config = "";
    public HashSet<String> allowedApps = new HashSet<String>();
    private UUID uuid;

    public VpnProfile(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID();
    }

    public UUID getUUID() {
        return uuid;
    }

    /**
     * Same config and apps under a new name and a new UUID.
     */
    public VpnProfile copy(String name) {
        VpnProfile copy = new VpnProfile(name);
        copy.config = config;
        // A fresh set, so ticking apps on the copy leaves the original's set alone.
        copy.allowedApps = new HashSet<String>(allowedApps);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
