package edu.pitt.mypittmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import campusserver.CampusServer;

import edu.pitt.utils.GcmHelper;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private CampusServer server;
    private MainActivity activity;

    @Before
    public void launch() throws IOException {
        server = new CampusServer(8080, new File("stubs/data"));
        activity = Host.launch();
        Host.waitFor(() -> server.registrationOf(Host.DEVICE_ID) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void startRegistersWithGcmAndTheDeviceAsGuest() {
        assertFalse(new GcmHelper(activity).getSavedRegistrationId().isEmpty());
        assertFalse(((CampusApp) activity.getApplication()).isRegisterDeviceCallNeeded());
        assertEquals("guest", server.registrationOf(Host.DEVICE_ID));
    }

    @Test
    public void registerUserStoresTheEmplidAndRegistersTheUser() {
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");

        assertTrue(Host.answers(activity).contains("\"registration\":\"user 4242\""));
        assertEquals("user 4242", server.registrationOf(Host.DEVICE_ID));
        assertEquals("4242", prefs().getString("emplid", null));
    }

    @Test
    public void registerGuestSendsNothingWhileAnEmplidIsStored() throws InterruptedException {
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerGuest\"]");
        assertTrue(Host.answers(activity).contains("\"registration\":\"guest\""));

        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
        Host.answers(activity);
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerGuest\"]");
        Thread.sleep(1000);
        assertEquals("user 4242", server.registrationOf(Host.DEVICE_ID));
    }

    @Test
    public void logoutResetsTheHistoryAndRegistersTheDeviceAgainAsGuest() {
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
        Host.answers(activity);

        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/logout\"]");
        Host.idle();

        assertTrue(shadowOf((WebView) activity.getWebFragment().getView()).wasClearHistoryCalled());
        assertNull(prefs().getString("emplid", null));
        assertTrue(Host.waitFor(() -> "guest".equals(server.registrationOf(Host.DEVICE_ID))));
    }

    @Test
    public void updateHostnamePointsLoadsAndCallsAtTheNewServer() throws IOException {
        CampusServer other = new CampusServer(8081, new File("stubs/data"));
        try {
            Host.exec(activity, "WebService", "callAPI", "[\"dev/updateHostname\",\"http://localhost:8081/\"]");
            assertTrue(Host.answers(activity).contains("ssuccess"));

            activity.getWebFragment().loadUrl();
            Host.idle();
            assertEquals("http://localhost:8081/",
                    shadowOf((WebView) activity.getWebFragment().getView()).getLastLoadedUrl());

            Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
            Host.answers(activity);
            assertEquals("user 4242", other.registrationOf(Host.DEVICE_ID));
            assertEquals("guest", server.registrationOf(Host.DEVICE_ID));
        } finally {
            other.stop();
        }
    }

    @Test
    public void errorsReachTheErrorCallback() {
        Host.exec(activity, "WebService", "callAPI", "[]");
        assertTrue(Host.answers(activity).contains("first parameter must be service/method"));

        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/unknown\"]");
        assertTrue(Host.answers(activity).contains("deviceSync/unknown not valid"));

        // The server refuses a registration without a push token; the next call is sent afresh.
        String token = new GcmHelper(activity).getSavedRegistrationId();
        prefs().edit().remove("registration_id").commit();
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
        String refused = Host.answers(activity);
        assertTrue(refused, refused.startsWith("F") || refused.contains(" F"));
        assertTrue(refused.contains("missing push_token"));

        prefs().edit().putString("registration_id", token).commit();
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
        assertTrue(Host.answers(activity).contains("\"registration\":\"user 4242\""));

        // Android tells the plugin when the service goes away.
        for (android.content.ServiceConnection conn : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
            conn.onServiceDisconnected(new ComponentName(activity, APIService.class));
        }
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerGuest\"]");
        assertTrue(Host.answers(activity).contains(" n123"));
    }
}
