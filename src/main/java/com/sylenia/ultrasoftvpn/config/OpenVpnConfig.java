/*
 * Builds the client config text that profiles carry and reads streams as text; buildConfig
 * combines MainActivity's server address and port with the static key read from a raw resource.
 */
package com.sylenia.ultrasoftvpn.config;

import android.content.Context;

import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The OpenVPN client config for the app's VPN server: a TCP tunnel with the shared static key.
 */
public class OpenVpnConfig {

    /**
     * remote is the server's address, or null for MainActivity.serverIp. connect-retry-max 1 makes
     * a server that is down end the launch, so the list can move on to the next profile.
     */
    public static String buildConfig(Context context, String remote) {
        String host = remote != null ? remote : MainActivity.serverIp;
        // Example: remote null, serverIp "a" and localPort 443 give the line "remote a 443".
        return "dev tun\n"
                + "proto tcp-client\n"
                + "remote " + host + " " + MainActivity.localPort + "\n"
                + "ifconfig 10.8.0.2 10.8.0.1\n"
                + "cipher AES-256-CBC\n"
                + "connect-retry-max 1\n"
                + "<secret>\n" + readStaticKey(context) + "</secret>\n";
    }

    private static String readStaticKey(Context context) {
        try {
            return read(context.getResources().openRawResource(R.raw.static_key));
        } catch (IOException e) {
            // The IOException becomes unchecked, so callers of buildConfig don't declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole stream as UTF-8 text, lines kept as they are; the stream is closed.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at the first read that gives 0 or -1 bytes; the raw bytes are decoded only once at
        // the end, so a multi-byte character split across two reads still decodes whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }
}
