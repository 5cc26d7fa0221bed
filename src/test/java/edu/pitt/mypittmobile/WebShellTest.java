/*
 * Checks the web shell around the campus app against a server on port 8080: how the splash and the
 * loading overlay follow page loads, errors and connectivity, where links go, which files come
 * from bundled assets, calendar event downloads, the back button, and location and storage
 * permissions with their rationale dialogs. Each test calls launch itself, after optionally
 * setting connectivity, to get the activity, its web view and HybridWebViewClient; it then calls
 * client callbacks directly and reads started intents, dialogs and permission requests from
 * Robolectric's shadows. The server is stopped and the default time zone reset after each test.
 */
package edu.pitt.mypittmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import campusserver.CampusServer;

import edu.pitt.utils.PermissionsHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private static final String BASE = "http://localhost:8080/";

    /**
     * The application under test; its shadow records started activities and granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CampusServer server;
    private MainActivity activity;
    private WebView web;
    private HybridWebViewClient client;

    @Before
    public void startServer() throws IOException {
        server = new CampusServer(8080, new File("stubs/data"));
    }

    @After
    public void stopServer() {
        server.stop();
        // Passing null makes the JVM work the default zone out again, undoing the zone the
        // calendar test sets.
        TimeZone.setDefault(null);
    }

    private void launch() {
        activity = Host.launchWithEulaAccepted();
        web = (WebView) activity.getWebFragment().getView();
        client = activity.getWebFragment().getHybridWebViewClient();
        // Drains every activity started during launch, so later reads see only what the test
        // itself starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the tests start counts
        }
    }

    private SplashFragment splash() {
        return (SplashFragment) activity.getFragmentManager().findFragmentByTag("splash_fragment");
    }

    private String splashMessage() {
        return ((TextView) splash().getView().findViewById(R.id.splash_message)).getText().toString();
    }

    private void connect(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network or no active network at all; the app reads this when it checks
        // connectivity.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Grants the permission before delivering the result, so a check made from the result callback
     * passes, then idles the looper so posted work runs.
     */
    private void grant(int requestCode, String permission) {
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[] { permission },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Host.idle();
    }

    /**
     * Only the first permission of the request is compared.
     */
    private static void assertRequested(ShadowActivity.PermissionsRequest request, int code, String permission) {
        assertEquals(code, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
    }

    @Test
    public void aFinishedLoadShowsTheWebViewAndPageLoadsShowTheOverlay() throws Exception {
        launch();
        // Portrait is held while the splash shows and released once the first load finishes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        client.onPageStarted(web, BASE, null);
        Host.finishLoad(web, BASE);

        assertTrue(splash().isHidden());
        assertTrue(activity.getWebFragment().isVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Discards one started intent left over from the first load so the overlay read next comes
        // from the news page.
        shadowOf(app).getNextStartedActivity();
        // The touch marks the next page start as one the user caused, for which the overlay is
        // started.
        Host.touch(web);
        client.onPageStarted(web, BASE + "news", null);
        Intent overlay = Host.nextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), overlay.getComponent().getClassName());
        assertFalse(overlay.hasExtra(OverlayActivity.EXTRA_HIDE_PROGRESS));
        ActivityController<OverlayActivity> shown = Robolectric.buildActivity(OverlayActivity.class, overlay).setup();
        // One second lets the overlay's fade-in animations end at their final alphas, 1 for the
        // rounded rectangle and 0.3 for the backdrop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, shown.get().findViewById(R.id.rounded_rect).getAlpha(), 0);
        assertEquals(0.3f, shown.get().findViewById(R.id.backdrop).getAlpha(), 0.001);

        // Finishing the page starts the overlay again with the hide extra instead of closing it
        // directly.
        Host.finishLoad(web, BASE + "news");
        Intent hide = Host.nextStartedActivity();
        assertTrue(hide.hasExtra(OverlayActivity.EXTRA_HIDE_PROGRESS));
        // Android's delivery of a start under the manifest's launch mode, with the overlay on top.
        if (app.getPackageManager().getActivityInfo(hide.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            shown.newIntent(hide);
        } else {
            Robolectric.buildActivity(OverlayActivity.class, hide).setup();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown.get().isFinishing());
    }

    /** Records the web view's stopLoading, which Robolectric's shadow doesn't. */
    @Implements(WebView.class)
    public static class ShadowStoppedWebView extends ShadowWebView {
        /**
         * Set by stopLoading and never cleared, so the test can see the slow load was stopped.
         */
        boolean stopped;

        @Implementation
        protected void stopLoading() {
            stopped = true;
        }
    }

    @Test
    @Config(shadows = ShadowStoppedWebView.class)
    public void slowAndFailedLoadsShowTheirStateAndRetryLoadsAgain() {
        launch();
        client.onPageStarted(web, BASE, null);
        String delay = activity.getString(R.string.splash_significant_delay);
        // The delay message shows up after a timeout, so the test polls instead of idling once.
        assertTrue(Host.waitFor(() -> splashMessage().equals(delay)));
        assertTrue(((ShadowStoppedWebView) Shadow.extract(web)).stopped);
        View retry = splash().getView().findViewById(R.id.splash_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        Host.idle();
        assertEquals(View.VISIBLE, splash().getView().findViewById(R.id.splash_progress).getVisibility());
        // The retry cleared the stopped mark, so the next error is reported.
        client.onReceivedError(web, -2, "host lookup failed", BASE);
        assertEquals(activity.getString(R.string.splash_init_error), splashMessage());

        // In the waiting state an error must clear the message rather than show one.
        splash().setSplashState(SplashFragment.SplashState.SplashWaiting);
        client.onReceivedError(web, -2, "host lookup failed again", BASE);
        assertEquals("", splashMessage());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An SSL error shows the same init error as a failed load.
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, BASE));
        assertEquals(activity.getString(R.string.splash_init_error), splashMessage());
    }

    @Test
    public void connectionChangesShowTheSplashOrLoadAgain() {
        // Disconnected before launch, so the app shows no-connection and loads no URL.
        connect(false);
        launch();
        assertEquals(activity.getString(R.string.splash_no_connection), splashMessage());
        assertNull(shadowOf(web).getLastLoadedUrl());

        connect(true);
        // The connectivity broadcast with a network restored must load the base URL; losing the
        // network later brings the splash back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        Host.finishLoad(web, BASE);
        assertTrue(splash().isHidden());

        connect(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(splash().isVisible());
        assertEquals(activity.getString(R.string.splash_no_connection), splashMessage());
    }

    @Test
    public void linksGoToTheAppsThatHandleThem() {
        launch();
        Host.finishLoad(web, BASE);

        // The app's own scheme opens the EULA from the web page in read-only form, without its
        // accept bar, and back removes it.
        assertTrue(client.shouldOverrideUrlLoading(web, "hpm://show/eula"));
        Host.idle();
        Host.finishLoad((WebView) activity.findViewById(R.id.eula_web_view), "about:blank");
        assertTrue(activity.getFragmentManager().findFragmentByTag("eula_fragment").isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.eula_bottom_bar).getVisibility());
        activity.onBackPressed();
        Host.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("eula_fragment"));
        assertTrue(activity.getWebFragment().isVisible());

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:4125551234"));
        assertEquals("tel:4125551234", Host.nextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
        assertEquals(Intent.ACTION_VIEW, Host.nextStartedActivity().getAction());

        // The package in the intent URI is not installed, so the link goes to its market page.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://details?id=com.example.scanner", Host.nextStartedActivity().getDataString());
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        // Registering a launcher activity makes the maps package installed and launchable, so the
        // intent URI and the store link below both start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://map/#Intent;package=com.example.maps;end"));
        assertEquals(maps, Host.nextStartedActivity().getComponent());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.maps"));
        assertEquals(maps, Host.nextStartedActivity().getComponent());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://play.google.com/store/apps/details?id=com.example.scanner"));
        assertEquals("market://details?id=com.example.scanner", Host.nextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/page"));
        assertEquals("https://www.example.com/page", Host.nextStartedActivity().getDataString());
        // Pages on the app's server and on the two other listed https hosts stay in the web view;
        // none of them starts anything.
        assertFalse(client.shouldOverrideUrlLoading(web, BASE + "app/news"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://passport.pitt.edu/login"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://secure.quikpayasp.com/pay"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bundledFilesAreAnsweredFromAssets() throws IOException {
        launch();
        // Cordova's script is served from bundled assets with a JavaScript type; app_plugins.js
        // and app pages return null and go to the network.
        WebResourceResponse js = client.shouldInterceptRequest(web, BASE + "scripts/cordova.js");
        assertEquals("application/javascript", js.getMimeType());
        assertTrue(new String(js.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Platform: android"));

        WebResourceResponse plugins = client.shouldInterceptRequest(web, BASE + "scripts/app_plugins.js");
        assertNull(plugins);
        plugins = client.shouldInterceptRequest(web, BASE + "scripts/cordova_plugins.js");
        assertTrue(new String(plugins.getData().readAllBytes(), StandardCharsets.UTF_8).contains("cordova/plugin_list"));

        assertNull(client.shouldInterceptRequest(web, BASE + "app/main.js"));
    }

    @Test
    public void calendarLinksInsertTheirEvent() throws Exception {
        launch();
        // The download link is handled by the app, which reads the event and starts a calendar
        // insert with its fields as extras.
        assertTrue(client.shouldOverrideUrlLoading(web, BASE + "app/calendar/downloadics/welcome"));
        Intent insert = Host.nextStartedActivity();
        // The event times are checked as Eastern wall-clock times.
        SimpleDateFormat eastern = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        eastern.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Welcome Week Picnic", insert.getStringExtra(Events.TITLE));
        assertEquals(eastern.parse("2026-08-24 11:30").getTime(), insert.getLongExtra("beginTime", 0));
        assertEquals(eastern.parse("2026-08-24 14:00").getTime(), insert.getLongExtra("endTime", 0));
        assertFalse(insert.getBooleanExtra(Events.ALL_DAY, true));
        assertEquals("Food, games and music on the lawn.", insert.getStringExtra(Events.DESCRIPTION));
        assertEquals("Cathedral Lawn", insert.getStringExtra(Events.EVENT_LOCATION));

        assertTrue(client.shouldOverrideUrlLoading(web, BASE + "app/calendar/downloadics/holiday"));
        insert = Host.nextStartedActivity();
        assertTrue(insert.getBooleanExtra(Events.ALL_DAY, false));
        // The all-day event is parsed in the default zone, so its begin is midnight of that day on
        // the device.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-11-25").getTime(), insert.getLongExtra("beginTime", 0));

        // jCal marks a UTC time with a trailing Z and no tzid; the device's own zone is another.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(client.shouldOverrideUrlLoading(web, BASE + "app/calendar/downloadics/lecture"));
        insert = Host.nextStartedActivity();
        assertEquals(utc.parse("2026-09-01 13:00").getTime(), insert.getLongExtra("beginTime", 0));
        assertEquals(utc.parse("2026-09-01 14:30").getTime(), insert.getLongExtra("endTime", 0));

        // A calendar permission granted with no download waiting starts nothing.
        grant(PermissionsHelper.CALENDAR_RELATED_REQUEST_CODE, Manifest.permission.WRITE_CALENDAR);

        // The server answers a JSON object here, not an event array.
        assertTrue(client.shouldOverrideUrlLoading(web, BASE + "app/json/notificationconfiguration?downloadics"));
        // The fetch runs in the background, so the pause and idle let it finish before checking
        // that nothing was started.
        Thread.sleep(1000);
        Host.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInHistoryOrAsksToExit() {
        launch();
        Host.finishLoad(web, BASE);
        // With history the back press goes back once; without it, an exit dialog appears where No
        // keeps the activity and Yes finishes it.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapPagesAskForLocationWithTheRationaleWhenAndroidHintsIt() {
        launch();
        // The user-agent marker switches on the rationale handling for the map page.
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " Rationale");
        client.onPageStarted(web, BASE + "mapBuilding", null);
        Host.finishLoad(web, BASE + "mapBuilding");
        // Before Android hints a rationale the request goes out straight away, with no dialog.
        assertRequested(shadowOf(activity).getLastRequestedPermission(), PermissionsHelper.LOCATION_REQUEST_CODE, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        Host.finishLoad(web, BASE + "mapBuilding");
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rationale_android_permission_title), shadowOf(rationale).getTitle().toString());
        assertEquals(activity.getString(R.string.rationale_android_permission_access_coarse_location),
                shadowOf(rationale).getMessage().toString());
        // While the rationale dialog shows, no new request is sent; the same request object is
        // still the last one.
        assertTrue(first == shadowOf(activity).getLastRequestedPermission());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertRequested(shadowOf(activity).getLastRequestedPermission(), PermissionsHelper.LOCATION_REQUEST_CODE, Manifest.permission.ACCESS_COARSE_LOCATION);

        // The page is loaded again and finished before the grant, so the grant finds the map page
        // loaded.
        activity.getWebFragment().loadUrl(BASE + "mapBuilding");
        Host.idle();
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        grant(PermissionsHelper.LOCATION_REQUEST_CODE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The reload finished the page again, which hides the overlay.
        assertTrue(Host.nextStartedActivity().hasExtra(OverlayActivity.EXTRA_HIDE_PROGRESS));
        assertEquals(BASE + "mapBuilding", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void downloadsWaitForStoragePermissionAndOpenWhenFinished() {
        launch();
        // A download first asks for storage permission; nothing is enqueued until it is granted.
        shadowOf(web).getDownloadListener().onDownloadStart(BASE + "files/syllabus.pdf", "agent",
                "attachment; filename=syllabus.pdf", "application/pdf", 1234);
        assertRequested(shadowOf(activity).getLastRequestedPermission(), PermissionsHelper.WRITE_EXTERNAL_STORAGE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        grant(PermissionsHelper.WRITE_EXTERNAL_STORAGE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting sends exactly one request to the download manager, whose id is read back
        // through a query.
        assertEquals(1, shadowOf(dm).getRequestCount());
        Cursor downloads = dm.query(new DownloadManager.Query());
        downloads.moveToFirst();
        long id = downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(BASE + "files/syllabus.pdf", shadowOf(request).getUri().toString());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completed, successful download is opened with a view intent for the file Android
        // saved.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent open = Host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(dm.getUriForDownloadedFile(id), open.getData());
    }
}
