/*
 * Checks the WebService plugin's calls against a campus server on port 8080: device registration
 * as guest or as a user, logout, switching the server's hostname, push registration failing, and
 * the errors each call reports. Every test starts after the app's own startup registration has
 * reached the server, reads the app's private preferences for the saved emplid and registration
 * id, and stops the server afterwards so the next test can bind the same port.
 */
package edu.pitt.mypittmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private CampusServer server;
    private MainActivity activity;

    @Before
    public void launch() throws IOException {
        server = new CampusServer(8080, new File("stubs/data"));
        activity = Host.launch();
        // Waiting for the startup registration keeps it from arriving during a test and
        // overwriting what that test checks.
        Host.waitFor(() -> server.registrationOf(Host.DEVICE_ID) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SharedPreferences prefs() {
        // The app keeps its settings in preferences named after its package, private to it.
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void startRegistersWithGcmAndTheDeviceAsGuest() {
        assertFalse(new GcmHelper(activity).getSavedRegistrationId().isEmpty());
        assertFalse(((CampusApp) activity.getApplication()).isRegisterDeviceCallNeeded());
        assertEquals("guest", server.registrationOf(Host.DEVICE_ID));
    }

    /** A phone that can't decode the app's hidden values once a test says so. */
    @Implements(Base64.class)
    public static class ShadowUnreadableBase64 {
        /**
         * Static so the test can switch it on before registering; it must be reset afterwards, as
         * the finally block does.
         */
        static boolean unreadable;

        @Implementation
        protected static byte[] decode(String str, int flags) {
            if (unreadable) {
                throw new IllegalArgumentException("bad base-64");
            }
            // When readable, calls the real Base64.decode through the reflector's direct accessor,
            // bypassing this shadow so it doesn't call itself.
            return reflector(Decoder.class).decode(str, flags);
        }

        @ForType(Base64.class)
        interface Decoder {
            @Static
            @Direct
            byte[] decode(String str, int flags);
        }
    }

    @Test
    @Config(shadows = ShadowUnreadableBase64.class)
    public void gcmRegistrationWithoutASenderIdEndsAsFailed() {
        // Removing the saved id makes register run instead of keeping the old id.
        prefs().edit().remove("registration_id").commit();
        final Integer[] result = new Integer[1];
        ShadowUnreadableBase64.unreadable = true;
        try {
            // The handler records arg1 from the message the helper sends when registration ends;
            // returning true marks the message handled.
            new GcmHelper(activity).register(new Handler(Looper.getMainLooper(), m -> {
                result[0] = m.arg1;
                return true;
            }));
            assertTrue(Host.waitFor(() -> result[0] != null));
            // A decode failure must end as failed, reported as -1.
            assertEquals(-1, result[0].intValue());
        } finally {
            ShadowUnreadableBase64.unreadable = false;
        }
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
        // With no emplid stored, the guest call registers and answers the registration.
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerGuest\"]");
        assertTrue(Host.answers(activity).contains("\"registration\":\"guest\""));

        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
        // Reading the answers drains the user registration's reply before the next call.
        Host.answers(activity);
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerGuest\"]");
        // registerGuest is expected to send nothing, so there is no answer to wait for; the pause
        // gives a stray request time to reach the server before the check.
        Thread.sleep(1000);
        assertEquals("user 4242", server.registrationOf(Host.DEVICE_ID));
    }

    @Test
    public void logoutResetsTheHistoryAndRegistersTheDeviceAgainAsGuest() {
        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
        Host.answers(activity);

        Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/logout\"]");
        Host.idle();

        // Logout must clear the web view's history and the stored emplid, then register as guest
        // again, which happens asynchronously, hence waitFor.
        assertTrue(shadowOf((WebView) activity.getWebFragment().getView()).wasClearHistoryCalled());
        assertNull(prefs().getString("emplid", null));
        assertTrue(Host.waitFor(() -> "guest".equals(server.registrationOf(Host.DEVICE_ID))));
    }

    @Test
    public void updateHostnamePointsLoadsAndCallsAtTheNewServer() throws IOException {
        // A second server on 8081 lets the test see which host each request reaches.
        CampusServer other = new CampusServer(8081, new File("stubs/data"));
        try {
            Host.exec(activity, "WebService", "callAPI", "[\"dev/updateHostname\",\"http://localhost:8081/\"]");
            // A success answer is the status letter s followed by the word success.
            assertTrue(Host.answers(activity).contains("ssuccess"));

            // Loading with no URL must use the new hostname.
            activity.getWebFragment().loadUrl();
            Host.idle();
            assertEquals("http://localhost:8081/",
                    shadowOf((WebView) activity.getWebFragment().getView()).getLastLoadedUrl());

            Host.exec(activity, "WebService", "callAPI", "[\"deviceSync/registerUser\",\"4242\"]");
            Host.answers(activity);
            assertEquals("user 4242", other.registrationOf(Host.DEVICE_ID));
            // The original server keeps the guest registration from launch, which shows the user
            // registration went only to the new host.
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
        // A failure answer carries the status letter F, either at the start of the answers or
        // after a space.
        assertTrue(refused, refused.startsWith("F") || refused.contains(" F"));
        assertTrue(refused.contains("missing push_token"));

        // Putting the token back must let the same call succeed, so a refusal is not kept and
        // reused.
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
