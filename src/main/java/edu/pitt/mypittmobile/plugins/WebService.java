/*
 * Bridges the web layer's "callAPI" requests to the bound APIService. initialize binds the service
 * through the application context, and the connection callbacks set or clear apiservice, so
 * execute answers with error code 123 until binding has completed. The first argument names an
 * endpoint path, which execute matches case-insensitively against four constants before handing
 * the request to a helper. The registration and logout helpers add the device's Android ID and the
 * saved GCM registration id before delegating to the service. updateHostname writes a new base URL
 * into the package-named shared preferences; both it and logout first send a local LOGOUT_ACTION
 * broadcast.
 */
package edu.pitt.mypittmobile.plugins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import edu.pitt.mypittmobile.APIService;
import edu.pitt.utils.Common;
import edu.pitt.utils.GcmHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class WebService extends CordovaPlugin
{
    private static final String SUFFIX = "WebService";
    private static final String REGISTER_USER = "deviceSync/registerUser";
    private static final String REGISTER_GUEST = "deviceSync/registerGuest";
    private static final String LOGOUT = "deviceSync/logout";
    private static final String UPDATE_HOST = "dev/updateHostname";

    /**
     * Sent as a number so the caller can tell "not bound yet" apart from the string errors used
     * elsewhere.
     */
    private static final int ERR_SERVICE_NOT_READY = 123;
    private APIService apiservice;
    /**
     * Called on the main thread after bindService; apiservice stays null between initialize and
     * onServiceConnected, and again after a disconnect.
     */
    private ServiceConnection conn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            APIService.APIServiceBinder binder = (APIService.APIServiceBinder) service;
            apiservice = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            apiservice = null;
        }
    };


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        doBindService();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Uses the same application context as doBindService, so the unbind matches the binding.
        cordova.getActivity().getApplicationContext().unbindService(conn);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean isHandled = true;

        // While the service is unbound, every action, including unknown ones, gets this error and
        // is reported as handled.
        if(apiservice == null)
        {
            callbackContext.error(ERR_SERVICE_NOT_READY);
        }
        else
        {
            // Any other action returns false, which Cordova reports back to JavaScript as an
            // invalid action.
            if(action.equalsIgnoreCase("callAPI"))
            {
                // Rejecting an empty array here keeps args.getString(0) below from failing on a
                // missing index.
                if(args.length() < 1)
                {
                    callbackContext.error("first parameter must be service/method");
                }
                else
                {
                    try
                    {
                        // Example: "DeviceSync/Logout" reaches logout, because every comparison
                        // ignores case.
                        String apiCall = args.getString(0);
                        if(REGISTER_USER.equalsIgnoreCase(apiCall))
                        {
                            registerUser(args, callbackContext);
                        }
                        else if(REGISTER_GUEST.equalsIgnoreCase(apiCall))
                        {
                            registerGuest(args, callbackContext);
                        }
                        else if(LOGOUT.equalsIgnoreCase(apiCall))
                        {
                            logout(args, callbackContext);
                        }
                        else if(UPDATE_HOST.equalsIgnoreCase(apiCall))
                        {
                            updateHostname(args, callbackContext);
                        }
                        else
                        {
                            callbackContext.error(apiCall + " not valid");
                        }
                    }
                    catch(JSONException e)
                    {
                        // Only args.getString(0) can throw here; the helpers handle their own JSON
                        // errors.
                        callbackContext.error(e.getLocalizedMessage());
                    }
                }
            }
            else
            {
                isHandled = false;
            }
        }
        return isHandled;
    }

    private void doBindService()
    {
        // The binding uses the application context, so it is not tied to the activity instance.
        Context context = cordova.getActivity().getApplicationContext();

        Intent intent = new Intent(context, APIService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives
        // asynchronously through conn.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private void registerUser(JSONArray args, CallbackContext callbackContext)
    {
        // When GCM is disabled or no saved id is returned, this helper sends no reply on the
        // callback.
        if(Common.isGcmEnabled())
        {
            String device_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

            //Check for GCM
            GcmHelper helper = new GcmHelper(cordova.getActivity());
            String push_id = helper.getSavedRegistrationId();
            if(push_id != null)
            {
                // Appends to the caller's array in place, so the service receives the original
                // arguments followed by the device id and then the push id.
                args.put(device_id);
                args.put(push_id);

                apiservice.registerUser(args, callbackContext);
            }
        }
    }

    private void registerGuest(JSONArray args, CallbackContext callbackContext)
    {
        // Mirrors registerUser but delegates to registerGuest, with the same appended arguments
        // and the same silent return when GCM is off or no id is found.
        if(Common.isGcmEnabled())
        {
            String device_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

            //Check for GCM
            GcmHelper helper = new GcmHelper(cordova.getActivity());
            String push_id = helper.getSavedRegistrationId();
            if(push_id != null)
            {
                args.put(device_id);
                args.put(push_id);
                apiservice.registerGuest(args, callbackContext);
            }
        }
    }

    private void logout(JSONArray args, CallbackContext callbackContext)
    {
        if(Common.isGcmEnabled())
        {
            Log.d(Common.generateTag(SUFFIX), "got logout request");

            // The logout broadcast goes out before the server call and whether or not a
            // registration id exists.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(cordova.getActivity().getApplicationContext());
            Intent logout = new Intent(Common.LOGOUT_ACTION);
            manager.sendBroadcast(logout);

            String device_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

            //Check for GCM
            GcmHelper helper = new GcmHelper(cordova.getActivity());
            String push_id = helper.getSavedRegistrationId();
            if(!push_id.isEmpty())
            {
                // Only the endpoint path is kept from the caller's arguments, so the service
                // receives exactly [endpoint, deviceId, pushId].
                JSONArray newArgs = new JSONArray();
                try
                {
                    newArgs.put(args.get(0));
                    newArgs.put(device_id);
                    newArgs.put(push_id);

                    apiservice.logout(newArgs, callbackContext);
                }
                catch(JSONException e) { }
            }
        }
    }

    //For dev use
    private void updateHostname(JSONArray args, CallbackContext callbackContext)
    {
        // Unlike the other helpers, this one is not gated on GCM; it broadcasts a logout before
        // storing the new host.
        Context context = cordova.getActivity().getApplicationContext();

        try
        {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(cordova.getActivity().getApplicationContext());
            Intent logout = new Intent(Common.LOGOUT_ACTION);
            manager.sendBroadcast(logout);

            // This is the same preferences file name that GcmHelper uses, so the base URL and the
            // registration data share one file.
            String prefName = cordova.getActivity().getPackageName();
            SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Index 1 holds the new URL, since index 0 is the endpoint path; a missing index
            // throws and is reported by the catch.
            String url = args.getString(1);
            editor.putString("baseURL", url);
            // commit writes synchronously, so the value is stored before success is reported.
            editor.commit();

            callbackContext.success("success");
        }
        catch(JSONException e)
        {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

}
