/*
 * Stand-in for the Cordova screenshot plugin, which is not served with this package and
 * interface. One action, getScreenshotAsURI: it draws the activity's window into a bitmap, passes
 * it through the activity's postProcess when the activity implements ProcessingIntf, and answers
 * the JS callback with the image as a base64 PNG data URI.
 */
package org.apache.cordova.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class Screenshot extends CordovaPlugin {

    public interface ProcessingIntf {
        Bitmap postProcess(Bitmap bitmap);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if (!"getScreenshotAsURI".equals(action)) {
            return false;
        }
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                if (activity instanceof ProcessingIntf) {
                    bitmap = ((ProcessingIntf) activity).postProcess(bitmap);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                callbackContext.success("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            }
        });
        return true;
    }
}
