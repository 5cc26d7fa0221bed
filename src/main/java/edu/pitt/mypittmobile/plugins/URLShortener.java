/*
 * Shortens a URL for the web layer. execute starts a background task that posts the first argument
 * as JSON to the URL shortener service, then answers with the returned short id. Each call builds
 * a fresh task that copies the callback current at its creation, so overlapping calls each answer
 * their own caller. mTask holds only the latest task; onReset cancels it, and the task clears the
 * field when it finishes or is cancelled. When the request fails, or the response has no id, the
 * caller still receives a success result carrying the original long URL.
 */
package edu.pitt.mypittmobile.plugins;

import android.os.AsyncTask;
import android.util.Log;

import edu.pitt.utils.Common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLShortener extends CordovaPlugin
{

    private URLShortenerTask mTask;
    private CallbackContext mContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // This must be set before the task is built, because the task's field initializer copies
        // mContext at construction.
        mContext = callbackContext;
        mTask = new URLShortenerTask();
        // Returns at once; the answer is sent later from onPostExecute on the UI thread.
        mTask.execute(args);

        return true;
    }

    @Override
    public void onReset()
    {
        super.onReset();

        // Only the most recent task is referenced, so earlier tasks that are still running are not
        // cancelled here.
        if(mTask != null)
        {
            mTask.cancel(true);
        }
    }

    private class URLShortenerTask extends AsyncTask<JSONArray, Void, JSONObject>
    {
        private String longUrl = "";
        // Each request answers its own caller.
        private final CallbackContext callbackContext = mContext;

        protected JSONObject doInBackground(JSONArray... params)
        {
            JSONObject obj = null;
            // Decrypted on every request by Common.getValue from its stored encrypted form.
            String googleKey = Common.getValue(Common.GOOGLE_KEY);
            String apiUrl = String.format("https://www.googleapis.com/urlshortener/v1/url?fields=id&key=%s", googleKey);

            try
            {
                // Throws JSONException if there is no first element, which lands in the catch
                // below and ends with a null result.
                longUrl = params[0].getString(0);
                obj = new JSONObject();
                obj.put("longUrl", longUrl);
                String json = obj.toString();

                URL url = new URL(apiUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // Zero asks for the default chunk size, so the body streams without a known
                // Content-Length.
                urlConnection.setChunkedStreamingMode (0);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.connect();

                try
                {
                    OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                    out.write(json.getBytes());
                    out.flush();
                    out.close();

                    BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                    int bytesRead = -1;
                    byte[] inBytes = new byte[2048];
                    StringBuilder response = new StringBuilder();

                    // Collects the whole response into one string, reading up to 2048 bytes at a
                    // time.
                    while((bytesRead = bis.read(inBytes)) != -1)
                    {
                        String str = new String(inBytes, 0, bytesRead, "UTF-8");
                        response.append(str);
                    }

                    bis.close();
                    // An empty body leaves obj as the request object, which has no "id", so
                    // onPostExecute falls back to the long URL.
                    if(!response.toString().isEmpty())
                    {
                        obj = new JSONObject(response.toString());
                    }
                }
                finally
                {
                    // Runs even when writing or reading throws, releasing the connection before
                    // the outer catch handles the error.
                    urlConnection.disconnect();
                }
            }
            catch(IOException | JSONException e)
            {
                obj = null;
                Log.e(Common.TAG, e.getMessage());
            }

            return obj;
        }

        @Override
        protected void onCancelled(JSONObject result)
        {
            // onPostExecute is skipped for a cancelled task, so no answer is sent to its caller.
            mTask = null;
        }

        @Override
        protected void onPostExecute(final JSONObject result)
        {
            mTask = null;

            try
            {
                // A null result throws NullPointerException and a response without "id" throws
                // JSONException; both lead to the long-URL fallback.
                callbackContext.success(result.getString("id"));
            }
            catch(JSONException | NullPointerException e)
            {
                callbackContext.success(longUrl);
            }
        }
    }
}
