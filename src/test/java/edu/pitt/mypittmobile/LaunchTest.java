/*
 * Robolectric tests of a first launch, where the EULA is shown. Accepting it stores the flag and
 * loads the base URL, and while the EULA is open its header, its accept bar and the back button
 * respond to the reader. Both tests start through Host.launch without the EULA flag and finish the
 * EULA page's load by hand.
 */
package edu.pitt.mypittmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.TextView;

import edu.pitt.UI.HeaderSwitcher;
import edu.pitt.UI.ObservableWebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsTheEulaAndAcceptingLoadsTheBaseUrl() throws InterruptedException {
        MainActivity activity = Host.launch();
        EULAFragment eula = (EULAFragment) activity.getFragmentManager().findFragmentByTag("eula_fragment");
        // The EULA view's load is finished by hand before checking what the screen shows.
        Host.finishLoad((WebView) activity.findViewById(R.id.eula_web_view), "about:blank");

        assertTrue(eula.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eula_bottom_bar).getVisibility());

        activity.findViewById(R.id.eula_accept_button).performClick();
        Host.idle();

        assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("EULA_accepted", false));
        WebView web = (WebView) activity.getWebFragment().getView();
        assertEquals("http://localhost:8080/", shadowOf(web).getLastLoadedUrl());

        // The header toggle that the shown EULA scheduled for 3 s goes with the screen.
        final Throwable[] crash = new Throwable[1];
        // An uncaught exception from the delayed toggle is stored here instead of ending the run,
        // so the assertion below can report it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // Both the looper's clock and real time are advanced before the last idle, so the toggle
        // that was scheduled on show has come due by the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(3000);
        Host.idle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void theEulaHeaderAndAcceptBarFollowTheReaderAndBackAsksToExit() {
        MainActivity activity = Host.launch();
        ObservableWebView eula = (ObservableWebView) activity.findViewById(R.id.eula_web_view);
        Host.finishLoad(eula, "about:blank");
        // Half a second of looper time lets the header show the title first, and waitFor then runs
        // the looper until the header switches to the subtitle.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        HeaderSwitcher header = (HeaderSwitcher) activity.findViewById(R.id.text_switcher);
        String title = activity.getString(R.string.eula_title);
        String subtitle = activity.getString(R.string.eula_subtitle);
        assertEquals(title, header(header));
        assertTrue(Host.waitFor(() -> subtitle.equals(header(header))));

        // Robolectric's web view reports no content, so the end is at 0.
        View bar = activity.findViewById(R.id.eula_bottom_bar);
        eula.scrollTo(0, 1000);
        assertEquals(title, header(header));
        assertNull(bar.getAnimation());
        eula.scrollTo(0, 100);
        assertTrue(bar.getAnimation() instanceof TranslateAnimation);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After a second of looper time the slide has ended with the bar at no offset.
        assertEquals(0f, bar.getTranslationY(), 0f);

        // Back while the EULA is open asks for confirmation instead of leaving.
        activity.onBackPressed();
        assertEquals("Are you sure you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The header's text. Robolectric's ViewAnimator keeps its own displayed index, so the real
     * switcher writes each text into the same child, the one getNextView names.
     */
    private static String header(HeaderSwitcher header) {
        return ((TextView) header.getNextView()).getText().toString();
    }
}
