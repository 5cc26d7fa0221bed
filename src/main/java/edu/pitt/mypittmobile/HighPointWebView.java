/*
 * A Cordova system web view whose onKeyUp override simply passes every key event to the parent
 * class.
 */
package edu.pitt.mypittmobile;

import android.content.Context;
import android.view.KeyEvent;

import org.apache.cordova.engine.SystemWebView;

public class HighPointWebView extends SystemWebView {

    public HighPointWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return super.onKeyUp(keyCode, event);
    }
}
