package edu.pitt.mypittmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does what Android would do for the app under Robolectric, and no more: gives the device an id,
 * binds and starts APIService, launches MainActivity, runs the main thread and plays a web view's
 * page finish. exec calls a plugin as the page's cordova.exec would.
 */
public final class Host {
    public static final String DEVICE_ID = "robolectric-device-1";
    public static APIService service;
    public static ActivityController<MainActivity> controller;

    private Host() {
    }

    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        service = Robolectric.buildService(APIService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, APIService.class),
                new ComponentName(app, APIService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        final CampusApp campusApp = (CampusApp) app;
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !campusApp.isRegisterDeviceCallNeeded();
            }
        });
        runStartedServices();
        return activity;
    }

    /** Delivers the app's startService calls: to the running APIService, or to a new GcmIntentService. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(GcmIntentService.class.getName())) {
                Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Delivers a broadcast as Android would, and the services that its receivers start. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
        runStartedServices();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, 10 s at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Plays the web view's part at the end of a page load. */
    public static void finishLoad(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    /** Calls a plugin through the web view's PluginManager, as the page's cordova.exec would. */
    public static void exec(MainActivity activity, String service, String action, String args) {
        queue(activity);
        cordovaWebView(activity).getPluginManager().exec(service, action, service + "1", args);
    }

    /** What the plugins answered the page since the last call, waiting up to 10 s for an answer. */
    public static String answers(MainActivity activity) {
        final NativeToJsMessageQueue queue = queue(activity);
        final StringBuilder answers = new StringBuilder();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                String encoded = queue.popAndEncode(false);
                if (encoded != null) {
                    answers.append(encoded);
                }
                return answers.length() > 0;
            }
        });
        return answers.toString();
    }

    public static CordovaWebView cordovaWebView(MainActivity activity) {
        return ((SystemWebView) activity.getWebFragment().getView()).getCordovaWebView();
    }

    /** The web view's message queue to the page, with the bridge mode that cordova.js sets. */
    private static NativeToJsMessageQueue queue(MainActivity activity) {
        try {
            Field field = cordovaWebView(activity).getClass().getDeclaredField("nativeToJsMessageQueue");
            field.setAccessible(true);
            NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field.get(cordovaWebView(activity));
            queue.setBridgeMode(0);
            return queue;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
