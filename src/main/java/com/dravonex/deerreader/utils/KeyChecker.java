package com.dravonex.deerreader.utils;

import android.content.Context;

public class KeyChecker {

    /**
     * Verify login credentials.
     * false - must add login credentials before use, true - has login credentials
     */
    public static boolean checkKey(Context context) {

        String auth = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("AuthKey", "");
        String session_id = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("FeedbinSessionId", "");
        // Either a stored auth key or a Feedbin session id counts as logged in. Both empty returns
        // false.
        return auth.length() != 0 || session_id.length() != 0;
    }

}
