/*
 * Background task that fetches the campus calendar over HTTP with the WebView's cookies, parses
 * the body as a JSON array and passes it to CampusCalendar.processCalendarData with the stored
 * context. Every failure is only logged and the task always returns null, so callers learn nothing
 * of success.
 */
package edu.pitt.mypittmobile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import edu.pitt.mypittmobile.calendar.CampusCalendar;
import edu.pitt.utils.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Downloads the campus calendar and hands it to CampusCalendar for processing.
 *
 * Params: URL, User-Agent and Referer to send with the request.
 */
public class CalendarDownload extends AsyncTask<String, Integer, Void> {
    /**
     * Kept from construction and passed to processCalendarData during the background run.
     */
    private Context context;

    public CalendarDownload(Context appContext) {
        context = appContext;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // execute must be given at least three strings in this order: URL, User-Agent,
            // Referer; fewer makes the array access fail.
            URL url = new URL(params[0]);
            String userAgent = params[1];
            String referrer = params[2];
            HttpURLConnection connection;
            InputStream inputStream;
            BufferedReader streamReader;
            String inputLine;
            StringBuilder responseStrBuilder;
            CampusCalendar campusCalendar;
            JSONArray calendarResponse;

            Log.i(Common.generateTag("WebFragment"), "Starting Calendar Download");
            connection = (HttpURLConnection)url.openConnection();

            CookieManager cookieManager = CookieManager.getInstance();

            // Copies the WebView's cookies for this URL so the request carries the same session as
            // the web pages; the other headers imitate a browser request.
            connection.setRequestProperty("Cookie", cookieManager.getCookie(url.toString()));
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            connection.setRequestProperty("Referer", referrer);

            inputStream = connection.getInputStream();
            streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            responseStrBuilder = new StringBuilder();

            // Lines are joined without separators, which JSON parsing tolerates since the newlines
            // carry no data.
            while ((inputLine = streamReader.readLine()) != null)
                responseStrBuilder.append(inputLine);
            streamReader.close();

            // The body must be a top-level JSON array; anything else throws JSONException and
            // skips processing.
            calendarResponse = new JSONArray(responseStrBuilder.toString());

            campusCalendar = new CampusCalendar();

            // A ParseException from processing is logged under its own tag and still lets the
            // finish message be logged.
            try {
                campusCalendar.processCalendarData(calendarResponse, context);
            } catch (ParseException e) {
                Log.e(Common.generateTag("CampusCalendar"), e.getMessage());
            }
            Log.i(Common.generateTag("WebFragment"), "Finishing Calendar Download");

        } catch (IOException ioError) {
            Log.e(Common.generateTag("WebFragment"), ioError.getMessage());
        } catch (JSONException jError) {
            Log.e(Common.generateTag("WebFragment"), jError.getMessage());
        }

        return null;
    }
}
