/*
 * Keeps a JSON notification configuration in the app's private files and refreshes it from the
 * backend. get reads and parses the stored file, returning null when it is absent or unreadable.
 * sync builds the download URL from a base URL saved in shared preferences and hands it, the file
 * path and the stored hash to NotificationSync, which runs off the main thread and rewrites the
 * file only when the server's hash header differs.
 */
package edu.pitt.mypittmobile.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import edu.pitt.utils.Common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for managing the notification configuration file.
 *
 */
public class NotificationConfiguration
{
  private static final String SUFFIX = "NotificationConfiguration";
  /**
   * Same name for openFileInput in get and for the absolute path under getFilesDir used by the
   * download, so both point at one file.
   */
  protected static String fileName = "notification-configuration.json";

  /**
   * Get the current notification configuration
   */
  public static JSONObject get(Context context)
  {
    JSONObject configuration = null;

    try
    {
      // Throws FileNotFoundException before the first sync, which lands in the catch below and
      // leaves the result null.
      InputStream inputStream = context.openFileInput(fileName);

      if (inputStream != null)
      {
        InputStreamReader inputStreamReader = new InputStreamReader(
                                                                    inputStream
        );
        BufferedReader bufferedReader = new BufferedReader(
                                                           inputStreamReader
        );
        StringBuilder stringBuilder = new StringBuilder();

        // readLine drops line breaks, so lines are joined without them; the JSON parse still works
        // unless a string value spans lines.
        while (true)
        {
          String receiveString = bufferedReader.readLine();

          if (receiveString == null)
          {
            break;
          }

          stringBuilder.append(receiveString);
        }

        inputStream.close();
        String json = stringBuilder.toString();
        configuration = new JSONObject(json);
      }
    } catch (FileNotFoundException e)
    {
      Log.i(Common.generateTag(SUFFIX), "Configuration does not exist");
    } catch (IOException | JSONException e)
    {
      // A read failure or invalid JSON also yields null, so callers can't tell it from a missing
      // file.
      Log.e(Common.generateTag(SUFFIX), e.getMessage());
    }

    return configuration;
  }

  /**
   * Attempt to sync a notification configuration with the
   * server. The configuration is only downloaded if the hash
   * sent by the server differs from the stored one.
   */
  public static void sync(Context context)
  {
    Log.i(Common.generateTag(SUFFIX), "Syncing Notification Configuration");
    // The preferences file is named after the package; if it holds no "baseURL", the URL starts
    // with "null", URL construction fails in the background and the IOException is only logged.
    String prefName = context.getPackageName();
    String baseURL = context.getSharedPreferences(
      prefName, Context.MODE_PRIVATE
    ).getString("baseURL", null);

    // execute returns at once; the new file is not there yet when sync returns, and a get made
    // right after still sees the old one.
    new NotificationSync().execute(
      baseURL + "app/json/notificationconfiguration",
      context.getFilesDir() + "/" + fileName,
      getHash(context)
    );
  }

  /**
   * Get the hash key from a notification configuration
   * originally received from the server.
   */
  protected static String getHash(Context context)
  {
    // "" stands for no stored hash, so with no file, or no "hash" key, any header value, even a
    // missing one, differs and the download runs.
    String hash = "";
    JSONObject config = get(context);

    if (config != null)
    {
      try
      {
        hash = config.getString("hash");
      } catch (JSONException e)
      {
        Log.i(Common.generateTag(SUFFIX), "Configuration does not exist");
      }
    }

    return hash;
  }

  public static class NotificationSync extends AsyncTask<String, Integer, Void>
  {
    @Override
    protected Void doInBackground(String... fileInfo)
    {
      try
      {
        URL url = new URL(fileInfo[0]);
        File file = new File(fileInfo[1]);
        String currentHash = fileInfo[2];
        Log.i(Common.generateTag(SUFFIX), "Starting download");
        // Asking for a header connects; the body is read only when it is needed.
        URLConnection uconn = url.openConnection();
        String newHash = uconn.getHeaderField("X-Config-Hash");

        // A skip needs the header to equal the "hash" field inside the stored JSON, since that
        // field is the only stored hash; a missing header (null) never equals it.
        if (!currentHash.equals(newHash))
        {
          InputStream is = uconn.getInputStream();
          BufferedInputStream bis = new BufferedInputStream(is);
          FileOutputStream fos = new FileOutputStream(file);

          // Bytes are copied straight over the existing file in 1024-byte chunks; on failure
          // mid-copy it may be left partly written.
          byte[] buffer = new byte[1024];
          int current = 0;
          while ((current = bis.read(buffer)) != -1)
          {
            fos.write(buffer, 0, current);
          }

          fos.close();
          bis.close();
          Log.i(Common.generateTag(SUFFIX), "Finishing download");
        }
      } catch (IOException e)
      {
        Log.e(Common.generateTag(SUFFIX), e.getMessage());
      }

      return null;
    }
  }
}
