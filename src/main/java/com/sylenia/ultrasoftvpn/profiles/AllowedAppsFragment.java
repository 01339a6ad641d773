/*
 * Shows a multiple-choice list of the installed apps and keeps the ticks in step with one
 * profile's allowedApps set, writing the profile's file after each change. The profile comes from
 * the fragment arguments under "<package name>.profileUUID". apps holds the ApplicationInfo at the
 * same positions as the adapter's labels, so a list position names an app.
 */
package com.sylenia.ultrasoftvpn.profiles;

import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the installed apps by label, ticked when the profile allows them. A tick adds the app to
 * the profile's allowed apps, or removes it, and saves the profile.
 */
public class AllowedAppsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private VpnProfile profile;
    private final List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are required here; an unknown UUID leaves profile null, so nothing is
        // ticked and taps change nothing.
        profile = ProfileManager.get(getActivity(), getArguments().getString(getActivity().getPackageName() + ".profileUUID"));

        PackageManager packageManager = getActivity().getPackageManager();
        // Cleared first because onCreateView runs again whenever the view is recreated, and the
        // list must match the new labels position for position.
        apps.clear();
        apps.addAll(packageManager.getInstalledApplications(0));
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (ApplicationInfo app : apps) {
            labels.add(app.loadLabel(packageManager));
        }

        listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < apps.size(); i++) {
            // Each tick is set from the saved set by package name, since the adapter holds only
            // labels.
            listView.setItemChecked(i, profile != null && profile.allowedApps.contains(apps.get(i).packageName));
        }
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (profile == null) {
            return;
        }
        String packageName = apps.get(position).packageName;
        // The list has already toggled the item when this runs, so the checked state is the new
        // choice.
        if (listView.isItemChecked(position)) {
            profile.allowedApps.add(packageName);
        } else {
            profile.allowedApps.remove(packageName);
        }
        // Only the profile's file is written; the UUID list is left as it was.
        ProfileManager.getInstance(getActivity()).saveProfile(getActivity(), profile);
    }
}
