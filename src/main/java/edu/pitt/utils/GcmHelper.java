/*
 * Manages this app's GCM registration id. register runs once per instance on a private
 * single-thread executor. It reuses the id saved in shared preferences if that id was stored under
 * the current app version; otherwise it registers with GCM in up to three attempts, saves the new
 * id with the version, and reports success or failure to a Handler. getRegistrationId waits on
 * that background result, while getSavedRegistrationId reads the preferences directly and needs no
 * register call. The preferences file is named after the package, the same file WebService writes
 * its base URL to.
 */
package edu.pitt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GcmHelper
{
    /**
     * Each helper owns its own one-thread pool, so work from different instances is not
     * serialized.
     */
    private ExecutorService executor;

    private Activity mainActivity;
    private GoogleCloudMessaging gcm;
    /**
     * Non-null once register has run; it blocks a second registration and is the value
     * getRegistrationId waits on.
     */
    private Future<String> registrationId;
    private String senderId;

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public GcmHelper(Activity activity)
    {
        executor = Executors.newFixedThreadPool(1);
        mainActivity = activity;
        // Loaded lazily on the worker thread the first time a registration attempt needs it.
        senderId = null;
    }

    public boolean checkPlayServices()
    {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity.getApplicationContext());
        boolean success = true;

        // Recoverable problems show a dialog and others only log; both cases return false.
        if(resultCode != ConnectionResult.SUCCESS)
        {
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mainActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(Common.TAG, "This device is not supported.");
            }

            success = false;
        }

        return success;
    }

    public void register(final Handler completionHandler)
    {
        // Later calls are ignored, including their completionHandler, which receives no message.
        if(registrationId == null)
        {
            registrationId = executor.submit(new Callable<String>()
            {
                @Override
                public String call() throws Exception
                {
                    String regid = getSavedRegistrationId();
                    // A saved id for the current version skips the network and reports success at
                    // once.
                    if(regid.isEmpty())
                    {
                        if(gcm == null)
                        {
                            gcm = GoogleCloudMessaging.getInstance(mainActivity.getApplicationContext());
                        }

                        int attempt = 0;
                        // Retry delays in seconds, indexed by attempt number. The first failure
                        // waits 3 s, the second waits 7 s, and the third ends the loop, so there
                        // are at most three attempts and index 0 is never used for a sleep.
                        int[] attemptDelayArr = { 0, 3, 7 };
                        Message completion = Message.obtain();

                        while(attempt < attemptDelayArr.length && regid.isEmpty())
                        {
                            try
                            {
                                if(senderId == null)
                                {
                                    senderId = Common.getValue(Common.SENDER_ID);
                                }

                                if(senderId != null)
                                {
                                    regid = gcm.register(senderId);
                                    // Saved right away, so a later instance can reuse it through
                                    // getSavedRegistrationId.
                                    storeRegistrationId(mainActivity.getApplicationContext(), regid);
                                }
                                else
                                {
                                    // No sender id to register with: the registration fails.
                                    break;
                                }
                            }
                            catch(IOException e)
                            {
                                attempt++;
                                if(attempt < attemptDelayArr.length)
                                {
                                    Thread.sleep(attemptDelayArr[attempt] * 1000);
                                }
                            }
                        }

                        //arg1 == 0 means success
                        completion.arg1 = (regid.isEmpty()) ? -1 : 0;

                        // Sent from the worker thread; the thread that handles it is the one the
                        // Handler's looper runs on.
                        completionHandler.sendMessage(completion);
                    }
                    else
                    {
                        Message completion = Message.obtain();
                        completion.arg1 = 0;

                        completionHandler.sendMessage(completion);
                    }

                    return regid;
                }
            });

        }
    }

    public String getRegistrationId()
    {
        String regid;

        try
        {
            // Blocks the caller until the background task ends, so register must have been called
            // first; an interrupt or an exception inside the task yields null.
            regid = registrationId.get();
        }
        catch(InterruptedException | ExecutionException e)
        {
            regid = null;
        }

        return regid;
    }

    public String getSavedRegistrationId()
    {
        String registrationId = "";
        Context context = mainActivity.getApplicationContext();
        final SharedPreferences prefs = getGCMPreferences(context);

        // An absent key reads as the empty string.
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if(registrationId.isEmpty())
        {
            Log.i(Common.TAG, "Registration not found.");
            registrationId = "";
        }
        else
        {
            // A missing version reads as Integer.MIN_VALUE and so does not match the current
            // version; for example, an id saved under version 12 is returned as "" once the app is
            // at version 13.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(mainActivity.getApplicationContext());
            if(registeredVersion != currentVersion)
            {
                Log.i(Common.TAG, "App version changed.");
                registrationId = "";
            }
        }

        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context)
    {
        String pkgName = context.getPackageName();
        // Uses the package name as the file name, so this is the app-wide file of that name and
        // not per-activity preferences.
        return mainActivity.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // Rethrown unchecked; inside register this ends the task, and getRegistrationId then
            // returns null.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);

        Log.d(Common.TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously on the calling thread, which is the worker thread when
        // called from register.
        editor.commit();
    }

}
