/*
 * A WebView that hands each scroll change, after the superclass has handled it, to at most one
 * listener with the new horizontal and vertical offsets. It also reports the content's horizontal
 * and vertical scroll ranges together as one pair.
 */
package edu.pitt.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll changes and its scroll ranges.
 */
public class ObservableWebView extends WebView {
    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no callback set, scrolls go only to the superclass, and passing null to the setter
        // turns reporting off again.
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(this, l, t);
        }
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    /**
     * The horizontal and the vertical scroll range, in px.
     */
    public Pair<Integer, Integer> getComputedScrollRange() {
        return new Pair<>(computeHorizontalScrollRange(), computeVerticalScrollRange());
    }

    public interface OnScrollChangedCallback {
        void onScroll(ObservableWebView webView, int l, int t);
    }
}
