/*
 * Main screen of the VPN app, which sets up startup, ad display and connection status. onCreate
 * shows a progress dialog, initializes the StartApp and Audience Network SDKs from flags saved on
 * the previous run, and starts a Firebase Remote Config fetch. The fetch's completion callback
 * copies remote values into SharedPreferences and then runs verifyInstallation and loadAdSettings.
 * On a store install, verifyInstallation resolves a server address on a background thread and
 * builds the server tab on the UI thread. A one-second timer polls the static connectionStatus and
 * updates ProfileListFragment's views. It shows an interstitial once on each change into or out of
 * the connected state, while a repeating handler task shows one every interstitialIntervalMs.
 */
package com.sylenia.ultrasoftvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.sylenia.ultrasoftvpn.R;
import com.sylenia.ultrasoftvpn.config.OpenVpnConfig;
import com.sylenia.ultrasoftvpn.core.OpenVPNService;
import com.sylenia.ultrasoftvpn.profiles.ProfileListFragment;
import com.sylenia.ultrasoftvpn.views.FragmentTabAdapter;
import com.sylenia.ultrasoftvpn.views.SlidingTabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static StartAppAd startAppAd ;
    static boolean startAppRequested ;
    static boolean startAppAdReceived ;
    public static InterstitialAd facebookInterstitial;
    public static Boolean configLoaded = false;
    static Boolean adSettingsLoaded = false;
    /**
     * Static guard so that startAdLoop is scheduled at most once per process, even if
     * loadAdSettings runs again.
     */
    static Boolean scheduleStarted = false;
    static Boolean startAppAdEnabled = false;
    static Boolean fbAdEnabled =false;
    static Boolean connectedAdEnabled =false;
    static Boolean disconnectedAdEnabled =false;
    public static String serverConfig ="";
    /**
     * connectedHandled, disconnectedHandled and connectedAdShown turn the one-second status poll
     * into edge triggers, so each connect or disconnect is acted on once rather than on every
     * tick.
     */
    boolean connectedHandled = false;
    /**
     * Starts true so that the "not connected" state seen at startup does not count as a disconnect
     * and shows no ad.
     */
    static boolean disconnectedHandled = true;
    static boolean connectedAdShown = false;
    static Handler handler;
    /**
     * Default of 480000 ms, which is 8 minutes. fetchRemoteConfig may replace it with the
     * "interstitialTime" value.
     */
    public static  int interstitialIntervalMs = 480000;
    public static String apiData = "";
    public static String cachedData = "";
    public static Boolean licenseValid ;
    public static String  serverName = "", serverIp = "203.0.113.10",  serverKey= "" ;
    public static String githubApiUrl= "",  googleApiUrl ="";
    public static FirebaseRemoteConfig remoteConfig;
    public static Activity instance;
    public static String connectionStatus ="Not connected";
    public static String debugInfo = "";
    public static String locationParams = "";
    /** Port the VPN server answers on. */
    public static int localPort = 1194;
    private final String logTag = MainActivity.class.getSimpleName();

    ProgressDialog progressDialog ;
    private FragmentTabAdapter tabAdapter;
    private ViewPager viewPager;
    /**
     * Stays true for the first 5 seconds after onCreate; while it is true, no ad is shown on
     * connecting.
     */
    private boolean splashActive = true ;
    Boolean splashDisabled = false ;
    /**
     * Set in onCreate only when the saved "returnAd" flag is false, and checked in onBackPressed.
     */
    Boolean backInterstitialEnabled = false ;
    public static String[] googleApiProjectKeys ;

    /**
     * finish() alone would leave the process and its static state alive; System.exit(0) ends the
     * whole process.
     */
    private void exitApp()
    {
        finish();
        System.exit(0);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        // Any status that counts as disconnected exits the app outright, so ads run on back press
        // only while connecting or connected.
        if(connectionStatus.equals("Not connected") || connectionStatus.contains("internet connection") || connectionStatus.contains("internet balance") || connectionStatus.equals("Connection Problem"))
        {
            exitApp();
        }
        else {
            if (backInterstitialEnabled) {
                if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                    showFacebookAd();
                } else {
                    showStartAppAd();
                }
            }
            else {
                // With back interstitials off, StartApp's own back-press handling is used instead.
                startAppAd.onBackPressed();
            }
            // Runs after the ad call in both branches, so the ad shows as the activity goes to the
            // background.
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        instance = this;
        // Stays on screen until initServerTabs dismisses it.
        progressDialog = ProgressDialog.show(instance, getString(R.string.initializing), getString(R.string.please_wait));

        prefs = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        apiData= prefs.getString("apiData", "");

        // These flags come from the previous run, because fetchRemoteConfig writes new values only
        // after this point. A change in the remote config therefore takes effect on the next
        // launch.
        if(!prefs.getBoolean("returnAd", false)) {
            StartAppSDK.init(instance, "YOUR_STARTAPP_APP_ID", false);
            backInterstitialEnabled = true ;
        }
        else {
            StartAppSDK.init(instance, "YOUR_STARTAPP_APP_ID", true);
        }

        startAppAd = new StartAppAd(instance);

        // The default is true; "splashAd" saved as false turns the splash off. splashDisabled then
        // lets the Facebook listener show its first loaded ad in place of the splash.
        if (!prefs.getBoolean("splashAd", true)) {
            startAppAd.disableSplash();
            splashDisabled = true;
        }

        AudienceNetworkAds.initialize(this);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4A28BB")));

        handler = new Handler();

        // Set up the ViewPager and its tab adapter
        viewPager = findViewById(R.id.pager);
        tabAdapter = new FragmentTabAdapter(this.getFragmentManager(), this);

        // All further startup (install check, ad setup, server tab) continues from this fetch's
        // completion callback.
        fetchRemoteConfig() ;

        // Ends the splash window after 5000 ms; connect-time ads are held back until then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashActive = false;
            }
        }, 5000);

        Timer timer = new Timer();
        // Polls every 1000 ms starting at once. The body is posted to the UI thread because it
        // touches views.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The same four disconnected statuses that onBackPressed tests.
                            if (connectionStatus.equals("Not connected") || connectionStatus.contains("internet connection") || connectionStatus.contains("internet balance") || connectionStatus.equals("Connection Problem")) {
                                ProfileListFragment.statusView.setText(Html.fromHtml(getString(R.string.connection) + " <font color=red>" + "<b>" + getString(R.string.off) + "<b></font>"));
                                // True only after a connection was seen (set at the connect edge),
                                // so one disconnect shows the disconnect ad once.
                                if (!disconnectedHandled) {
                                    disconnectedHandled = true;
                                    connectedAdShown = false;
                                    if (disconnectedAdEnabled) {
                                        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                                            showFacebookAd();
                                        } else {
                                            showStartAppAd();
                                        }
                                    }
                                }
                                // Clears the connect edge so the next "Connected" tick counts as a
                                // new connection.
                                connectedHandled = false;

                            } else {
                                if (connectionStatus.equals("Connected")) {
                                    ProfileListFragment.statusView.setText(Html.fromHtml(getString(R.string.connection) + " <font color=green>" + "<b>" + getString(R.string.on) + "<b></font>"));
                                    // Shows the time since OpenVPNService.connectedAt, formatted
                                    // by formatUptime, and refreshes each tick.
                                    ProfileListFragment.connectionTimeView.setText(""+formatUptime(OpenVPNService.connectedAt, new Date()));
                                    // Puts each " - " separated part of the status detail on its
                                    // own line, so "a - b" becomes two lines.
                                    ProfileListFragment.bandwidthView.setText(OpenVPNService.statusDetail.replace(" - ", "\n"));

                                    // First "Connected" tick after any other state. The ad and the
                                    // ProfileListFragment field updates below run once per
                                    // connection.
                                    if (!connectedHandled) {
                                        connectedHandled = true;
                                        if (!connectedAdShown) {
                                            connectedAdShown = true;
                                            disconnectedHandled = false;
                                            // No connect ad during the first 5 seconds after
                                            // launch, so a connection already up at startup shows
                                            // none.
                                            if (!splashActive && connectedAdEnabled) {
                                                if(facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                                                    showFacebookAd();
                                                }
                                                else {
                                                    showStartAppAd();
                                                }
                                            }
                                        }
                                        ProfileListFragment.authPending = true;
                                        ProfileListFragment.autoCycling =false ;
                                        ProfileListFragment.cycleIndex = -1;
                                        ProfileListFragment.launching = true;
                                    }

                                } else {
                                    // Any other status counts as connecting. Clearing
                                    // connectedHandled lets the next "Connected" tick act again.
                                    ProfileListFragment.statusView.setText(Html.fromHtml("<font color=#FFA500>" + "<b>" + getString(R.string.state_connecting) + " <b></font>"));
                                    connectedHandled = false;
                                }
                            }
                        }
                        catch (Exception c) {
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Splits the gap into whole days plus hours, minutes and seconds, each taken modulo its next
     * unit. For example, 90061000 ms is 90061 s: 1 day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute and
     * 1 second, giving "1 <days> 01:01:01".
     */
    public String formatUptime(Date since, Date to)
    {
        long diffMs;
        diffMs = to.getTime() - since.getTime() ;
        long diffSecs = diffMs/1000;
        long secs = diffSecs % 60;
        long mins = (diffSecs / 60) %60;
        long hours = (diffSecs / 3600) %24;
        long days = (diffSecs / 86400);
        return String.format("%d "+ getString(R.string.days)+" %02d:%02d:%02d", days, hours, mins, secs);
    }

    /**
     * Reads the four ad flags on every call; the defaults are true when nothing is stored. Ad
     * objects are created and the loop started only on the first call, guarded by the static
     * booleans.
     */
    void loadAdSettings()
    {
        startAppAdEnabled = prefs.getBoolean("startappAd", true);
        fbAdEnabled = prefs.getBoolean("fbAd", true);
        connectedAdEnabled = prefs.getBoolean("connectedAd", true);
        disconnectedAdEnabled = prefs.getBoolean("disconnectedAd", true);
        if(!adSettingsLoaded) {
            adSettingsLoaded = true;
            if (startAppAdEnabled) {
                loadStartAppAd();
            }

            // The Facebook interstitial is created only if Facebook ads are on and at least one of
            // the connect or disconnect ads is on.
            if (fbAdEnabled && (connectedAdEnabled || disconnectedAdEnabled)) {
                createFacebookInterstitial();
            }
        }

        if(!scheduleStarted) {
            scheduleStarted = true;
            if (startAppAdEnabled) {
                startAdLoop();
            }
        }
    }

    /**
     * Schedules a task that first runs one interval after this call and then posts itself again.
     * Each repost reads interstitialIntervalMs anew, so a changed interval takes effect from the
     * next cycle.
     */
    private void startAdLoop() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // startAppRequested becomes true only in loadStartAppAd, so nothing is
                        // shown until a StartApp load has been started.
                        if(startAppRequested && startAppAdEnabled) {
                            if(facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                                showFacebookAd() ;
                            }
                            else
                            {
                                // A loaded Facebook ad is preferred. Otherwise a received StartApp
                                // ad is shown, and if neither is ready both are asked to load for
                                // the next cycle.
                                if(startAppAdReceived) {
                                    showStartAppAd();
                                }
                                else {
                                    loadAd(true);
                                    loadAd(false);
                                }
                            }
                        }
                    }
                });
                handler.postDelayed(this, interstitialIntervalMs);
            }
        }, interstitialIntervalMs);
    }

    void createFacebookInterstitial()
    {
        // Uses the placement id saved from the remote config when it is non-empty, and the
        // built-in id otherwise.
        if(MainActivity.prefs.getString("facebookInterstitialAdId","").length() > 0) {
            facebookInterstitial = new InterstitialAd(this, MainActivity.prefs.getString("facebookInterstitialAdId",""));
        }
        else {
            facebookInterstitial = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        }

        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(logTag, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(logTag, "Interstitial ad dismissed.");
                // Requests the next ad as soon as one is dismissed, so one is ready for the next
                // trigger.
                loadAd(false);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(logTag, "Interstitial ad is loaded and ready to be displayed!");
                // Shows the first loaded ad at once only when the StartApp splash was disabled in
                // onCreate. Clearing the flag keeps this to a single time.
                if(splashDisabled)
                {
                    splashDisabled = false ;
                    facebookInterstitial.show();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(logTag, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(logTag, "Interstitial ad impression logged!");
            }
        });

        facebookInterstitial.loadAd();
    }

    /**
     * Fetches remote values, copies them into SharedPreferences, and then continues startup
     * whether or not the fetch succeeded.
     */
    void fetchRemoteConfig()
    {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();

        remoteConfig.setConfigSettings(configSettings);

        Map<String, Object> remoteConfigDefaults = new HashMap();
        remoteConfigDefaults.put("failOverIPUDP", "");
        remoteConfig.setDefaults(remoteConfigDefaults);



        // A cache expiration of 0 seconds makes the fetch ask the server again instead of using
        // cached values.
        Task<Void> fetch  = remoteConfig.fetch(0);

        fetch.addOnCompleteListener(new OnCompleteListener< Void>() {
            @Override
            public void onComplete(Task<Void> fetchTask) {
                // On failure nothing is written, and the later steps read whatever the preferences
                // held from earlier runs.
                if (fetchTask.isSuccessful()) {
                    // Makes the fetched values the ones returned by the getString calls below.
                    remoteConfig.activateFetched();
                    String failOver = remoteConfig.getString("failOverIPUDP");
                    String githubAPI = remoteConfig.getString("githubAPI");
                    String googleAPI = remoteConfig.getString("googleAPI");
                    String googleAPIProjectKeys = remoteConfig.getString("googleAPIProjectKeys");
                    String serverKey = remoteConfig.getString("serverKey");
                    String splashAd = remoteConfig.getString("splashAd");
                    String returnAd = remoteConfig.getString("returnAd");
                    String startappAd = remoteConfig.getString("startappAd");
                    String fbAd = remoteConfig.getString("fbAd");
                    String connectedAd = remoteConfig.getString("connectedAd");
                    String disconnectedAd = remoteConfig.getString("disconnectedAd");
                    String facebookInterstitialAdId = remoteConfig.getString("facebookInterstitialAdId");
                    String blockedCountry = remoteConfig.getString("blockedCountry");
                    // "interstitialTime" is an int, in milliseconds.
                    try {
                        interstitialIntervalMs = Integer.parseInt(remoteConfig.getString("interstitialTime"));
                    } catch (NumberFormatException e) {
                        // missing or not a number: the current interval stays
                    }
                    prefsEditor.putString("failOverIPUDP", failOver);
                    prefsEditor.putString("githubAPI", githubAPI);
                    prefsEditor.putString("googleAPI", googleAPI);
                    prefsEditor.putString("googleAPIProjectKeys", googleAPIProjectKeys);
                    prefsEditor.putString("serverKey", serverKey);
                    prefsEditor.putString("facebookInterstitialAdId", facebookInterstitialAdId);
                    // Boolean.parseBoolean is true only for "true" in any case. A missing key
                    // yields an empty string and is stored as false, which overrides the true
                    // defaults in loadAdSettings.
                    prefsEditor.putBoolean("splashAd", Boolean.parseBoolean(splashAd));
                    prefsEditor.putBoolean("returnAd", Boolean.parseBoolean(returnAd));
                    prefsEditor.putBoolean("startappAd", Boolean.parseBoolean(startappAd));
                    prefsEditor.putBoolean("fbAd", Boolean.parseBoolean(fbAd));
                    prefsEditor.putBoolean("connectedAd", Boolean.parseBoolean(connectedAd));
                    prefsEditor.putBoolean("disconnectedAd", Boolean.parseBoolean(disconnectedAd));
                    prefsEditor.putBoolean("blockedCountry", Boolean.parseBoolean(blockedCountry));
                    prefsEditor.putString("IABConsent_SubjectToGDPR", "0") ;
                    prefsEditor.putString("IABUSPrivacy_String", "1YNN") ;
                    prefsEditor.commit();
                }
                // Runs on both success and failure; verifyInstallation must come first because it
                // drives the server setup.
                verifyInstallation() ;
                loadAdSettings() ;
            }
        });

        fetch.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // The complete listener above runs on failure too and goes on with startup.
            }
        });
    }

    /**
     * Either blocks the app, asks the user to install from the store, or resolves a server and
     * builds the UI.
     */
    void verifyInstallation()
    {
        // A stored "blockedCountry" flag shows a dialog that cannot be cancelled, and its only
        // button ends the app.
        if(prefs.getBoolean("blockedCountry",false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.exit_title);
            builder.setCancelable(false);
            builder.setMessage(R.string.exit_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    exitApp();
                }
            });
            builder.show();
        }
        else {
            // Compares the installer package reported by PackageManager. Any other installer, or
            // none, takes the dialog branch.
            if ("com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()))) {
                //Play Store
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        licenseValid = true ;
                        // fetchServerAddress does network I/O, which is why it runs here on the
                        // AsyncTask executor and not on the UI thread.
                        serverIp = fetchServerAddress() ;
                        // A non-empty result is saved as the last good server. An empty result
                        // falls back to the saved one, or to the empty string if none was saved.
                        if(serverIp.length() > 0) {
                            prefsEditor.putString("serverIP",serverIp) ;
                            prefsEditor.commit();
                        }
                        else {
                            serverIp = prefs.getString("serverIP",serverIp) ;
                        }

                        // Building tabs touches views, so it is posted back to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initServerTabs() ;
                            }
                        });
                    }
                });
            }
            else
            {
                // Not play Store
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.validity_title);
                builder.setCancelable(false);
                builder.setMessage(R.string.validity_message);
                builder.setNegativeButton("Play Store", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel() ;
                        try {
                            // Opens the store app by its market: URI; if no app can handle it, the
                            // web page is opened instead. The app exits in both cases.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        exitApp() ;
                    }
                });
                builder.show();
            }
        }
    }

 // Tries the GitHub source first, then the Google source, then the stored fail-over address
 public String fetchServerAddress()
 {
     // An empty "googleAPIProjectKeys" still splits into one empty element, so nextInt below
     // receives 1 and never 0.
     googleApiProjectKeys = prefs.getString("googleAPIProjectKeys","").split(",") ;

     Random rand = new Random();
     int index = rand.nextInt(googleApiProjectKeys.length);
     githubApiUrl = prefs.getString("githubAPI","");
     // One project key, chosen at random from the comma-separated list, is appended to the second
     // source's base URL.
     googleApiUrl = prefs.getString("googleAPI","") + googleApiProjectKeys[index];
     serverKey  = prefs.getString("serverKey","");
     JSONObject jsonObject ;

     try
     {
         // An empty or malformed URL, a network error, a timeout, or a JSON body without the
         // serverKey entry all throw and move on to the second source.
         URL url = new URL(githubApiUrl);
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         // Each request waits at most 5 seconds to connect and 5 seconds per read.
         conn.setReadTimeout(5000 /* milliseconds */);
         conn.setConnectTimeout(5000 /* milliseconds */);
         conn.setRequestMethod("GET");
         conn.setDoInput(true);
         conn.connect();
         String responseString = readStream(conn.getInputStream());
         jsonObject = new JSONObject(responseString);
         // The JSON value under serverKey is a comma-separated list, and one entry is chosen at
         // random to spread load.
         String vpnServersStr = jsonObject.getString(serverKey);
         String[] vpnServers = vpnServersStr.split(",");

         Random random = new Random();
         int vpnRandIndex =  random.nextInt(vpnServers.length);

         return vpnServers[vpnRandIndex];
     }
     catch(Exception e)
     {
         try {
             URL url = new URL(googleApiUrl);
             HttpURLConnection conn = (HttpURLConnection) url.openConnection();
             conn.setReadTimeout(5000 /* milliseconds */);
             conn.setConnectTimeout(5000 /* milliseconds */);
             conn.setRequestMethod("GET");
             conn.setDoInput(true);
             conn.connect();
             String responseString = readStream(conn.getInputStream());
             jsonObject = new JSONObject(responseString);
             String vpnServersStr = jsonObject.getString(serverKey);
             String[] vpnServers = vpnServersStr.split(",");

             Random random = new Random();
             int vpnRandIndex = random.nextInt(vpnServers.length);
             // An entry from the second source is used only if splitting on dots gives exactly
             // four parts. A value with three dots passes; a name with two dots gives three parts
             // and falls back to "failOverIPUDP".
             String[] subs = vpnServers[vpnRandIndex].split("\\.");
             if (subs.length == 4) {
                 return vpnServers[vpnRandIndex];
             } else {
                 return prefs.getString("failOverIPUDP", "");
             }
         }
         catch(Exception se)
         {
             try
             {
                 // The last resort is the stored fail-over value, which is the empty string if
                 // none was ever saved.
                 return prefs.getString("failOverIPUDP","");
             }
             catch (Exception e2)
             {
                 return prefs.getString("failOverIPUDP","");
             }
         }
     }
}
   /**
    * Must run on the UI thread after serverIp is set. It builds the VPN config, stores it as
    * "ServerConfig", shows the single server-list tab and closes the startup progress dialog.
    */
   private void initServerTabs()
   {
       serverConfig = OpenVpnConfig.buildConfig(MainActivity.this, null);
       SharedPreferences.Editor editor = MainActivity.prefs.edit();
       editor.putString("ServerConfig", serverConfig);
       // apply() writes the value to disk in the background, while the in-memory preference is
       // updated immediately.
       editor.apply();

       tabAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);

       // The tab must be added before the adapter is attached, and the ViewPager must have its
       // adapter before SlidingTabLayout links to it.
       viewPager.setAdapter(tabAdapter);
       viewPager.getAdapter().notifyDataSetChanged();
       SlidingTabLayout slidingTabs = findViewById(R.id.sliding_tabs);
       slidingTabs.setViewPager(viewPager);
       // Any exception from dismissing the dialog is ignored so that tab setup is not interrupted.
       try {
           if (progressDialog.isShowing())
               progressDialog.dismiss();
       }
       catch (Exception c)
       {}
}

    /**
     * true requests a StartApp ad and false a Facebook ad. Facebook loading calls
     * facebookInterstitial directly, which is created only in createFacebookInterstitial.
     */
    void loadAd(boolean isStartApp)
    {
        if(isStartApp) {
            startAppAd.loadAd();
        }
        else
        {
            facebookInterstitial.loadAd();
        }
    }


    void showStartAppAd()
    {
        startAppAd.showAd(new AdDisplayListener() {
            @Override
            public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                // After each shown or failed StartApp ad, the next one is requested so a later
                // trigger has one ready.
                loadAd(true);
            }

            @Override
            public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                loadAd(true);
            }

            @Override
            public void adClicked(com.startapp.android.publish.adsCommon.Ad arg0) {

            }

            @Override
            public void adDisplayed(com.startapp.android.publish.adsCommon.Ad arg0) {

            }
        });
    }
    private void showFacebookAd() {
        if (facebookInterstitial != null) {
            // Shows only a loaded ad while the Facebook flag and at least one event flag are on.
            // If the ad is not loaded it requests one, and with the flags off it does nothing.
            if (facebookInterstitial.isAdLoaded() && fbAdEnabled && (connectedAdEnabled || disconnectedAdEnabled)) {
                facebookInterstitial.show();
            } else if (fbAdEnabled && (connectedAdEnabled || disconnectedAdEnabled)) {
                loadAd(false);
            }
        }
    }
    /**
     * Only this listener updates startAppAdReceived. Later reloads through loadAd(true) carry no
     * listener and leave the flag as it is.
     */
    void loadStartAppAd() {
    // Set before the load starts; startAdLoop shows nothing until this is true.
    startAppRequested = true;
    startAppAd.loadAd(new AdEventListener() {
        @Override
        public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
            startAppAdReceived = true;
        }

        @Override
        public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad arg0) {
            startAppAdReceived = false;
        }
    });
}

    /**
     * Reads the stream line by line and joins the lines with no separators, which does not affect
     * JSON parsing. If an IOException occurs partway, the text read so far is returned.
     */
    public String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder strBuilder = new StringBuilder();
        try {
            for (String line = null; (line = reader.readLine()) != null;) {
                strBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strBuilder.toString();
    }
}
