package edu.pitt.mypittmobile.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Responsible for clearing the list of notifications when 
 * it receives a broadcast.
 *
 */
public class DeleteReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Empties the shared static list, so the next addToList starts from the new notification
    // alone.
    ServerNotification.clearList();
  }
}
