package edu.pitt.mypittmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsTheEulaAndAcceptingLoadsTheBaseUrl() {
        MainActivity activity = Host.launch();
        EULAFragment eula = (EULAFragment) activity.getFragmentManager().findFragmentByTag("eula_fragment");
        Host.finishLoad((WebView) activity.findViewById(R.id.eula_web_view), "about:blank");

        assertTrue(eula.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eula_bottom_bar).getVisibility());

        activity.findViewById(R.id.eula_accept_button).performClick();
        Host.idle();

        assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("EULA_accepted", false));
        WebView web = (WebView) activity.getWebFragment().getView();
        assertEquals("http://localhost:8080/", shadowOf(web).getLastLoadedUrl());
    }
}
