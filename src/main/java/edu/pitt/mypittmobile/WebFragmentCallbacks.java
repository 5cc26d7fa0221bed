package edu.pitt.mypittmobile;

/**
 * What the web view client reports to the activity about the loads of a WebFragment.
 */
public interface WebFragmentCallbacks {
    void onSignificantDelay(WebFragment fragment);

    void finishedLoading(String url);

    void failed(String url, int errorCode, String description);
}
