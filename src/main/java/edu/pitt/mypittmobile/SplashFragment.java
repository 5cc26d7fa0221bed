/*
 * Shows one of four states in the inflated splash layout: a progress indicator while waiting, or a
 * message and a Retry button for each of the three failure states. The state is kept in mState and
 * can be set before the view exists, because showState applies it both when the view is created
 * and on every change. Retry returns to waiting and then asks the host activity, which must
 * implement SplashCallbacks, to start over.
 */
package edu.pitt.mypittmobile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The splash screen: progress while the first page loads, or a message and a Retry button when
 * the load can't go on.
 */
public class SplashFragment extends Fragment {

    public interface SplashCallbacks {
        void onRetry(SplashFragment fragment);
    }

    public enum SplashState {
        SplashWaiting, SplashNoConnection, SplashSignificantDelay, SplashInitError
    }

    private SplashState mState = SplashState.SplashWaiting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.splash_layout, container, false);
        v.findViewById(R.id.splash_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The state is reset before the activity is called, so a failure that the activity
                // sets during onRetry is not overwritten afterwards.
                setSplashState(SplashState.SplashWaiting);
                ((SplashCallbacks) getActivity()).onRetry(SplashFragment.this);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showState();
    }

    public void setSplashState(SplashState state) {
        mState = state;
        showState();
    }

    private void showState() {
        View v = getView();
        if (v == null) {
            // Shown once the view exists.
            return;
        }
        // Progress and Retry never show together: waiting shows only progress, and each other
        // state shows only Retry with its message.
        boolean waiting = mState == SplashState.SplashWaiting;
        v.findViewById(R.id.splash_progress).setVisibility(waiting ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.splash_retry).setVisibility(waiting ? View.GONE : View.VISIBLE);
        TextView message = (TextView) v.findViewById(R.id.splash_message);
        switch (mState) {
            case SplashNoConnection:
                message.setText(R.string.splash_no_connection);
                break;
            case SplashSignificantDelay:
                message.setText(R.string.splash_significant_delay);
                break;
            case SplashInitError:
                message.setText(R.string.splash_init_error);
                break;
            default:
                message.setText("");
        }
    }
}
