package edu.pitt.mypittmobile.notifications;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import edu.pitt.utils.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for keeping the list of 
 * active notifications.
 *
 */
public abstract class ServerNotification
{
  private static final String SUFFIX = "ServerNotification";

  /**
   * Shared by all instances: addToList grows it and clearList empties it.
   */
  protected static final List<ServerNotification> notifications = new ArrayList<ServerNotification>();
  protected Bundle bundle;

  protected ServerNotification(Bundle b)
  {
    this.bundle = b;
  }

  /**
   * 
   * @return the text to be used as the content title in the notification popup. Should be a short string.
   */
  public abstract String getContentTitle();

  /**
   * 
   * @return the text to be listed in the notification drawer
   */
  public abstract String getInboxLine();

  /**
   * 
   * @return the text to be listed in the expanded view of a notification.
   */
  public String getBigText()
  {
    // Reads the raw "alert" text, the same value Notification uses as its content text.
    return this.bundle.getString("alert");
  }

  /**
   * 
   * @return the text to be listed when the user long presses on the notification popup.
   */
  public abstract String getContentText();

  /**
   * 
   * @return the url to navigate to when the notification is clicked.
   */
  public abstract String getUrlPath();

  /**
   * Returns a new ServerNotification instance from the data provided in
   * the payload. If no matching notification configuration is found,
   * an IllegalArgumentException is thrown. Returns null if no
   * configuration exists.
   *
   * @param b  Bundle of the push notification data.
   * @param context Application context
   * @return A notification object
   */
  public static ServerNotification newNotification(Bundle b, Context context)
  throws IllegalArgumentException
  {
    JSONObject config = NotificationConfiguration.get(context);

    if (config != null)
    {
      // "t" holds the id and type joined by the literal "||"; both must match one config entry.
      // A missing type matches no entry.
      String[] signature = b.getString("t", "").split("\\|\\|");
      String id = signature[0];
      String type = signature.length > 1 ? signature[1] : "";

      try
      {
        // This local array shadows the static list, which this method never touches.
        JSONArray notifications = config.getJSONArray("notifications");

        for (int i = 0; i < notifications.length(); i++)
        {
          JSONObject notification = notifications.getJSONObject(i);

          if (
            notification.getString("id").equals(id)
            && notification.getString("type").equals(type)
          )
          {
            return new Notification(notification, b);
          }
        }
      } catch (JSONException | NullPointerException e)
      {
        // A malformed config is only logged here, then falls through to the throw below.
        Log.e(Common.generateTag(SUFFIX), e.getMessage());
      }

      // Reached whenever a config exists but gives no match, so null is returned only when no
      // configuration exists.
      throw new IllegalArgumentException(
         String.format("%s is an invalid message type", type)
      );
    }
    else
    {
      Log.e(Common.generateTag(SUFFIX), "Configuration does not exist");
    }

    return null;
  }

  /**
   * Clears the list of active notifications.
   */
  public static void clearList()
  {
    notifications.clear();
  }

  /**
   * Adds a notification to an active list and returns the list
   * of active notifications.
   *
   * @param n Notification to be added to the list
   * @return Current list of active notifications
   */
  public static List<ServerNotification> addToList(ServerNotification n)
  {
    notifications.add(n);
    // Returns a copy, so later adds or clears do not change a list a caller already holds.
    return new ArrayList<ServerNotification>(notifications);
  }
}
