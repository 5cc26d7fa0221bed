/*
 * Application subclass that, at process start, reads the first "content" element of the config XML
 * resource and stores its first attribute as "baseURL" in the package's shared preferences, where
 * APIService and getConfiguredHostname read it. It also holds an in-memory flag for whether the
 * device must be registered again, reset to true on each process start.
 */
package edu.pitt.mypittmobile;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This acts as a Subclass for the Application class, which is what Android uses to determine which app it is running etc
 */
public class CampusApp extends Application
{
    /**
     * Not persisted, so it starts true in every new process and keeps its value only for the
     * process lifetime.
     */
    boolean mIsRegisterDeviceCallNeeded;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mIsRegisterDeviceCallNeeded = true;

        String baseURL;
        XmlResourceParser parser = getResources().getXml(R.xml.config);
        try
        {
            // Stops at the document end or at the first "content" start tag, whichever comes
            // first.
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    if (parser.getName().equals("content"))
                    {
                        // Takes the attribute by position 0, whatever its name.
                        baseURL = parser.getAttributeValue(0);
                        Log.v("XMLPARSER", baseURL);
                        setConfiguredHostname(baseURL);
                        break;
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Also reached after either parse error, since the catches only log.
        parser.close();
    }

    // Used to control if the device has to be registered again or not
    public boolean isRegisterDeviceCallNeeded()
    {
        return this.mIsRegisterDeviceCallNeeded;
    }

    public void setRegisterDeviceCallNeeded(boolean value)
    {
        this.mIsRegisterDeviceCallNeeded = value;
    }

    public String getConfiguredHostname()
    {
        String prefName = this.getPackageName();
        SharedPreferences prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
        // Returns an empty string, not null, when nothing was stored.
        String configuredHostname = prefs.getString("baseURL", "");

        return configuredHostname;

    }

    public void setConfiguredHostname(String value)
    {
        String prefName = this.getPackageName();
        SharedPreferences prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("baseURL", value);
        prefsEditor.commit();
    }
}
