package edu.pitt.mypittmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does what Android would do for the app under Robolectric, and no more: binds APIService for
 * WebService, launches MainActivity, runs the main thread and plays a web view's page finish.
 */
public final class Host {
    private Host() {
    }

    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        APIService service = Robolectric.buildService(APIService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, APIService.class),
                new ComponentName(app, APIService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the web view's part at the end of a page load. */
    public static void finishLoad(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }
}
