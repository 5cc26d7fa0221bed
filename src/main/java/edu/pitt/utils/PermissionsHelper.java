/*
 * Wraps Android runtime permission checks and requests for one activity, and can show an OK/Cancel
 * dialog with rationale text from string resources before a request. Both askPermission methods
 * combine the showRationale flag with the system's rationale hint to choose between the dialog and
 * a direct request. When the dialog shows, the request goes out only if the user presses OK.
 * Results arrive in the activity's permission callback under the identifier passed in.
 */
package edu.pitt.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class PermissionsHelper {
	public static final int CAMERA_REQUEST_CODE = 10;
	public static final int LOCATION_REQUEST_CODE = 20;
	public static final int STORAGE_REQUEST_CODE = 25;
	public static final int CALENDAR_RELATED_REQUEST_CODE = 5;
	public static final int CONTACTS_REQUEST_CODE = 15;
	public static final int MULTIPLE_REQUESTS = 30;
	public static final int FILE_CHOOSER_REQUEST = 35;
	public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 450;

	/**
	 * Defaults to false, so no dialog appears until setShowRationale(true) is called.
	 */
	private boolean showRationale;
	
	public JSONArray args;
	public String action;
	public CallbackContext callbackContext;
	public CordovaPlugin callback;
	private Activity currentActivity;
	
	public PermissionsHelper(Activity activity) {
		this.currentActivity = activity;
	}
	
	private String getRationaleMessage(String permission) {
		//Convert permission name to id. Ex: android.permission.ACCESS_COARSE_LOCATION -> rationale_android_permission_access_coarse_location
		String permissionID = "rationale_"+permission.replace(".", "_").toLowerCase();
		// getIdentifier returns 0 when no string resource has that name, and the message is then
		// empty.
		int resID = currentActivity.getResources().getIdentifier(permissionID, "string", currentActivity.getPackageName());
		return resID!=0?currentActivity.getResources().getString(resID):"";
	}
	
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		// The title also goes through getRationaleMessage: "android_permission_title" has no dots
		// and becomes the resource name rationale_android_permission_title. Cancel has no
		// listener, so cancelling sends no request.
		new AlertDialog.Builder(currentActivity)
				.setTitle(getRationaleMessage("android_permission_title"))
		        .setMessage(message)
		        .setPositiveButton("OK", okListener)
		        .setNegativeButton("Cancel", null)
		        .create()
		        .show();
	}
	
	public void askPermission(final String permission, final int identifier) {
    	// The dialog shows only when the system gives the hint and showRationale is set; otherwise
    	// the request goes straight out.
    	if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission) && showRationale) {
			showMessageOKCancel(getRationaleMessage(permission), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(currentActivity, new String[] { permission }, identifier);
				}
			});
    	} else {
    		ActivityCompat.requestPermissions(currentActivity, new String[] { permission }, identifier);
    	}
    }
	
	/**
	 * Keeps non-null entries in order, so ["a", null, "b"] becomes ["a", "b"]; a null array throws
	 * on its length.
	 */
	private String[] removeNull(String[] permissions) {
		ArrayList<String> removed = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i] != null) {
				removed.add(permissions[i]);
			}
		}
		
		return removed.toArray(new String[] {});
	}
	
	public void askPermission(final String[] permissions, final int identifier) {
		boolean askForPermissions = false;
		final String[] permissionsArray = removeNull(permissions);
		
		// With showRationale set, one permission with the system hint is enough for the dialog;
		// the loop stops at the first.
		if (showRationale) {
			for (int i = 0; i < permissionsArray.length; i++) {
		    	if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permissionsArray[i])) {
					askForPermissions = true;
					break;
		    	}
	    	}
		} else {
			askForPermissions = true;
		}
		
	    if (askForPermissions) {
	    	if (showRationale) {
	    		String rationaleMessage = "";
		    	for (int i = 0; i < permissionsArray.length; i++) {
		    		// Each message ends with a newline, so a permission without a resource adds an
		    		// empty line.
		    		rationaleMessage += (getRationaleMessage(permissionsArray[i])+"\n");
		    	}
				showMessageOKCancel(rationaleMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(currentActivity, permissionsArray, identifier);
					}
				});
	    	} else {
	    		ActivityCompat.requestPermissions(currentActivity, permissionsArray, identifier);
	    	}
		} else {
			// Without a hint from the system the request goes straight out, as for one permission.
			ActivityCompat.requestPermissions(currentActivity, permissionsArray, identifier);
		}
    }
	
	/**
	 * Only checks the current grant for the activity and requests nothing.
	 */
	public boolean checkPermission(String permission) {
		return (ContextCompat.checkSelfPermission(currentActivity, permission) == PackageManager.PERMISSION_GRANTED);
	}

	public void setShowRationale(boolean showRationale) {
		this.showRationale = showRationale;		
	}
	
}
