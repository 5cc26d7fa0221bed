/*
 * Handles each incoming cloud-messaging intent on the IntentService worker thread. It syncs the
 * notification configuration first, then acts on the message type: it logs send errors and
 * server-side deletions, and turns data messages into one status-bar notification.
 * sendNotification builds a ServerNotification from the extras and appends it to the list kept by
 * ServerNotification.addToList. It then posts under the fixed Common.NOTIFICATION_ID, so each new
 * message replaces the shown notification. One pending item uses big-text style and several use
 * inbox style. Tap and dismiss are routed through pending intents to MainActivity and
 * DeleteReceiver.
 */
package edu.pitt.mypittmobile;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import edu.pitt.mypittmobile.notifications.DeleteReceiver;
import edu.pitt.mypittmobile.notifications.NotificationConfiguration;
import edu.pitt.mypittmobile.notifications.ServerNotification;
import edu.pitt.utils.Common;

import java.util.List;
import java.util.Locale;

public class GcmIntentService extends IntentService {
	private static final String SUFFIX = "GcmIntentService";

	public GcmIntentService() {
		// The string passed to IntentService names its worker thread; here it is the configured
		// sender id value.
		super(Common.getValue(Common.SENDER_ID));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Runs before the extras check, so the configuration is synced for every delivered intent,
		// including empty ones.
		NotificationConfiguration.sync(this.getApplicationContext());

		// An empty bundle skips all dispatch. Of the three known types, only MESSAGE reaches
		// sendNotification, and unknown types do nothing.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i(Common.generateTag(SUFFIX), "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i(Common.generateTag(SUFFIX), "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification(extras);
			}
		}
		// Sits after every branch so it runs for each intent, whether it was handled, logged or
		// ignored.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(Bundle extras) {
		ServerNotification n;

		// Extras rejected with IllegalArgumentException are logged and dropped, and a null result
		// is dropped too; in both cases nothing is added to the list or shown.
		try {
			n = ServerNotification.newNotification(extras, getApplicationContext());
		} catch (IllegalArgumentException ex) {
			Log.e(Common.generateTag(SUFFIX), ex.getMessage());
			return;
		}
		if (n == null) {
			return;
		}

		// The returned list includes n, and its size drives the title and style. For example, a
		// third pending message gives the title "3 new notifications" and three inbox lines.
		List<ServerNotification> notifications = ServerNotification.addToList(n);
		int notificationCount = notifications.size();
		String title;

		if (notificationCount > 1) {
			title = String.format(Locale.ENGLISH, "%d new notifications", notificationCount);
		} else {
			title = n.getContentTitle();
		}

		Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
				R.drawable.ic_launcher);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
				.setLargeIcon(largeIcon).setSmallIcon(R.drawable.ic_notification_small_icon)
				.setContentTitle(title);

		// A single item shows its own text and expanded big text. Several items get one inbox line
		// each, with summary text picked by API level, since Jelly Bean and later can show the
		// expanded layout.
		if (notificationCount == 1) {
			builder.setContentText(n.getContentText());
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(n.getBigText());
			builder.setStyle(bigTextStyle);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				builder.setContentText(getResources().getString(R.string.expanded_layout_notification_text));
			} else {
				builder.setContentText(getResources().getString(R.string.legacy_layout_notification_text));
			}
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for (ServerNotification not : notifications) {
				inboxStyle.addLine(not.getInboxLine());
			}
			builder.setStyle(inboxStyle);
		}

		// A lone notification without a URL path gets no content intent and no View action. Only
		// the newest item's URL path decides whether the extras are forwarded to MainActivity.
		Intent intent = null;
		// if there are several notifications or a URL target, open
		// MainActivity via an intent, passing the link along
		if (notificationCount > 1 || n.getUrlPath() != null) {
			intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (n.getUrlPath() != null) {
				intent.putExtra("bundle", extras);
			}
		}

		if (intent != null) {
			// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so
			// MainActivity receives the extras of the newest message.
			PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(pintent)
					.addAction(R.drawable.ic_content_read, "View", pintent);
		}

		// Broadcast to DeleteReceiver when the user dismisses the notification; FLAG_ONE_SHOT lets
		// this pending intent fire only once.
		Intent deleteIntent = new Intent(getApplicationContext(), DeleteReceiver.class);
		PendingIntent delPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
				deleteIntent, PendingIntent.FLAG_ONE_SHOT);
		builder.setDeleteIntent(delPendingIntent);

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(Common.NOTIFICATION_ID, builder.build());
	}
}
