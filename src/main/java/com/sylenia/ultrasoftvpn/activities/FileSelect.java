/*
 * Each start advances a shared static counter and writes the current server config under the next
 * entry's name, so repeated launches walk the server list one entry at a time; the activity always
 * finishes at once with its answer.
 */
package com.sylenia.ultrasoftvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylenia.ultrasoftvpn.profiles.ProfileListFragment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Selects the config of the next server entry: each start takes the next 7-token entry of
 * ProfileListFragment.serverData, writes MainActivity.serverConfig as <cache dir>/<name>.ovpn and
 * answers its path as "RESULT_PATH". With no entry left it answers RESULT_CANCELED.
 */
public class FileSelect extends Activity {
    /**
     * Index of the entry last handed out; it starts at -1 so that the first start takes entry 0,
     * and it also advances on starts that cancel.
     */
    public static int currently_processed_config = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currently_processed_config++;
        String[] serverData = ProfileListFragment.serverData;
        // Entries are 7 tokens long and the name is the first token: the third start has index 2,
        // reads serverData[14] and needs at least 21 tokens.
        int first = currently_processed_config * 7;
        if (serverData == null || first + 7 > serverData.length) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            File config = new File(getCacheDir(), serverData[first] + ".ovpn");
            FileOutputStream out = new FileOutputStream(config);
            // Every entry gets the same text from MainActivity.serverConfig; only the file name
            // differs.
            out.write(MainActivity.serverConfig.getBytes("UTF-8"));
            out.close();
            setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", config.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
