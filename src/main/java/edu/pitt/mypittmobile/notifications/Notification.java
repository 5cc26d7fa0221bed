package edu.pitt.mypittmobile.notifications;

import android.os.Bundle;
import android.util.Log;

import edu.pitt.utils.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a server notification from a notification configuration.
 *
 */
public class Notification extends ServerNotification
{
  private static final String SUFFIX = "Notification";
  protected String subject = "";
  protected String text = "";
  protected String url = "";

  protected Notification(
    JSONObject config, Bundle b
  )
  {
    super(b);

    // Subject comes from key "s" and body from "alert"; each is null when its key is absent.
    this.subject = b.getString("s");
    this.text = b.getString("alert");
    this.url = populateUrl(config, b);
  }

  @Override
  public String getUrlPath()
  {
    return this.url;
  }

  @Override
  public String getContentTitle()
  {
    return this.subject;
  }

  @Override
  public String getContentText()
  {
    return this.text;
  }

  @Override
  public String getInboxLine()
  {
    return this.subject;
  }

  /**
   * Populate the url template with the parameters from a push
   * notification.
   */
  protected String populateUrl(
    JSONObject config, Bundle b
  )
  {
    String URL = "";
    // Splits on the literal "||"; the bars are escaped because split takes a regex.
    String[] params = b.getString("p", "").split("\\|\\|");

    try
    {
      URL = config.getString("url");
      JSONArray paramOrder = config.getJSONArray("params");

      // The i-th name in config "params" takes the i-th segment. For example, url "/c/{id}/{term}"
      // with params [id, term] and p "42||7" gives "/c/42/7". Every occurrence of a placeholder is
      // replaced.
      for (int i = 0; i < paramOrder.length(); i++)
      {
        URL = URL.replace(
          "{" + paramOrder.getString(i) + "}", params[i]
        );
      }
    } catch (JSONException | NullPointerException | ArrayIndexOutOfBoundsException e)
    {
      // On a missing key or segment the URL is returned as built so far: either the initial value
      // or the partly filled template.
      Log.e(Common.generateTag(SUFFIX), e.getMessage());
    }

    return URL;
  }
}
