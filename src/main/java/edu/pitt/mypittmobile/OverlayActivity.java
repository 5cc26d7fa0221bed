/*
 * Shows a dimmed backdrop with a rounded panel that fades in on resume and fades out on back or
 * when a hide intent arrives. Started with EXTRA_HIDE_PROGRESS, it finishes at once without a
 * transition. Delivered to a running instance through onNewIntent, the same extra fades the views
 * out and finishes when the panel's animation ends. Stopping also finishes it, so it never stays
 * in the background.
 */
package edu.pitt.mypittmobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class OverlayActivity extends Activity {
    /**
     * Only the presence of this extra is checked, never its value.
     */
    public static final String EXTRA_HIDE_PROGRESS = "edu.pitt.mypittmobile.ETRA_HIDE_PROGRESS";

    private View layout;
    private View backdrop;
    private int animationDuration;
    public static boolean isShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().hasExtra(EXTRA_HIDE_PROGRESS)) {
            Log.d("OVERLAY", "inCreate");
            finish();
            // Skipping the transition makes the immediate finish invisible.
            overridePendingTransition(0, 0);
        } else {
            setContentView(R.layout.overlay_layout);

            backdrop = findViewById(R.id.backdrop);
            layout = findViewById(R.id.rounded_rect);
            // The platform's medium animation time is used for both views, in and out.
            animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d("OVERLAY", "in New Intent");
        if(intent.hasExtra(EXTRA_HIDE_PROGRESS)) {
            Log.d("OVERLAY", "in New Intent with Extra");
            animateOut();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("OVERLAY", "in stop");
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("OVERLAY", "in Resume");
        // getIntent still returns the launching intent because onNewIntent does not replace it, so
        // a hide extra delivered later never blocks the fade-in.
        if(!getIntent().hasExtra(EXTRA_HIDE_PROGRESS)) {
            animateIn();
        }
    }

    @Override
    public void onBackPressed() {
        animateOut();
    }

    private void animateIn() {
        // Panel to full opacity and backdrop to 30 percent give the dimmed look.
        layout.animate().setDuration(animationDuration).alpha(1);
        backdrop.animate().setDuration(animationDuration).alpha(0.3f);
    }

    private void animateOut() {
        // finish waits for the panel's fade-out listener; the backdrop fades in parallel with no
        // listener.
        layout.animate().setDuration(animationDuration).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("OVERLAY", "animation finished");
                finish();
            }
        });
        backdrop.animate().setDuration(animationDuration).alpha(0);
    }
}
