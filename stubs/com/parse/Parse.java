/*
 * Stand-in for the Parse push backend's Parse class (a server that can't be had here): it keeps
 * the keys it is initialized with.
 */
package com.parse;

import android.content.Context;

public class Parse {
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getClientKey() {
        return clientKey;
    }
}
