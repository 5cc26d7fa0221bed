/*
 * Bound Android service that runs device-sync API calls on a shared cached thread pool and answers
 * Cordova callbacks. Clients bind, get the instance through APIServiceBinder, and call
 * registerUser, registerGuest or logout; starting it with REGISTER_DEVICE_ACTION instead registers
 * a device in the background. Callback-based calls go through makeApiCall, which looks up or
 * creates a cached Future per method key and reuses it until its ttl passes. Login state is the
 * "emplid" entry in the package's shared preferences: registerUser writes it, logout removes it,
 * and its presence picks the user or guest path.
 */
package edu.pitt.mypittmobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import edu.pitt.mypittmobile.api.APICallException;
import edu.pitt.mypittmobile.api.DeviceSync;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an API service to cordova.
 */
public class APIService extends Service{
    public static final String REGISTER_DEVICE_ACTION = "RegisterDeviceAction";
    /**
     * Static, so all instances share one pool; it runs both the wrappers from makeApiCall and the
     * fetchers they submit, and a cached pool adds threads as needed, so a wrapper blocking on its
     * own fetcher does not hold that fetcher back.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    private final IBinder mBinder = new APIServiceBinder();

    /**
     * Keyed by method name; reads and writes go through the synchronized getResponse and
     * removeResponse.
     */
    private HashMap<String, APIResponse> responses = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Handles the register-device action when the service is started with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction() != null && REGISTER_DEVICE_ACTION.equals(intent.getAction())) {
            String device_id = intent.getExtras().getString("device_id");
            String push_token = intent.getExtras().getString("push_token");

            registerDevice(device_id, push_token);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LOG.d("api service", "gone");
    }

    /**
     * Submits callback anew only when key has no entry or its expiry has passed; otherwise callers
     * share the same Future, even one still running. With ttl 0 the entry expires at submission
     * time, so a call in a later millisecond refetches and one in the same millisecond reuses it.
     */
    private synchronized APIResponse getResponse(String key, long ttl, Callable<JSONObject> callback) {
        APIResponse response = responses.get(key);

        if (response == null) {
            response = new APIResponse(ttl);

            response.setPayload(threadPool.submit(callback));
            responses.put(key, response);
        } else {
            Date now = new Date();

            if (response.expires.before(now)) {
                response.setPayload(threadPool.submit(callback));
            }
        }

        return response;
    }

    private synchronized void removeResponse(String key) {
        responses.remove(key);
    }

    /**
     * Runs on a pool thread so the caller never blocks: it gets the shared Future for methodKey,
     * waits on it, and reports the JSON or the failure cause's message to callbackContext.
     */
    private void makeApiCall(final String methodKey, final int ttl, final CallbackContext callbackContext, final Callable<JSONObject> fetcher) {
        threadPool.submit(new Runnable() {

            @Override
            public void run() {
                APIResponse response = getResponse(methodKey, ttl, fetcher);

                try {
                    JSONObject obj = response.payload.get();
                    callbackContext.success(obj);
                } catch (InterruptedException ie) {
                    // Do nothing
                } catch (ExecutionException ee) {
                    Throwable ex = ee.getCause();
                    assert ex instanceof APICallException;

                    // A failed entry is dropped so the next call for this key fetches again
                    // instead of reusing the failure.
                    removeResponse(methodKey);
                    callbackContext.error(ex.getMessage());

                }

            }

        });
    }

    public void registerUser(JSONArray args, final CallbackContext callbackContext) {
        String prefName = getPackageName();
        SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);

        final String baseURL = prefs.getString("baseURL", null);

        try {
        // Stored before the call, so later registerDevice and registerGuest calls take the user
        // path. If args has no index 1, the method answers the error without calling the API.
        prefs.edit().putString("emplid", args.getString(1)).commit();
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
            return;
        }

        // A ttl of 0 keeps the result from being reused beyond the millisecond it was submitted
        // in.
        makeApiCall("registerUser", 0, callbackContext, new Callable<JSONObject>() {

            @Override
            public JSONObject call() throws APICallException {
                DeviceSync sync = DeviceSync.Factory.api("devicesync/registerUser", baseURL + "app/");

                return sync.registerUser(args, callbackContext);
            }

        });
    }

    public void registerGuest(JSONArray args, final CallbackContext callbackContext) {
        String prefName = getPackageName();
        SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);

        final String baseURL = prefs.getString("baseURL", null);
        String emplid = prefs.getString("emplid", null);

        // With an emplid stored, the method makes no API call and sends nothing to
        // callbackContext.
        if (emplid == null) {
            makeApiCall("registerGuest", 0, callbackContext, new Callable<JSONObject>() {

                @Override
                public JSONObject call() throws APICallException {
                    DeviceSync sync = DeviceSync.Factory.api("devicesync/registerGuest", baseURL + "app/");

                    return sync.registerGuest(args, callbackContext);
                }

            });
        }
    }

    /**
     * No callback context exists here, so null is passed and failures are caught and dropped.
     * Guest or user registration is chosen by whether an emplid is stored at the moment of the
     * call.
     */
    private void registerDevice(String device_id, String push_token) {
        String prefName = getPackageName();
        SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
        String emplid = prefs.getString("emplid", null);
        final String baseURL = prefs.getString("baseURL", null);
        Runnable syncOper;

        if (emplid == null) {
            syncOper = new Runnable() {

                @Override
                public void run() {
                    JSONArray args = new JSONArray();
                    try {
                    // Index 0 is filler so device id and token sit at indexes 1 and 2, the same
                    // positions logout reads from its own args.
                    args.put(0, "padding");
                    args.put(1, device_id);
                    args.put(2, push_token);

                    DeviceSync sync = DeviceSync.Factory.api("devicesync/registerGuest", baseURL + "app/");
                    sync.registerGuest(args, null);
                    } catch (JSONException | APICallException e) {
                        //TODO: Raise some kind of error?
                    }
                }

            };
        } else {
            syncOper = new Runnable() {

                @Override
                public void run() {
                    JSONArray args = new JSONArray();
                    try {
                        args.put(0, "padding");
                        // The user layout shifts by one: emplid at 1, then device id at 2 and push
                        // token at 3.
                        args.put(1, emplid);
                        args.put(2, device_id);
                        args.put(3, push_token);

                        DeviceSync sync = DeviceSync.Factory.api("devicesync/registerUser", baseURL + "app/");
                        sync.registerUser(args, null);
                    } catch (JSONException | APICallException e) {
                        //TODO: Raise some kind of error?
                    }
                }

            };
        }

        threadPool.submit(syncOper);
    }

    public void logout(JSONArray args, final CallbackContext callbackContext) {
        String prefFile = getPackageName();
        SharedPreferences prefs = getSharedPreferences(prefFile, MODE_PRIVATE);

        // Removed first, so the registerDevice call below takes the guest path.
        prefs.edit().remove("emplid").commit();

        // If args lacks index 1 or 2, the emplid is still removed but no device registration runs.
        try {
            String device_id = args.getString(1);
            String push_token = args.getString(2);
            registerDevice(device_id, push_token);
        } catch (JSONException e) {
            // Doesn't matter
        }
    }

    /**
     * Returned by onBind; bound clients call getService to reach the public methods directly.
     */
    public class APIServiceBinder extends Binder {
        public APIService getService() {
            return APIService.this;
        }
    }

    /**
     * One cache entry: the Future of the latest fetch and the time after which getResponse
     * replaces it.
     */
    private class APIResponse {
        Date expires;

        private Future<JSONObject> payload;

        long ttl;

        APIResponse(long ttl) {
            this.ttl = ttl;
        }

        void setPayload(Future<JSONObject> payload) {
            this.payload = payload;

            // Expiry counts from when the fetch is submitted, not when it finishes; a ttl of 60000
            // gives one minute from submission.
            long expireMS = System.currentTimeMillis() + ttl;
            this.expires = new Date(expireMS);
        }

    }
}
