/*
 * Stand-in for Google Play services' App Indexing Action: App Indexing is a client of the Google
 * Play services app on a phone, which can't run here. Only the members the app calls.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
