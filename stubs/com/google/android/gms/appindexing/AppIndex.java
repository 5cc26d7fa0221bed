/*
 * Stand-in for Google Play services' AppIndex: the indexing service lives in the Google Play
 * services app on a phone, which can't run here. Starting and ending a view is accepted and
 * nothing is indexed.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final String API = "AppIndex.API";

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
