/*
 * Base for API calls: a subclass sets baseURL and methodPath, starts from initParams, adds its own
 * parameters and passes them to call, and it can check the answer with checkStatus. call posts the
 * parameters as a URL-encoded form body and parses the whole response as one JSON object. Network
 * failures and parse failures both surface as APICallException.
 */
package edu.pitt.mypittmobile.api;

import edu.pitt.utils.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls one method of the campus server's API: the parameters are posted form-encoded to
 * baseURL + methodPath and the JSON answer is returned.
 */
public abstract class BaseAPI
{
  protected String methodPath;
  protected String baseURL;

  /**
   * The parameters every call sends.
   */
  protected Map<String, String> initParams()
  {
    Map<String, String> params = new HashMap<String, String>();
    params.put("api_key", Common.getValue(Common.API_KEY));
    return params;
  }

  protected JSONObject call(Map<String, String> params) throws APICallException
  {
    try
    {
      StringBuilder body = new StringBuilder();
      for (Map.Entry<String, String> param : params.entrySet())
      {
        // A parameter with a null value is left out entirely rather than sent as an empty value.
        if (param.getValue() == null)
        {
          continue;
        }
        // & goes only between pairs, so {a=1, b=x y} gives a=1&b=x+y, in whatever order the map
        // yields its entries.
        if (body.length() > 0)
        {
          body.append('&');
        }
        body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
      }

      // The two strings are joined as they are, so baseURL must end where methodPath begins, with
      // no doubled or missing slash.
      HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + methodPath).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = connection.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();

      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
      StringBuilder response = new StringBuilder();
      String line;
      // readLine drops the line breaks, which leaves JSON unchanged in meaning.
      while ((line = in.readLine()) != null)
      {
        response.append(line);
      }
      in.close();
      return new JSONObject(response.toString());
    } catch (IOException | JSONException e)
    {
      throw new APICallException(e);
    }
  }

  /**
   * Throws with the server's message unless the answer's status is success.
   */
  protected void checkStatus(JSONObject answer) throws APICallException
  {
    // A missing status counts as failure, and a missing message gives "request failed".
    if (!"success".equals(answer.optString("status")))
    {
      throw new APICallException(answer.optString("message", "request failed"));
    }
  }
}
