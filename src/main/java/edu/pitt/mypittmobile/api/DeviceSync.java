package edu.pitt.mypittmobile.api;

import android.os.Build;
import android.util.Log;

import edu.pitt.utils.Common;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the device ID and push notification ID for syncing with the backend.
 */
public final class DeviceSync extends BaseAPI
{
  private static final String SUFFIX = "DeviceSync";

  /**
   * Creates configured {@link DeviceSync} instances.
   */
  public static class Factory
  {
    /**
     * returns a populated configuration object to be used for the wrapper
     * class
     *
     * @param methodPath
     *          the path to our wrapper
     * @param baseURL
     *          the base url of the backend
     *
     * @return a initialized {@link DeviceSync} object
     */
    public static DeviceSync api(String methodPath, String baseURL)
    {
      DeviceSync api = new DeviceSync();
      api.methodPath = methodPath;
      api.baseURL = baseURL;
      return api;
    }
  }

  /**
   * Registers the current phone with the server without a user id.
   */
  public JSONObject registerGuest(JSONArray args,
      CallbackContext callbackContext) throws APICallException
  {
    try
    {
      Log.d(Common.generateTag(SUFFIX), "Register User");
      // Guest args are index 1 device id and index 2 push token; index 0 is not read. A missing or
      // null entry throws JSONException, which is rethrown as APICallException.
      String device_id = args.getString(1);
      String push_id = args.getString(2);
      Map<String, String> params = setupParams(null, device_id, push_id);
      JSONObject obj = call(params);
      checkStatus(obj);
      return obj;
    } catch (JSONException e)
    {
      Log.d(Common.generateTag(SUFFIX), e.getMessage());
      throw new APICallException(e);
    }
  }

  /**
   * Registers the current phone with the server, allowing it to receive push
   * notifications
   */
  public JSONObject registerUser(JSONArray args,
      CallbackContext callbackContext) throws APICallException
  {
    try
    {
      Log.d(Common.generateTag(SUFFIX), "Register User");
      // User args shift by one: index 1 is emplid, 2 the device id and 3 the push token.
      String emplid = args.getString(1);
      String device_id = args.getString(2);
      String push_id = args.getString(3);
      Map<String, String> params = setupParams(emplid, device_id, push_id);
      JSONObject obj = call(params);
      checkStatus(obj);
      return obj;
    } catch (JSONException e)
    {
      Log.d(Common.generateTag(SUFFIX), e.getMessage());
      throw new APICallException(e);
    }
  }

  private Map<String, String> setupParams(String emplid, String device_id,
      String push_id)
  {
    // Starts from the base parameters; any key put below replaces a same-named base key.
    Map<String, String> params = super.initParams();
    String osType = "android";
    String ver = Build.VERSION.RELEASE;
    // A null emplid leaves the key out entirely, which is how guest registrations differ from user
    // ones.
    if (emplid != null)
    {
      params.put("emplid", emplid);
    }
    params.put("device_id", device_id);
    params.put("os", osType);
    params.put("push_token", push_id);
    params.put("os_version", ver);
    return params;
  }
}
