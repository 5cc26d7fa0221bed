/*
 * Cordova plugin whose "present" action hands a list of string options to the hosting activity,
 * which must implement ChooserListener, and later reports the chosen index back to JavaScript. On
 * API 23 and above, execute first checks camera and storage permissions; if either is missing, the
 * call is parked on the shared PermissionsHelper and nothing is presented. Otherwise execute
 * copies args into strings, keeps the callback, and on the UI thread registers itself with the
 * listener before asking it to show the dialog. The listener answers through sendResponse.
 */
package edu.pitt.cordova;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import edu.pitt.mypittmobile.HybridWebViewClient;
import edu.pitt.utils.PermissionsHelper;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * UI view for choosing options
 */
public class Chooser extends CordovaPlugin {
	/**
	 * Set by each present call and used by sendResponse; a newer present call replaces it, so only
	 * the latest caller gets an answer.
	 */
	private CallbackContext mCallbackContext;
	
	@Override
	public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean valid = true;
        String[] permissions;
        boolean needPermissions = false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Slot 0 is for camera and slot 1 for storage; a slot stays null when that permission
            // is already granted.
            permissions = new String[2];

            PermissionsHelper permissionHelper = HybridWebViewClient.permissionHelper;

            if (!permissionHelper.checkPermission(Manifest.permission.CAMERA)) {
                permissions[0] = Manifest.permission.CAMERA;
                needPermissions = true;
            }
            
            if (!permissionHelper.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
                needPermissions = true;
            }
            
            // The pending call is handed to the shared helper with request code 35. Nothing is
            // presented in this pass; true keeps the call's callback open for the rerun.
            if (needPermissions) {
                permissionHelper.callback = this;
                permissionHelper.action = action;
                permissionHelper.args = args;
                permissionHelper.callbackContext = callbackContext;

                permissionHelper.askPermission(permissions, PermissionsHelper.FILE_CHOOSER_REQUEST);

                return true;
            }
        }
        
        if ("present".equals(action)) {
        	// Any other activity type makes execute return false, as an unknown action does.
        	if (!(cordova.getActivity() instanceof ChooserListener)) {
        		valid = false;
        	}
        	else {
        		final ArrayList<String> arguments = new ArrayList<String>();
        		
        		for (int i = 0; i < args.length(); i++) {
        			arguments.add(args.getString(i));
        		}
        		
        		mCallbackContext = callbackContext;
        		
        		Activity mainActivity = cordova.getActivity();
        		
        		mainActivity.runOnUiThread(new Runnable() {
        			
        			@Override
        			public void run() {
        				ChooserListener listener = (ChooserListener)mainActivity;
        				// Registered before presentDialog so the listener already holds this
        				// plugin when the user picks an option.
        				listener.initialize(Chooser.this);
        				listener.presentDialog(arguments);
        			}
        		});
        	}
    	}
    	else {
    		valid = false;
		}
        return valid;
	}
	
	/**
	 * The response from the dialog
	 * @param selected
	 */
	public void sendResponse(int selected) {
		// Sends an OK result carrying the index as given; nothing here checks it against the
		// number of options.
		PluginResult result = new PluginResult(PluginResult.Status.OK, selected);
		mCallbackContext.sendPluginResult(result);
	}
}
