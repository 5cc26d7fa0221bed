package edu.pitt.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Switches between two headers (or status messages). The default implementation swaps
 * between text views. Be careful with other views as they might mess with the transitions.
 */
public class HeaderSwitcher extends TextSwitcher {
    private String mPrimaryHeader;
    private String mSecondaryHeader;

    /**
     * The state lets showPrimary and showSecondary skip setText when that header is already
     * visible. Without it, repeated calls would replay the slide-in animation each time.
     */
    private enum ShowState {
        PRIMARY_SHOWING,
        SECONDARY_SHOWING
    };

    private ShowState mState;
    public HeaderSwitcher(Context context) {
        super(context);
        initialize(context);
    }

    public HeaderSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Sets the headers for the given switcher. Primary header will always be shown first.
     * @param primary Primary header to show.
     * @param secondary Secondary header to show.
     */
    public void setHeaders(final String primary, final String secondary) {
        mPrimaryHeader = primary;
        mSecondaryHeader = secondary;

        // Show the primary header first.
        setText(primary);
        // Set after setText so that the next showSecondary call always switches.
        mState = ShowState.PRIMARY_SHOWING;
    }

    private void initialize(final Context context) {
        // The switcher calls this factory for each of its child views, so every header gets the
        // same centered medium style.
        setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Medium);
                tv.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                return tv;
            }
        });

        // Setup the animations
        TranslateAnimation slide = new TranslateAnimation(0, 0, 60, 0);
        slide.setDuration(300);
        setInAnimation(slide);
    }

    /**
     * Once the header is being shown, set the second header to be shown.
     */
    public void showSecondary() {
        if (mState != ShowState.SECONDARY_SHOWING) {
            mState = ShowState.SECONDARY_SHOWING;
            setText(mSecondaryHeader);
        }
    }

    /**
     * Re-plays the primary header animation.
     */
    public void showPrimary() {
        if (mState != ShowState.PRIMARY_SHOWING) {
            mState = ShowState.PRIMARY_SHOWING;
            setText(mPrimaryHeader);
        }
    }
}
