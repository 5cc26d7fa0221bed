/*
 * Shows the bundled EULA HTML in an ObservableWebView and, when acknowledgement is required,
 * drives a header that alternates with a subtitle and an accept bar that appears near the end of
 * the document. The raw resource is read on attach and loaded once the view exists, and a shared
 * Timer schedules header toggles that run on the UI thread. Each scroll cancels a pending toggle
 * and restores the title; coming within 150 px of the scroll range's end slides the bar in once.
 * When the page finishes loading, a caller-supplied runnable runs, or the fragment shows itself
 * with a slide-up animation.
 */
package edu.pitt.mypittmobile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import edu.pitt.UI.HeaderSwitcher;
import edu.pitt.UI.ObservableWebView;
import edu.pitt.utils.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the EULA using a WebViewClient
 *
 * If acknowledgement is required, the header toggles between the title and subtitle, and an
 * accept bar slides in once the EULA is scrolled to the bottom.
 */
public class EULAFragment extends Fragment implements ObservableWebView.OnScrollChangedCallback {
    private static final String SUFFIX = "EULAFragment";

    /**
     * Read in onViewCreated, so it must be set before the view is created to decide whether the
     * accept bar is shown at all.
     */
    private boolean acknowledgementRequired = false;

    private StringBuffer data;

    private HeaderSwitcher mTextSwitcher;
    private boolean headerShown = false;

    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Refreshed before every draw; onScroll treats its second value as the end of the scroll
     * range.
     */
    private Pair<Integer, Integer> mComputedScrollRange;

    private Runnable mOnDocLoadComplete;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        data = new StringBuffer();
        InputStream inputStream = getResources().openRawResource(R.raw.eula);
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        try {
            while ((line = in.readLine()) != null)
                data.append(line);
            in.close();
        } catch (IOException ioError) {
            Log.e(Common.generateTag(SUFFIX), ioError.getLocalizedMessage());
            // A null buffer makes onViewCreated skip loading, leaving the web view empty.
            data = null;
        }

        // A Timer cannot schedule tasks once cancelled, so each attach needs its own.
        mTimer = new Timer();
    }

    @Override
    public void onDetach() {
        // Toggles still scheduled would find no activity; the next attach makes a new timer.
        mTimer.cancel();
        super.onDetach();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.eula_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ObservableWebView webView = (ObservableWebView)getActivity().findViewById(R.id.eula_web_view);

        webView.setOnScrollChangedCallback(this);

        ViewTreeObserver vto = webView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning true lets every draw proceed; the listener only records the range.
                mComputedScrollRange = webView.getComputedScrollRange();

                return true;
            }
        });

        webView.setWebViewClient(new EULAWebViewClient());

        if (data != null) {
            webView.loadData(data.toString(), "text/html", "utf-8");
        }

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        mTextSwitcher = (HeaderSwitcher) getActivity().findViewById(R.id.text_switcher);
        mTextSwitcher.setHeaders(getResources().getString(R.string.eula_title), getResources().getString(R.string.eula_subtitle));

        final View bottomBar = getActivity().findViewById(R.id.eula_bottom_bar);

        if (acknowledgementRequired) {
            // Starts the bar shifted down by one action-bar height so it sits below its final spot
            // until onScroll slides it up.
            bottomBar.setTranslationY(getActionBarHeight());

            Button btn = (Button)getActivity().findViewById(R.id.eula_accept_button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).eulaAccepted();
                }
            });

            // The first switch to the subtitle fires 3 s after the view is created if the user
            // does not scroll.
            mTimerTask = scheduledToggleTimerTask(3000);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(ObservableWebView webView, int l, int t) {
        if (acknowledgementRequired) {
            // Cancelled so a subtitle switch queued before this scroll cannot replace the title
            // restored below.
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }

            mTextSwitcher.showPrimary();

            if (!headerShown) {
                // Bottom edge of the visible area, compared against the full scroll range
                int scrollPos = webView.getHeight() + t;
                Log.d(Common.generateTag(SUFFIX),
                        String.format("%d, %d", mComputedScrollRange.second, scrollPos));

                // Fudge value in px
                if (Math.abs(scrollPos - mComputedScrollRange.second) < 150) {
                    // Reached when the visible bottom edge is within 150 px of the range end, e.g.
                    // height 1000 plus t 2900 gives 3900 against 4000, a gap of 100. Once set, the
                    // bar is never hidden again and no further toggles are scheduled.
                    headerShown = true;

                    final View bottomBar = getActivity().findViewById(R.id.eula_bottom_bar);

                    // Moves the drawing up by the same action-bar height used to offset it, over
                    // 400 ms; fill-after holds it there until the listener resets the real
                    // position.
                    TranslateAnimation slide = new TranslateAnimation(0, 0, 0, getActionBarHeight() * -1);
                    slide.setDuration(400);
                    slide.setFillAfter(true);
                    slide.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Do nothing
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // A view animation moves only the drawing, so the real translation is
                            // zeroed and the animation cleared to leave the bar, and its button's
                            // touch area, at the visible spot.
                            bottomBar.setTranslationY(0);
                            bottomBar.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Do nothing
                        }
                    });

                    bottomBar.startAnimation(slide);
                } else {
                    // Still far from the end: the subtitle returns 1.5 s after the last scroll,
                    // since each scroll cancels and reschedules.
                    mTimerTask = scheduledToggleTimerTask(1500);
                }
            }
        }
    }

    private int getActionBarHeight() {
        // This assumes the theme has an action bar.
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;

        // Yields 0 when the theme does not resolve actionBarSize, in which case the bar is neither
        // offset nor slid.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getActivity().getResources().getDisplayMetrics());
        }

        return actionBarHeight;
    }

    /**
     * Returns the task so onScroll can cancel it; the Timer thread hands the switch to the UI
     * thread because views may only be changed there.
     */
    private TimerTask scheduledToggleTimerTask(final long delay) {
        TimerTask tt  = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // This can only be run once.
                        mTimerTask = null;
                        mTextSwitcher.showSecondary();
                    }
                });
            }
        };

        mTimer.schedule(tt, delay);

        return tt;
    }

    // If true, EULA must be accepted in this session
    public void setAcknowledgementRequired(boolean required) {
        acknowledgementRequired = required;
    }

    public void onDocumentLoadComplete(Runnable runnable) {
        // When set, this replaces the default reveal in onPageFinished.
        mOnDocLoadComplete = runnable;
    }

    private class EULAWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (mOnDocLoadComplete != null) {
                mOnDocLoadComplete.run();
            } else {
                FragmentManager manager = getActivity().getFragmentManager();

                // commitAllowingStateLoss lets the reveal go through even after the activity state
                // was saved, at the cost of it not being restored.
                manager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_up, 0)
                        .show(EULAFragment.this)
                        .commitAllowingStateLoss();
            }
        }
    }
}
