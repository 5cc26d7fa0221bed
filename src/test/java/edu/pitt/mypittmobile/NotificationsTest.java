/*
 * End-to-end tests of push notifications against a local stub campus server on port 8080 that
 * serves stubs/data. Before each test the shared notification list is cleared, the server is
 * started, and the app is launched and waited on until its notification configuration is stored;
 * the server is stopped after each test. A push is a GCM RECEIVE broadcast: t holds a number and a
 * type name joined by ||, s the subject, alert the full text, and p the parameters joined by ||.
 * deliver sends a push and returns the notification once it changes.
 */
package edu.pitt.mypittmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import campusserver.CampusServer;

import edu.pitt.mypittmobile.notifications.NotificationConfiguration;
import edu.pitt.mypittmobile.notifications.ServerNotification;
import edu.pitt.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private CampusServer server;
    private MainActivity activity;

    @Before
    public void launch() throws IOException {
        // The list is static, so without this, pushes from an earlier test would carry over and
        // change the counts.
        ServerNotification.clearList();
        server = new CampusServer(8080, new File("stubs/data"));
        activity = Host.launch();
        // The tests push only after the configuration that launching fetches has been stored.
        assertTrue(Host.waitFor(() -> NotificationConfiguration.get(activity) != null));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Intent push(String type, String subject, String params) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("t", type)
                .putExtra("s", subject).putExtra("alert", subject + " in full").putExtra("p", params);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification deliver(Intent push) {
        // The check is by identity: each post gives a new Notification object, so waiting stops at
        // the first change, or after 25 s when none comes.
        Notification before = notifications().getNotification(Common.NOTIFICATION_ID);
        Host.broadcast(push);
        Host.waitFor(() -> notifications().getNotification(Common.NOTIFICATION_ID) != before);
        return notifications().getNotification(Common.NOTIFICATION_ID);
    }

    private void writeConfiguration(String json) throws Exception {
        try (FileOutputStream out = activity.openFileOutput("notification-configuration.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private static void awaitSync() throws Exception {
        // Waits up to 10 s for an empty AsyncTask. On the default serial executor it runs only
        // after the tasks queued before it, such as a sync started just before.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void syncStoresTheConfigurationOnlyWhenItsHashChanged() throws Exception {
        String hash = NotificationConfiguration.get(activity).getString("hash");

        // With the server's own hash, the stored file is kept, so the empty list survives the
        // sync.
        writeConfiguration("{\"hash\":\"" + hash + "\",\"notifications\":[]}");
        NotificationConfiguration.sync(activity);
        awaitSync();
        assertEquals(0, NotificationConfiguration.get(activity).getJSONArray("notifications").length());

        // A different hash makes the sync store the server's configuration, which has two
        // notifications.
        writeConfiguration("{\"hash\":\"older\",\"notifications\":[]}");
        NotificationConfiguration.sync(activity);
        awaitSync();
        JSONObject synced = NotificationConfiguration.get(activity);
        assertEquals(hash, synced.getString("hash"));
        assertEquals(2, synced.getJSONArray("notifications").length());
    }

    @Test
    public void aPushPostsTheNotificationAndTappingItOpensItsPage() {
        // A single push is shown alone: the subject becomes the title, and the full text becomes
        // both the text and the big text.
        Notification n = deliver(push("1||announcement", "Classes cancelled", "7"));

        assertEquals("Classes cancelled", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Classes cancelled in full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Classes cancelled in full", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("View", n.actions[0].title);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("7", tap.getBundleExtra("bundle").getString("p"));

        // Handing the tap to the running activity clears the notification and loads a page URL
        // built from the push's type and parameters, where 7 gives /app/announcements/7/.
        Host.controller.newIntent(tap);
        Host.idle();
        assertNull(notifications().getNotification(Common.NOTIFICATION_ID));
        assertEquals("http://localhost:8080/app/announcements/7/",
                shadowOf((WebView) activity.getWebFragment().getView()).getLastLoadedUrl());

        // The list was cleared, so the next push is counted alone.
        n = deliver(push("2||grade", "Grade posted", "2271||CS0401"));
        assertEquals("Grade posted", n.extras.getString(Notification.EXTRA_TITLE));
        Host.controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        Host.idle();
        assertEquals("http://localhost:8080/app/grades/2271/CS0401/",
                shadowOf((WebView) activity.getWebFragment().getView()).getLastLoadedUrl());

        // Fewer parameters than the configuration names, or none, still post.
        n = deliver(push("2||grade", "Grade changed", "2271"));
        assertEquals("Grade changed", n.extras.getString(Notification.EXTRA_TITLE));
        n = deliver(push("1||announcement", "Office hours", null));
        // No tap came between the last two pushes, so both are pending and the title gives their
        // count.
        assertEquals("2 new notifications", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aSecondPushListsBothUntilTheNotificationIsDismissed() throws Exception {
        deliver(push("1||announcement", "Classes cancelled", "7"));
        Notification n = deliver(push("2||grade", "Grade posted", "2271||CS0401"));

        // With two pending, the title becomes a count and each subject becomes a line, oldest
        // first.
        assertEquals("2 new notifications", n.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new String[] { "Classes cancelled", "Grade posted" },
                new String[] { lines[0].toString(), lines[1].toString() });

        // Sending the delete intent, as Android does when the user dismisses the notification,
        // clears the list, so the next push shows alone.
        n.deleteIntent.send();
        Host.idle();
        n = deliver(push("1||announcement", "Library closed", "8"));
        assertEquals("Library closed", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void unknownAndOtherMessageTypesPostNothing() throws Exception {
        // A push without a type is refused too, where a crash on the service's thread ends the app.
        final Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Each of these posts nothing: an unknown type, a number with no type name, no t at all,
        // and the send_error and deleted_messages message types.
        Host.broadcast(push("9||unknown", "Nothing", "1"));
        Host.broadcast(push("1", "No type", "1"));
        Host.broadcast(push(null, "No signature", "1"));
        Host.broadcast(push("1||announcement", "Send error", "1").putExtra("message_type", "send_error"));
        Host.broadcast(push("1||announcement", "Deleted", "1").putExtra("message_type", "deleted_messages"));
        // With the stored configuration deleted and the server down, a push cannot be matched to a
        // type, so it must post nothing as well.
        activity.deleteFile("notification-configuration.json");
        server.stop();
        Host.broadcast(push("1||announcement", "No configuration", "1"));
        // The sleep gives the service's thread time to fail, if it would, before the handler is
        // removed.
        Thread.sleep(1000);
        Host.idle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);

        assertEquals(0, notifications().size());
        // Restarting the server and syncing again restores the configuration, so pushes post once
        // more.
        server = new CampusServer(8080, new File("stubs/data"));
        NotificationConfiguration.sync(activity);
        awaitSync();
        assertEquals("Library closed",
                deliver(push("1||announcement", "Library closed", "8")).extras.getString(Notification.EXTRA_TITLE));
    }
}
