/*
 * Lists VPN profiles sorted by name and keeps a connect/disconnect button in step with the status
 * string held by MainActivity. Server data comes from buildApiRequest, is split into the static
 * serverData tokens, and is compared with the stored profile count by ServerListTask and
 * refreshServerList. Those two either open the config file picker or rebuild the adapter.
 * Connecting goes from connectProfile(vp, true) through startVpnLaunch to LaunchVpnTask, which
 * starts LaunchVPN; disconnecting goes through connectProfile(vp, false), which binds
 * OpenVPNService and stops its management interface. A 5-second timer reads the status and, while
 * auto-cycling, tries list positions one after another. State is shared through static fields with
 * the button listener, the timer and the background tasks.
 */
package com.sylenia.ultrasoftvpn.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sylenia.ultrasoftvpn.LaunchVPN;
import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.VpnProfile;
import com.sylenia.ultrasoftvpn.activities.ConfigConverter;
import com.sylenia.ultrasoftvpn.activities.FileSelect;
import com.sylenia.ultrasoftvpn.activities.MainActivity;
import com.sylenia.ultrasoftvpn.activities.VPNPreferences;
import com.sylenia.ultrasoftvpn.core.OpenVPNService;
import com.sylenia.ultrasoftvpn.core.ProfileManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class ProfileListFragment
        extends ListFragment {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to tell which
     * activity returned.
     */
    private static final int START_VPN_PROFILE = 92;
    private static final int SELECT_CONFIG_FILE = 43;
    private static final int IMPORT_PROFILE = 231;
    private static final int SELECT_PROFILE = 392;

    /**
     * Set by editProfile; when the editor returns result code 1, this profile is taken out of the
     * adapter.
     */
    protected VpnProfile selectedProfile = null;

    /**
     * Replaced by refreshProfileList; addProfileToList and the IMPORT_PROFILE result append to it
     * directly.
     */
    private ArrayAdapter<VpnProfile> adapter;
    /**
     * The views are static so the timer and tasks can reach them; each onCreateView replaces them.
     */
    public static TextView statusView = null;
    public static TextView connectionTimeView = null;
    public static TextView bandwidthView = null;
    public static boolean refreshing = false;
    public static boolean refreshPending = false;
    public static boolean authPending = false;
    /**
     * Position last tried by auto-cycling; -1 makes the next timer step start at position 0.
     */
    public static int cycleIndex = -1;
    public static boolean forceReload = false;
    public static boolean launching = false;
    public static boolean serverUpdated = false;
    public static boolean autoConnect = false;
    public static boolean listComplete = true;
    public static boolean listReady = false;
    public static boolean timerStarted = false;
    /**
     * Set by LaunchVpnTask; while it stays set and the status reads "Not connected", each timer
     * tick tries the next list position.
     */
    public static boolean autoCycling = false;
    /**
     * Adapter position of the profile last chosen by a row button or connectRandomProfile; the
     * main button disconnects this position.
     */
    public static int selectedIndex = -1;
    public static boolean refreshNeeded = false;
    public static String launchMessage = "";
    /**
     * Whitespace-separated tokens of the last server response; its length divided by 7 is compared
     * with the number of stored profiles.
     */
    public static String[] serverData = null;
    /**
     * Set and cleared by serviceConnection; it stays null until the bind started in
     * connectProfile(vp, false) completes.
     */
    public OpenVPNService service;

    ImageButton connectButton = null;
    /**
     * Held only by the instance that started the status timer; onDestroy cancels it.
     */
    private Timer statusTimer;

    /**
     * Written on a background thread by refreshServerList and read on the UI thread; an empty
     * value means no toast.
     */
    String message = "";

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast holds for a same-process binding, where the binder is the service's
            // LocalBinder.
            OpenVPNService.LocalBinder lb = (OpenVPNService.LocalBinder) binder;
            service = lb.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }
    };

    /**
     * Saves the list before the profile itself, then shows it without re-sorting the adapter. The
     * adapter is set again so that the list reads the view type count that the new row needs.
     */
    private void addProfileToList(VpnProfile vpnProfile) {

        getProfileManager().addProfile(vpnProfile);
        getProfileManager().saveProfileList(MainActivity.instance);
        getProfileManager().saveProfile(MainActivity.instance, vpnProfile);
        adapter.add(vpnProfile);
        setListAdapter(adapter);

    }

    /**
     * Remembers the profile so a removal reported by the editor can be applied to the adapter,
     * then opens VPNPreferences with the profile's UUID under a package-prefixed key.
     */
    private void editProfile(VpnProfile profile) {
        selectedProfile = profile;
        Intent vprefintent = new Intent(MainActivity.instance, VPNPreferences.class)
                .putExtra(MainActivity.instance.getPackageName() + ".profileUUID", profile.getUUID().toString());
        startActivityForResult(vprefintent, START_VPN_PROFILE);
    }

    private ProfileManager getProfileManager() {
        return ProfileManager.getInstance(MainActivity.instance);
    }

    private void refreshProfileList() {
        // Each call builds a new adapter, which drops rows appended earlier and re-sorts every
        // stored profile by name.
        adapter = new ProfileAdapter(MainActivity.instance, R.layout.vpn_list_item, R.id.vpn_item_title);
        Collection<VpnProfile> allvpn = getProfileManager().getProfiles();
        // The comparator returns 0 for equal names, so the set keeps only the first of several
        // profiles that share a name.
        TreeSet<VpnProfile> sortedvpn = new TreeSet<VpnProfile>(new ProfileNameComparator());
        sortedvpn.addAll(allvpn);
        adapter.addAll(sortedvpn);
        setListAdapter(adapter);

    }

    private void importProfileFromUri(Uri u) {
        // ConfigConverter's result comes back under IMPORT_PROFILE.
        Intent startImport = new Intent(MainActivity.instance, ConfigConverter.class);
        startImport.setAction("com.sylenia.ultrasoftvpn.IMPORT_PROFILE");
        startImport.setData(u);
        startActivityForResult(startImport, IMPORT_PROFILE);
    }

    /**
     * Always returns true once the file picker has been opened.
     */
    private boolean importConfigFile() {
        openFileSelect();
        return true;
    }

    private void openFileSelect() {
        Intent intent = new Intent(MainActivity.instance, FileSelect.class);
        // Inline selection is turned off, and the import prompt's string resource id is passed
        // under the "Notepad" key.
        intent.putExtra("com.sylenia.ultrasoftvpn.NO_INLINE_SELECTION", true);
        intent.putExtra("Notepad", R.string.import_configuration_file);
        startActivityForResult(intent, SELECT_CONFIG_FILE);
    }

    /**
     * A null template asks for a new profile's name, and a template offers a copy named after it.
     * OK saves, lists and opens the new profile, or shows a toast if the name is taken. The
     * neutral button opens the file picker instead.
     */
    private void showAddProfileDialog(final VpnProfile template) {
        final Context context = MainActivity.instance;
        // Nothing is shown while MainActivity has no instance.
        if (context != null) {
            final EditText entry = new EditText(context);
            entry.setSingleLine();
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            if (template == null)
                dialog.setTitle(R.string.menu_add_profile);
            else { // duplicate
                dialog.setTitle(context.getString(R.string.duplicate_profile_title, template.name));
                entry.setText(getString(R.string.copy_of_profile, template.name));
            }
            dialog.setMessage(R.string.add_profile_name_prompt);
            dialog.setView(entry);
            dialog.setNeutralButton(R.string.menu_import_short, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    importConfigFile();
                }
            });
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = entry.getText().toString();
                    // The name is checked against every stored profile, so an unchanged template
                    // name is refused as well.
                    if (getProfileManager().getProfileByName(name) == null) {
                        VpnProfile profile;
                        if (template != null)
                            profile = template.copy(name);
                        else
                            profile = new VpnProfile(name);
                        addProfileToList(profile);
                        editProfile(profile);
                    } else {
                        Toast.makeText(MainActivity.instance, R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result codes 1 and 2 come from the profile editor and are handled whatever the request
        // code was.
        switch (resultCode) {
            case 1:
                // the edited profile was removed
                if (adapter != null) {
                    if (selectedProfile != null)
                        adapter.remove(selectedProfile);
                }
                break;
            case 2:
                // a copy of the returned profile was requested
                if (intent != null) {
                    String profileUUID = intent.getStringExtra("com.sylenia.ultrasoftvpn.profileUUID");
                    // An unknown UUID gives a null profile, and then no dialog opens.
                    VpnProfile profile = ProfileManager.get(MainActivity.instance, profileUUID);
                    if (profile != null) {
                        showAddProfileDialog(profile);
                    }
                }
                break;
            default:
                break;
        }
        // Codes 1 and 2 differ from RESULT_OK (-1), so after their handling the method stops here;
        // only RESULT_OK results reach the request-code switch.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case (START_VPN_PROFILE): {
                // Saving the returned profile and rebuilding the adapter puts its edited name in
                // sorted position.
                String profileUUID = intent.getStringExtra("com.sylenia.ultrasoftvpn.profileUUID");
                // The added profile is returned
                VpnProfile profile = ProfileManager.get(MainActivity.instance, profileUUID);
                getProfileManager().saveProfile(MainActivity.instance, profile);
                refreshProfileList();
                break;
            }
            case (SELECT_CONFIG_FILE): {

                String filePath = intent.getStringExtra("RESULT_PATH");

                // The chosen path becomes a file-scheme URI and is passed to ConfigConverter, a
                // second activity step that answers with IMPORT_PROFILE.
                Uri uri = new Uri.Builder().path(filePath).scheme("file").build();

                importProfileFromUri(uri);
                break;
            }
            case (IMPORT_PROFILE): {
                String imported = intent.getStringExtra("com.sylenia.ultrasoftvpn.profileUUID");
                // The row is appended without re-sorting; setting the adapter again makes the list
                // read the larger view type count.
                adapter.add(ProfileManager.get(MainActivity.instance, imported));
                setListAdapter(adapter);
                break;
            }

            case (SELECT_PROFILE): {
                if (intent == null)
                    return;

                Uri uri = intent.getData();
                importProfileFromUri(uri);
                break;
            }

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Above Gingerbread, the thread's StrictMode policy is replaced with one that permits
        // every operation, so StrictMode stops none of the work done on the UI thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        System.out.println("Alex " + MainActivity.debugInfo);

        refreshNeeded = MainActivity.prefs.getBoolean("RefreshNeeded", false);

        // Called on the UI thread, runOnUiThread runs this at once, so a server list refresh
        // starts during onCreate with no update toast and no reconnect.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                refreshServerList(false, false);

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.vpn_profile_list, container, false);

        connectButton = view.findViewById(R.id.connectButton);
        statusView = view.findViewById(R.id.status);
        connectionTimeView = view.findViewById(R.id.connectionTime);
        bandwidthView = view.findViewById(R.id.bandwidthUsage);

        // The first image depends only on whether a bound service has a management interface;
        // onResume and the timer then set it from the status text.
        if (service != null && service.getManagement() != null)
            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));
        else
            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));

        connectButton.setOnClickListener(new ConnectButtonListener(this));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any status other than "Not connected", the internet connection or balance messages, or
        // "Connection Problem" means a connection is up or under way, so the button offers
        // disconnect.
        if (!MainActivity.connectionStatus.equals("Not connected") && !MainActivity.connectionStatus.contains("internet connection")
                && !MainActivity.connectionStatus.contains("internet balance") && !MainActivity.connectionStatus.equals("Connection Problem"))
            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));

        // timerStarted is static, so only one 5-second timer runs per process. onDestroy cancels
        // it, so a fragment created again starts its own.
        if (!timerStarted) {
            timerStarted = true;
            statusTimer = new Timer();

            // Runs at once and then every 5000 ms; the work moves to the UI thread because it
            // changes views.
            statusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectivityManager connManager =
                                    (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();


                            // Without an active network the tick does nothing.
                            if (networkInfo != null) {

                                // On a failure status, the connect image returns only when a user
                                // or password is stored, and cycling restarts from position 0 next
                                // time.
                                if (MainActivity.connectionStatus.equals("Connection Problem") || MainActivity.connectionStatus.contains("internet balance")) {
                                    if (!MainActivity.prefs.getString("user", "").equals("") ||
                                            !MainActivity.prefs.getString("pass", "").equals("")) {
                                        connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
                                    }
                                    cycleIndex = -1;
                                    return;
                                }

                                if (MainActivity.connectionStatus.equals("Not connected")) {

                                    // A disconnect while authentication was pending ends cycling
                                    // if credentials are stored, instead of trying the next
                                    // profile.
                                    if (authPending && (!MainActivity.prefs.getString("user", "").equals("")
                                            || !MainActivity.prefs.getString("pass", "").equals(""))) {
                                        authPending = false;
                                        autoCycling = false;
                                        connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
                                    } else if (!authPending && autoCycling) {

                                        // Reached after a launch ends in "Not connected" while
                                        // LaunchVpnTask's autoCycling flag is still set. With 3
                                        // rows, cycleIndex goes from -1 to 0, 1 and 2 on
                                        // successive ticks. The fourth step reaches 3, stops
                                        // cycling and resets the index to -1.
                                        connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));

                                        // This Handler belongs to the UI thread, so the step runs
                                        // there 100 ms later.
                                        Handler handler = new Handler();
                                        final Runnable r = new Runnable() {
                                            public void run() {

                                                cycleIndex++;

                                                if (cycleIndex < getListAdapter().getCount()) {
                                                    selectedIndex = cycleIndex;
                                                    VpnProfile vp = (VpnProfile) getListAdapter().getItem(selectedIndex);
                                                    connectProfile(vp, true);
                                                } else {
                                                    autoCycling = false;
                                                    cycleIndex = -1;

                                                    connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
                                                }

                                            }
                                        };

                                        handler.postDelayed(r, 100);

                                    }


                                } else {


                                    if (MainActivity.connectionStatus.equals("Connected") && launching) {
                                        if (refreshNeeded) {
                                        }
                                    }


                                    // Of the remaining statuses, those mentioning an internet
                                    // connection show connect; others, such as "Connected" or
                                    // "Please wait...", show disconnect.
                                    if (MainActivity.connectionStatus.contains("internet connection") || MainActivity.connectionStatus.contains("internet balance")
                                            || MainActivity.connectionStatus.equals("Connection Problem"))
                                        connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
                                    else
                                        connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));


                                }


                            }

                        }

                    });
                }
            }, 0, 5000);//end of timer task
        }//end of the launched check

        // With no server data yet, the fetch is posted 100 ms later. Otherwise it runs now only
        // when there are fewer profiles than serverData.length / 7 or the list isn't ready. For
        // example, 7 tokens and no stored profile give 0 < 1, so it runs.
        Collection<VpnProfile> vpnProfiles = getProfileManager().getProfiles();
        if (serverData == null) {
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    new ServerListTask(MainActivity.instance).execute();
                }
            };
            handler.postDelayed(r, 100);
        } else if (vpnProfiles.size() < serverData.length / 7 || !listReady)
            new ServerListTask(MainActivity.instance).execute();

        // VpnService.prepare returns an Intent when the app lacks VPN consent. A "Connected"
        // status in that case is reset and the VPN is stopped, with cycling cleared so the timer
        // doesn't launch the next profile.
        if (service != null && service.getManagement() != null && MainActivity.connectionStatus.equals("Connected") && VpnService.prepare(MainActivity.instance) != null) {
            MainActivity.connectionStatus = "Not connected";
            authPending = false;
            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
            autoCycling = false;
            cycleIndex = -1;

            service.getManagement().stopVpn();
        }
    }

    /**
     * Builds one newline-ended line of seven space-separated fields, with localPort as the fifth.
     * Parsed as in ServerListTask, it yields 7 tokens, so serverData.length / 7 is 1, as long as
     * localPort prints without whitespace.
     */
    public String buildApiRequest(int status) {

        return "USL GE 127.0.0.1 tcp " + MainActivity.localPort + " 0.0.0.0 0\n";

    }

    /**
     * Fills serverData in the background when it is needed. Then, on the UI thread, it either
     * opens the config file picker or builds the list once and marks it ready.
     */
    public class ServerListTask extends AsyncTask<Void, Void, Void> {

        private Activity mActivity;

        public ServerListTask(Activity activity) {

            mActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                final Collection<VpnProfile> vpnProfiles = getProfileManager().getProfiles();

                // A fetch happens only when the list isn't ready, serverData is still null, and no
                // profile is stored or forceReload is set; clearing forceReload keeps later runs
                // from clearing and reloading again.
                if (!listReady && (vpnProfiles.isEmpty() || serverData != null || forceReload)) {

                    if (serverData == null) {


                        forceReload = false;
                        refreshing = true;

                        String response = buildApiRequest(0);

                        SharedPreferences.Editor edit = MainActivity.prefs.edit();
                        // The raw response is kept in preferences under "apiData" before it is
                        // parsed.
                        edit.putString("apiData", response);
                        edit.commit();

                        if (response.length() > 0) {
                            // Tabs and line breaks become spaces and whitespace runs split the
                            // tokens; the trailing separator adds no empty token because split
                            // drops trailing empty strings.
                            String pattern = "[\\t\\n\\r]";
                            response = response.replaceAll(pattern, " ");
                            serverData = response.split("\\s+");
                        } else {
                            // An empty response marks the list ready and updated, which stops
                            // later runs from fetching or rebuilding.
                            listReady = true;
                            serverUpdated = true;
                            return null;
                        }
                    }
                }
                // The posted block runs later on the UI thread and sees the profile collection
                // read at the start of this method.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        if (serverData != null) {

                            // Fewer stored profiles than serverData.length / 7 means configs are
                            // missing, so the picker opens and listComplete is cleared.
                            if (vpnProfiles.size() < serverData.length / 7) {
                                importConfigFile();
                                listComplete = false;
                                return;
                            } else {
                                if (refreshing) {
                                    refreshing = false;
                                }
                                // The list is built only once. The block returns if the list is
                                // already ready or updated, if the counts don't match exactly, or
                                // if a user name is stored.
                                if (serverData == null || listReady || serverUpdated || vpnProfiles.size() != serverData.length / 7 ||
                                        !MainActivity.prefs.getString("user", "").equals(""))
                                    return;
                                serverUpdated = true;
                                refreshProfileList();
                                listReady = true;
                            }
                        }
                    }
                });

            } catch (Exception ex) {
                // Failures in the fetch or in posting are printed and swallowed; exceptions inside
                // the posted block are not caught here, since it runs later on the UI thread.
                System.out.println(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so a forced reload clears
            // the stored profiles and the fetch then sees an empty collection.
            if (forceReload) {
                ProfileListFragment.this.clearProfiles();
            }
        }
    }

    /**
     * Saves the profile and starts LaunchVPN with the profile's UUID as the shortcut extra.
     */
    public class LaunchVpnTask extends AsyncTask<Void, Void, Void> {

        VpnProfile vp;

        public LaunchVpnTask(VpnProfile vp, Activity activity) {
            this.vp = vp;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            getProfileManager().saveProfile(MainActivity.instance, vp);

            // This flag lets the status timer move to the next profile if this launch ends in "Not
            // connected".
            autoCycling = true;
            launchMessage = "";

            Intent intent = new Intent(MainActivity.instance, LaunchVPN.class);
            intent.putExtra("com.sylenia.ultrasoftvpn.shortcutProfileUUID", vp.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onPreExecute() {

        }

    }

    /**
     * Removes row 0 of the current adapter and rebuilds the adapter after each removal, so the
     * next row 0 is a profile still stored. Three profiles take three passes, and the loop ends
     * when the manager reports none.
     */
    public void clearProfiles() {
        while (getProfileManager().getProfiles().size() > 0) {
            VpnProfile vp = (VpnProfile) getListAdapter().getItem(0);
            getProfileManager().removeProfile(MainActivity.instance, vp);
            refreshProfileList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the instance that created the timer resets timerStarted; after that, another
        // instance's onResume can start a new timer.
        if (statusTimer != null) {
            statusTimer.cancel();
            timerStarted = false;
        }
        // service is null until onServiceConnected, so unbinding happens only after a connection
        // was reported.
        if (service != null)
            MainActivity.instance.unbindService(serviceConnection);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        refreshProfileList();

    }

    /**
     * isConnect true starts a launch. isConnect false is the disconnect path: it resets the
     * status, binds OpenVPNService (creating it if needed) and marks the manager disconnected. It
     * stops the VPN only when a management interface exists.
     */
    final void connectProfile(VpnProfile vp, boolean isConnect) {
        if (isConnect) {
            MainActivity.connectionStatus = "Please wait...";
            startVpnLaunch(vp, isConnect);
            return;
        }

        MainActivity.connectionStatus = "Not connected";
        Intent intent = new Intent(MainActivity.instance, OpenVPNService.class);
        intent.setAction("com.sylenia.ultrasoftvpn.START_SERVICE");
        // The bind completes asynchronously and service stays null until onServiceConnected, which
        // is why ConnectAttemptRunnable calls this again every 100 ms.
        MainActivity.instance.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        ProfileManager.setDisconnected(MainActivity.instance);

        if (service != null && service.getManagement() != null) {
            // Cycling is cleared before the stop, so the "Not connected" status that follows
            // doesn't make the timer launch the next profile.
            autoCycling = false;
            cycleIndex = -1;

            service.getManagement().stopVpn();

            launching = false;

            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));

            // After the stop, a pending refresh clears the profiles and runs onResume again, which
            // starts ServerListTask because fewer profiles remain than the server data lists.
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {

                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshPending) {
                                refreshPending = false;

                                clearProfiles();
                                onResume();

                            }
                        }
                    });

                }
            };

            handler.postDelayed(r, 1);
        }

        // autoConnect turns this disconnect into a reconnect of the same profile; clearing it
        // first makes the recursive call, with isConnect true, happen once.
        if (autoConnect) {
            autoConnect = false;
            connectProfile(vp, true);
        }
    }

    private void startVpnLaunch(final VpnProfile vp, final boolean isConnect) {
        try {
            // loc holds the location parameters saved by the previous connect.
            String loc = MainActivity.prefs.getString("locationParams", "");

            SharedPreferences.Editor edit = MainActivity.prefs.edit();

            if (isConnect && MainActivity.locationParams.length() > 0) {
                edit.putString("locationParams", MainActivity.locationParams);
                edit.commit();

                // A first or changed location forces a disconnect and a server list refresh that
                // connects a random profile 2000 ms later, instead of launching vp. With "" saved
                // and "a" current, the refresh path runs; the next connect finds "a" saved and
                // launches.
                if (loc.length() == 0 || !MainActivity.locationParams.equals(loc)) {
                    connectProfile(vp, false);
                    refreshServerList(false, true);
                    return;
                }
            }

            // The launch is posted 10 ms later through a Handler on the calling thread's Looper.
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {

                    try {
                        MainActivity.connectionStatus = "Please wait...";
                        launching = true;

                        new LaunchVpnTask(vp, MainActivity.instance).execute();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            handler.postDelayed(r, 10);
        } catch (Exception anyEx) {
            MainActivity.connectionStatus = "Not connected";
            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
        }
    }

    /**
     * Rows show each profile in vpn_item_title and carry their own connect button.
     */
    class ProfileAdapter extends ArrayAdapter<VpnProfile> {

        public ProfileAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);

        }

        /**
         * getItemViewType returns the position, so this count has to exceed every position. It is
         * at least 1, even for an empty list. The list reads it when the adapter is set, so the
         * adapter is set again after a row is added.
         */
        @Override
        public int getViewTypeCount() {
            if (getCount() < 1)
                return 1;
            else
                return getCount();
        }

        /**
         * Each position has its own type, so a recycled row is only reused for the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {

            // ArrayAdapter fills vpn_item_title with the profile's toString.
            View v = super.getView(position, row, parent);

            final View btn = v.findViewById(R.id.connect_button);

            // The listener is attached on every getView call and captures this row's position.
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ConnectivityManager connManager =
                            (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();


                    // Without an active network, only the status text changes.
                    if (networkInfo != null) {

                        VpnProfile p = (VpnProfile) getListAdapter().getItem(position);
                        selectedIndex = position;
                        connectProfile(p, true);

                    } else
                        MainActivity.connectionStatus = "No internet connection!";


                }
            });

            return v;
        }

    }

    /**
     * Sorts null profiles first, then profiles with null names, then named ones by
     * String.compareTo, which is case-sensitive, so "B" sorts before "a".
     */
    static class ProfileNameComparator implements Comparator<VpnProfile> {
        @Override
        public int compare(VpnProfile object1, VpnProfile object2) {
            if (object1 == object2)
                return 0;
            if (object1 == null)
                return -1;
            if (object2 == null)
                return 1;
            if (object1.name == null)
                return -1;
            if (object2.name == null)
                return 1;
            return object1.name.compareTo(object2.name);
        }
    }

    /**
     * Shows the disconnect image at once and picks a profile after 1000 ms. Without an active
     * network, or without a listed profile, it restores the connect image; without a network it
     * also sets the status text.
     */
    public void connectRandomProfile() {
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.disconnect));

                final Handler handler = new Handler();

                final Runnable r = new Runnable() {
                    public void run() {

                        // with no profile listed, the button goes back to connect
                        if (getListAdapter().getCount() == 0) {
                            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
                            return;
                        }

                        // pick a random profile, different from the last one when there is a choice
                        int newProfileIndex = 0;
                        // The draw repeats while it equals the last selected index, unless the list
                        // has only one profile.
                        do {
                            newProfileIndex = new Random().nextInt(getListAdapter().getCount());
                        } while (newProfileIndex == selectedIndex && getListAdapter().getCount() != 1);

                        // For example, with selectedIndex 2 and 3 rows, a draw of 2 is redrawn, so
                        // the result is 0 or 1; with selectedIndex -1, the first draw stands.
                        selectedIndex = newProfileIndex;
                        // Resetting cycleIndex makes later auto-cycling start again at position 0.
                        cycleIndex = -1;

                        VpnProfile vp = (VpnProfile) getListAdapter().getItem(selectedIndex);
                        connectProfile(vp, true);


                    }
                };

                handler.postDelayed(r, 1000);
            } else {
                MainActivity.connectionStatus = "No internet connection!";
                connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
            }
        } catch (Exception anyEx) {
            // A failure anywhere in this set-up restores the connect image.
            connectButton.setBackgroundDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.connect));
        }
    }

    /**
     * Network work runs on an AsyncTask thread and list changes are posted back to the UI thread.
     * updated=true skips the fetch, waits 3 s and shows a toast; reconnect=true connects a random
     * profile 2000 ms later.
     */
    public void refreshServerList(final boolean updated, final boolean reconnect) {

        ConnectivityManager connManager =
                (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();


        // listReady is cleared so the list can be rebuilt, and serverUpdated is set so
        // ServerListTask doesn't build the list while this refresh runs.
        if (networkInfo != null) {
            listReady = false;
            serverUpdated = true;
            refreshing = true;
            FileSelect.currently_processed_config = -1;

            // AsyncTask.execute runs this on AsyncTask's default serial executor, off the UI
            // thread.
            final Runnable r = new Runnable() {
                public void run() {

                    // The updated path skips the fetch and only waits 3 s before the toast.
                    if (updated) {
                        message = "New server is updated. Please reconnect now.";

                        try {
                            Thread.sleep(3000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        message = "";
                        String response = buildApiRequest(0);

                        SharedPreferences.Editor edit = MainActivity.prefs.edit();
                        edit.putString("apiData", response);
                        edit.commit();

                        if (response.length() > 0) {
                            String pattern = "[\\t\\n\\r]";
                            response = response.replaceAll(pattern, " ");
                            serverData = response.split("\\s+");

                            // On the UI thread, the stored profiles are cleared, the config file
                            // picker opens and the adapter is rebuilt.
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearProfiles();
                                    importConfigFile();
                                    refreshProfileList();
                                }
                            });

                        } else {
                            // An empty response clears the profiles unless the status is
                            // "Connected".
                            if (!MainActivity.connectionStatus.equals("Connected"))
                                MainActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearProfiles();
                                    }
                                });
                        }
                    }

                    // Runs after either branch; with updated false, message is empty and no toast
                    // shows.
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (message.length() > 0)
                                Toast.makeText(MainActivity.instance, message, Toast.LENGTH_LONG).show();

                            if (reconnect) {

                                // Created on the UI thread, so connectRandomProfile runs there
                                // 2000 ms later.
                                final Handler handler = new Handler();
                                final Runnable r = new Runnable() {
                                    public void run() {

                                        connectRandomProfile();


                                    }
                                };

                                handler.postDelayed(r, 2000);

                            }

                        }
                    });

                }
            };
            AsyncTask.execute(r);
        } else {
            MainActivity.connectionStatus = "No internet connection!";
        }
    }
}
