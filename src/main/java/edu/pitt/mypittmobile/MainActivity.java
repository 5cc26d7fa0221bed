/*
 * Runs the hybrid app shell: onCreate adds a hidden web fragment under a splash fragment, and
 * onStart either adds a hidden EULA fragment or, once the EULA preference is true, starts the
 * first page load through setupFragments. When that load finishes, finishedLoading hides the
 * splash, shows the web view and unlocks orientation. Receivers registered in onStart and removed
 * in onStop clear web history on logout and go back to the splash or retry loading when
 * connectivity changes. The activity also serves as the Cordova interface, sending activity and
 * permission results to the plugin that asked, and onNewIntent loads the URL carried by a tapped
 * notification.
 */
package edu.pitt.mypittmobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import edu.pitt.cordova.Chooser;
import edu.pitt.cordova.ChooserListener;
import edu.pitt.mypittmobile.notifications.NotificationConfiguration;
import edu.pitt.mypittmobile.notifications.ServerNotification;
import edu.pitt.utils.Common;
import edu.pitt.utils.GcmHelper;
import edu.pitt.utils.NetworkUtil;
import edu.pitt.utils.PermissionsHelper;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.screenshot.Screenshot;
import org.json.JSONException;

public class MainActivity extends Activity implements CordovaInterface, WebFragmentCallbacks,
        SplashFragment.SplashCallbacks, ChooserListener, Screenshot.ProcessingIntf  {

    /**
     * Key in the package-named private preferences; true once the user has accepted the EULA, and
     * read by both onBackPressed and initFragmentLayout.
     */
    private static final String EULA_PREF_KEY = "EULA_accepted";
    /**
     * Passed to Common.generateTag to build the logout receiver's log tag.
     */
    private static final String SUFFIX = "LogoutReceiver";

    /**
     * Plugin that last started an activity or set itself as the result callback; onActivityResult
     * forwards to it. Only one is held, so each later call replaces the earlier plugin.
     */
    private CordovaPlugin mPlugin = null;
    /**
     * False until finishedLoading swaps the splash for the web view, and reset when connectivity
     * is lost so setupFragments loads again. It is changed through setWebViewLoaded so that
     * orientation follows it.
     */
    private boolean isWebViewLoaded = false;
    /**
     * Plugin waiting on a permission result whose code has no case of its own in
     * onRequestPermissionsResult; it is cleared after one answer.
     */
    private CordovaPlugin permissionResultCallback;

    private LogoutBroadcastReceiver logoutReceiver;
    private NetworkChangeReceiver netChangeReceiver;

    private ActivityManager activityManager;
    private GcmHelper gcmHelper;

    /**
     * Exit prompt currently shown, or null once it has been answered.
     */
    private AlertDialog mDialog = null;

    /**
     * Chooser plugin received through initialize and handed to each image source dialog.
     */
    private Chooser mChooser = null;

    /**
     * Reads a verb and a direct object from the message's data bundle; only "show" with "eula", in
     * any letter case, opens the EULA, and every other pair is consumed without action.
     */
    Handler hpmRequestsHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m) {
            String verb = (String) m.getData().get(Common.HPM_VERB_KEY);
            String directObject = (String) m.getData().get(Common.HPM_DIRECTOBJECT_KEY);
            if (verb.equalsIgnoreCase("show")
                    && directObject.equalsIgnoreCase("eula")) {
                showEula();
            }
            return true;
        }
    });

    /**
     * GcmHelper.register reports back here. When arg1 is 0, APIService is started with the
     * register-device action, the Android ID and the saved push token, and the app flag is cleared
     * so onStart does not register again.
     */
    private Handler gcmRegistrationHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m) {
            if (m.arg1 == 0) {
                Intent intent = new Intent(MainActivity.this, APIService.class).setAction(APIService.REGISTER_DEVICE_ACTION);
                intent.putExtra("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                intent.putExtra("push_token", gcmHelper.getSavedRegistrationId());
                getApplicationContext().startService(intent);
                ((CampusApp) getApplicationContext()).setRegisterDeviceCallNeeded(false);
            }
            return true;
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        netChangeReceiver = new NetworkChangeReceiver();
        logoutReceiver = new LogoutBroadcastReceiver();

        // Locks the screen to portrait until the first page has finished loading.
        setWebViewLoaded(false);
        setContentView(R.layout.main_layout);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        WebFragment fragWeb = new WebFragment();
        // The web fragment is added hidden so it can load behind the splash; both fragments are
        // found later only by these tags.
        fragmentTransaction.add(R.id.container, fragWeb, "web_fragment")
                .hide(fragWeb);
        SplashFragment fragSplash = new SplashFragment();
        fragmentTransaction.add(R.id.container, fragSplash, "splash_fragment");
        fragmentTransaction.commit();
        // App indexing client, connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents aimed at this activity's own component are handled, such as a tap on the
        // app's notification.
        if (intent.getComponent().flattenToShortString().equals(getPackageName() + "/.MainActivity")) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Common.NOTIFICATION_ID);
            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // Base URL saved in preferences; when it is the bundled asset page, the launch URL
            // from the Cordova config is used instead.
            String url = prefs.getString("baseURL", null);
            if ("file:///android_asset/www/index.html".equals(url)) {
                ConfigXmlParser parser = new ConfigXmlParser();
                parser.parse(this.getActivity());
                url = parser.getLaunchUrl();
            }
            Bundle b = intent.getBundleExtra("bundle");
            if (b != null) {
                ServerNotification notification = ServerNotification.newNotification(b, getApplicationContext());
                if(notification.getUrlPath() != null){
                    if (!notification.getUrlPath().contains("http")) {
                        url = url + notification.getUrlPath();
                    } else if (notification.getUrlPath().contains("http")) {
                        url = notification.getUrlPath();
                    }
                }
            }
            if (!url.endsWith("/")) {
                url += "/";
            }
            // Empties ServerNotification's list once the tapped notification has been handled.
            ServerNotification.clearList();
            WebFragment webFrag = getWebFragment();
            webFrag.loadUrl(url);
        }
    }
    
    private GoogleApiClient client;

    @Override
    protected void onStart() {
        super.onStart();
        client.connect();
        Intent intent = new Intent(this, APIService.class);
        // APIService is started with no action on every start.
        getApplicationContext().startService(intent);

        // Runs on each start but acts only while no EULA fragment exists, so a start during the
        // EULA flow leaves it untouched.
        initFragmentLayout();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this.getApplicationContext());
        // The logout receiver uses the local broadcast manager and the network receiver uses the
        // context; onStop unregisters each through the matching one.
        bm.registerReceiver(logoutReceiver, new IntentFilter(Common.LOGOUT_ACTION));
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(netChangeReceiver, filter);
        // Only register for GCM while the device registration call is still needed.
        CampusApp app = (CampusApp)getApplicationContext();
        // gcmHelper is created only on this path, and gcmRegistrationHandler reads its saved
        // token, so the handler depends on this branch having run.
        if(Common.isGcmEnabled() && app.isRegisterDeviceCallNeeded()) {
            gcmHelper = new GcmHelper(this);
            if(gcmHelper.checkPlayServices()) {
                gcmHelper.register(gcmRegistrationHandler);
            }
        }
        // Start communication with server to sync configuration
        NotificationConfiguration.sync(this);

        // The same view action is ended in onStop, so start and end use identical values.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://edu.pitt.mypittmobile/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);

    }

    @Override
    public void onStop() {
        // Undoes the onStart registrations before the activity stops, so no broadcast reaches the
        // fragments while it is stopped.
        unregisterReceiver(netChangeReceiver);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this.getApplicationContext());
        bm.unregisterReceiver(logoutReceiver);
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://edu.pitt.mypittmobile/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    public void onBackPressed() {
        // A visible EULA not yet accepted makes back ask to exit. An accepted EULA opened from the
        // web view slides away and the web view returns. Otherwise the web fragment goes back, and
        // the exit prompt appears only when back() returns false.
        FragmentManager fm = getFragmentManager();
        Fragment fragEula = fm.findFragmentByTag("eula_fragment");
        if (fragEula != null && fragEula.isVisible()) {
            SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            boolean eulaAccepted = pref.getBoolean(EULA_PREF_KEY, false);
            if (!eulaAccepted) {
                promptForExit();
            } else {
                WebFragment webFrag = (WebFragment)fm.findFragmentByTag("web_fragment");
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.animator.fade_in, R.animator.slide_down)
                        .remove(fragEula).show(webFrag).commit();

            }
        } else {
            WebFragment wf = (WebFragment)fm.findFragmentByTag("web_fragment");
            if (!wf.back()) {
                promptForExit();
            }
        }
    }

    /**
     * The dialog cannot be cancelled. Yes finishes the activity, and No clears mDialog only when
     * it is still this dialog, so the reference to a newer prompt is kept.
     */
    private void promptForExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog = null;
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog == mDialog) {
                            mDialog = null;
                        }
                    }
                });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Sets the flag and the allowed orientation together, so the two never disagree.
     */
    private void setWebViewLoaded(boolean isLoaded) {
        if (isLoaded) {
            // Main webview loaded, enable all orientations.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // Do not allow other orientations than portrait during the startup phase of the application.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        isWebViewLoaded = isLoaded;
    }


    private void initFragmentLayout() {
        FragmentManager fragmentManager = getFragmentManager();
        // See if user has agreed to Eula before. Only first call to setupFragments
        // will start off web loading. Rest should continue showing the current progress/web
        EULAFragment fragEula = (EULAFragment)fragmentManager.findFragmentByTag("eula_fragment");
        if (fragEula == null) {
            SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            boolean eulaAccepted = pref.getBoolean(EULA_PREF_KEY, false);
            // The EULA fragment is added hidden and requires acknowledgement; eulaAccepted later
            // removes it and starts loading.
            if (!eulaAccepted) {
                EULAFragment fragment = new EULAFragment();
                fragment.setAcknowledgementRequired(true);
                FragmentTransaction trans = fragmentManager.beginTransaction();
                trans.add(R.id.container, fragment, "eula_fragment")
                        .hide(fragment)
                        .commit();
            } else {
                setupFragments(fragmentManager);
            }
        }
    }

    /**
     * Acts only before the first page has loaded. With a connection it shows the waiting splash
     * and starts the load; without one it shows the no-connection splash.
     */
    void setupFragments(FragmentManager fm) {
        SplashFragment fragSplash = (SplashFragment)fm.findFragmentByTag("splash_fragment");
        WebFragment fragWeb = (WebFragment)fm.findFragmentByTag("web_fragment");
        if (!isWebViewLoaded) {
            if (NetworkUtil.getConnectivityStatus(getApplication()) != NetworkUtil.TYPE_NOT_CONNECTED) {
                fragSplash.setSplashState(SplashFragment.SplashState.SplashWaiting);
                // Setting the receiver's flag to match the state seen here means the next
                // broadcast acts only on a real change, such as offline to online triggering
                // initFragmentLayout again.
                netChangeReceiver.setConnected(true);
                fragWeb.loadUrl();
            } else {
                netChangeReceiver.setConnected(false);
                fragSplash.setSplashState(SplashFragment.SplashState.SplashNoConnection);
            }
        }
    }

    /**
     * Saves acceptance with a synchronous commit, slides the EULA fragment out, and then starts
     * the page load.
     */
    public void eulaAccepted() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefs.edit().putBoolean(EULA_PREF_KEY, true).commit();

        FragmentManager fragManager = getFragmentManager();
        EULAFragment frag = (EULAFragment)fragManager.findFragmentByTag("eula_fragment");
        FragmentTransaction trans = fragManager.beginTransaction();
        trans.setCustomAnimations(0, R.animator.slide_down).remove(frag).commit();
        setupFragments(fragManager);
    }

    /**
     * True only when the focused view inside the first child of the content frame is a WebView; an
     * empty content frame or no focused view gives false.
     */
    public boolean canShowOverlay(){
        boolean canShow = false;
        FrameLayout rootLayout = (FrameLayout)findViewById(android.R.id.content);
        if(rootLayout.getChildCount() != 0){
            FrameLayout mainLayout = (FrameLayout)(rootLayout.getChildAt(0));
            View focusView = mainLayout.findFocus();
            if(focusView != null){
                if(focusView instanceof WebView){
                    canShow = true;
                }
            }
        }
        return canShow;
    }

    /**
     * Opens the EULA for reading only, with no acceptance required. It is added hidden and shown
     * over a hidden web view only after its document has loaded; back then removes it through
     * onBackPressed's accepted branch.
     */
    private void showEula() {
        final FragmentManager fragManager = this.getFragmentManager();
        final EULAFragment frag = new EULAFragment();
        frag.setAcknowledgementRequired(false);
        frag.onDocumentLoadComplete(new Runnable() {
            @Override
            public void run() {
                WebFragment webFrag = (WebFragment)fragManager.findFragmentByTag("web_fragment");
                FragmentTransaction trans =  fragManager.beginTransaction();
                trans.setCustomAnimations(R.animator.slide_up, R.animator.fade_out_delayed)
                    .show(frag)
                    .hide(webFrag)
                    .commit();
            }
        });
        fragManager.beginTransaction()
                .add(R.id.container, frag, "eula_fragment")
                .hide(frag)
                .commit();
    }



    @Override
    public void onRetry(SplashFragment fragment) {
        WebFragment webFrag = this.getWebFragment();
        webFrag.loadUrl();
    }

    @Override
    public void onSignificantDelay(WebFragment fragment) {
        SplashFragment sf = (SplashFragment)getFragmentManager().findFragmentByTag("splash_fragment");
        fragment.stopLoading();
        sf.setSplashState(SplashFragment.SplashState.SplashSignificantDelay);
    }

    @Override
    public void finishedLoading(String url) {
        if(!isWebViewLoaded) {
            FragmentManager fm = getFragmentManager();
            SplashFragment sf = (SplashFragment)fm.findFragmentByTag("splash_fragment");
            WebFragment wf = (WebFragment)fm.findFragmentByTag("web_fragment");
            if(sf != null || wf != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
                trans.hide(sf).show(wf);
                trans.commit();
                setWebViewLoaded(true);
            }
        }
    }

    @Override
    public void failed(String url,int errorCode,String description) {
        FragmentManager fm = getFragmentManager();
        SplashFragment sf = (SplashFragment)fm.findFragmentByTag("splash_fragment");
        if(!sf.isHidden()) {
            sf.setSplashState(SplashFragment.SplashState.SplashInitError);
        }
    }

    @Override
    /*
     * Results of Android 6.0 runtime permission requests
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each known code acts only when the first result is granted, so a denial or an empty
        // result array does nothing. Camera, contacts, location and storage reload the current
        // URL, the download codes resume the download, and calendar starts the calendar download.
        switch(requestCode)
        {
            case PermissionsHelper.CALENDAR_RELATED_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WebFragment fragment = getWebFragment();
                    fragment.getHybridWebViewClient().initializeCalendarDownload();
                }
                break;
            case PermissionsHelper.CAMERA_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WebFragment fragment = getWebFragment();
                    fragment.loadUrl(fragment.getCurrentURL());
                }
                break;
            case PermissionsHelper.CONTACTS_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WebFragment fragment = getWebFragment();
                    fragment.loadUrl(fragment.getCurrentURL());
                }
                break;
            case PermissionsHelper.LOCATION_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WebFragment fragment = getWebFragment();
                    fragment.loadUrl(fragment.getCurrentURL());
                }
                break;
            case PermissionsHelper.STORAGE_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WebFragment fragment = getWebFragment();
                    fragment.loadUrl(fragment.getCurrentURL());
                }
                break;
            case PermissionsHelper.MULTIPLE_REQUESTS:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WebFragment fragment = getWebFragment();
                    fragment.resumeDownload();
                }
                break;
            // Replays the plugin action saved on HybridWebViewClient.permissionHelper now that
            // access is granted. The finally block clears every saved field, so the action runs at
            // most once, and a JSON error is sent back through its callback context.
            case PermissionsHelper.FILE_CHOOSER_REQUEST:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(HybridWebViewClient.permissionHelper.callback != null) {
                        try {
                            HybridWebViewClient.permissionHelper.callback.execute(HybridWebViewClient.permissionHelper.action, HybridWebViewClient.permissionHelper.args, HybridWebViewClient.permissionHelper.callbackContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            HybridWebViewClient.permissionHelper.callbackContext.error(e.getMessage());
                        } finally {
                            HybridWebViewClient.permissionHelper.callback = null;
                            HybridWebViewClient.permissionHelper.action = null;
                            HybridWebViewClient.permissionHelper.args = null;
                            HybridWebViewClient.permissionHelper.callbackContext = null;
                        }
                    }
                }
                break;
            case PermissionsHelper.WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WebFragment fragment = getWebFragment();
                    fragment.resumeDownload();
                }
                break;
            default:
                // Other codes answer the plugin that asked through requestPermissions.
                if (permissionResultCallback != null) {
                    try {
                        permissionResultCallback.onRequestPermissionResult(requestCode, permissions, grantResults);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Cleared after one answer, so each request must set the plugin again through
                    // requestPermissions.
                    permissionResultCallback = null;
                }
                break;
        }

    }

    /**
     * Returns the web fragment added in onCreate, found by its tag.
     */
    public WebFragment getWebFragment() {
        FragmentManager fm = getFragmentManager();
        return (WebFragment) fm.findFragmentByTag("web_fragment");
    }

    /*
     * CordovaInterface methods
     */

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.mPlugin = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int i) {
        // The plugin is stored before the activity starts so onActivityResult can route the result
        // back to it.
        this.mPlugin = plugin;
        super.startActivityForResult(intent, i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // mPlugin is not cleared after forwarding, so later results also reach the same plugin.
        if (this.mPlugin != null) {
            this.mPlugin.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Returns null for every message.
     */
    public Object onMessage(String id, Object data) {
        return null;
    }

    public ExecutorService getThreadPool() {
        // Each call builds a new cached thread pool.
        return Executors.newCachedThreadPool();
    }


    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        // Wraps the single permission in an array and goes through the multi-permission path.
        requestPermissions(plugin, requestCode, new String[] { permission });

    }

    /**
     * Android 6.0 Permissions for Cordova Plugins
     */
    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // The plugin is stored even below Android M, where no request is made and so no result
        // arrives to clear it.
        this.permissionResultCallback = plugin;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getActivity().requestPermissions(permissions, requestCode);
        }
    }


    @Override
    public boolean hasPermission(String permission) {
        // Reports every permission as held.
        return true;
    }

    /**
     * On a logout broadcast, resets only the web view's history, with the HISTORY flag converted
     * to its long value by ResetFlags.getLongValue.
     */
    public class LogoutBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mTAG = Common.generateTag(SUFFIX);
            // Reset the web view history on logout.
            Log.d(mTAG, "got logout notification");
            WebFragment webFragment = getWebFragment();
            EnumSet<WebFragment.ResetFlags> flags = EnumSet.of(WebFragment.ResetFlags.HISTORY);
            webFragment.resetWebview(WebFragment.ResetFlags.getLongValue(flags));
        }
    }

    /**
     * Acts only when the connected state differs from the last one recorded. Going offline marks
     * the web view unloaded, stops loading and brings back the no-connection splash; coming online
     * calls initFragmentLayout, which reloads through setupFragments unless an EULA fragment
     * exists.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Starts true, so a first broadcast that reports a connection does nothing.
         */
        private boolean connected = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = NetworkUtil.getConnectivityStatus(context);
            boolean isConnected;
            if (status != NetworkUtil.TYPE_NOT_CONNECTED) {
                isConnected = true;
            } else {
                isConnected = false;
            }
            if (connected != isConnected) {
                connected = isConnected;
                FragmentManager fragmentManager = getFragmentManager();
                SplashFragment fragSplash = (SplashFragment)fragmentManager.findFragmentByTag("splash_fragment");
                WebFragment fragWeb = (WebFragment)fragmentManager.findFragmentByTag("web_fragment");
                if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                    setWebViewLoaded(false);
                    fragWeb.stopLoading();

                    fragSplash.setSplashState(SplashFragment.SplashState.SplashNoConnection);
                    // The splash is set to full opacity before it is shown again.
                    fragSplash.getView().setAlpha(1.0f);
                    FragmentTransaction trans = fragmentManager.beginTransaction();
                    trans.show(fragSplash);
                    trans.commit();

                } else {
                    initFragmentLayout();
                }
            }
        }

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean val) {
            connected = val;
        }
    }

    @Override
    public void initialize(Chooser chooser) {
        // Kept so presentDialog can hand it to each image source dialog.
        mChooser = chooser;
    }

    @Override
    public void presentDialog(List<String> items) {
        // Builds the dialog from the given items and hands it the stored chooser, so the selection
        // returns to that plugin.
        ImageSourceFragment frag = ImageSourceFragment.newInstance(items);
        frag.setChooserPlugin(mChooser);
        frag.show(this.getFragmentManager(), "dialog_fragment");
    }


    /**
     * The top of the window's visible display frame is taken as the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return  rect.top;
    }

    @Override
    public Bitmap postProcess(Bitmap bitmap) {
        int height = getStatusBarHeight();
        // Crops that many rows off the top of the screenshot; a 1080x1920 bitmap with a 63-pixel
        // bar becomes 1080x1857, starting at row 63.
        return Bitmap.createBitmap(bitmap, 0, height, bitmap.getWidth(), bitmap.getHeight()-height);
    }
}
