package edu.pitt.mypittmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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

    public static MainActivity launchWithEulaAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("EULA_accepted", true).commit();
        return launch();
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

    /** Runs the main thread until the condition holds, 25 s at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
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

    /**
     * Plays a real web view's part in a touch: it takes the focus, and its provider answers
     * findFocus with the view's own answer, where Robolectric's provider refuses both.
     */
    public static void touch(WebView view) {
        ReflectionHelpers.callInstanceMethod(View.class, view, "handleFocusGainInternal",
                ReflectionHelpers.ClassParameter.from(int.class, View.FOCUS_DOWN),
                ReflectionHelpers.ClassParameter.from(Rect.class, null));
        final WebViewProvider provider = ReflectionHelpers.getField(view, "mProvider");
        final WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
        final Object focusing = Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { WebViewProvider.ViewDelegate.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return method.getName().equals("findFocus") ? args[0] : method.invoke(delegate, args);
                    }
                });
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { WebViewProvider.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return method.getName().equals("getViewDelegate") ? focusing : method.invoke(provider, args);
                    }
                }));
    }

    /** Calls a plugin through the web view's PluginManager, as the page's cordova.exec would. */
    public static void exec(MainActivity activity, String service, String action, String args) {
        queue(activity);
        cordovaWebView(activity).getPluginManager().exec(service, action, service + "1", args);
    }

    /** The next activity that the app started, waiting up to 25 s for it. */
    public static Intent nextStartedActivity() {
        final Intent[] started = new Intent[1];
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** What the plugins answered the page since the last call, waiting up to 25 s for an answer. */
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
