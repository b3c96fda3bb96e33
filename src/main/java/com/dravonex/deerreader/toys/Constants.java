/*
 * Static helpers: an ease-out interpolator, bucketing of raw engagement counts for display, a
 * query that picks the most engaged unread item for the start-up page, and a reset that deletes
 * the old items database along with related keys in "Settings".
 */
package com.dravonex.deerreader.toys;

import android.content.Context;
import android.database.Cursor;
import android.view.animation.Interpolator;

import com.dravonex.deerreader.database.SQLiteHelper;

public class Constants {

    public static final Interpolator sInterpolator = new Interpolator() {
        // Computes (t-1)^5 + 1, which rises fast and levels off at 1 when t is 1. For example, t =
        // 0.5 gives 1 - 0.03125 = 0.96875.
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    };

    /**
     * Rounds down to the nearest bucket: 750 gives "500+", 1200 gives "1000+", and anything below
     * 50 (negatives too) gives "". Input that is not a number makes parseInt throw
     * NumberFormatException.
     */
    public static String generateDisplayEngagement(String engagementRaw) {
        String result = "";

        int engagement = Integer.parseInt(engagementRaw);

        if (engagement >= 1000)
            result = "1000+";
        else if (engagement >= 500 && engagement < 1000)
            result = "500+";
        else if (engagement >= 400 && engagement < 500)
            result = "400+";
        else if (engagement >= 300 && engagement < 400)
            result = "300+";
        else if (engagement >= 200 && engagement < 300)
            result = "200+";
        else if (engagement >= 100 && engagement < 200)
            result = "100+";
        else if (engagement >= 50 && engagement < 100)
            result = "50+";
        else
            result = "";

        return result;
    }

    /**
     * Returns contenttitle, time, previewimage, feedtitle and engagement, in that order, for the
     * top unread item by engagement within the first time window that has one; all five entries
     * stay null when none is found.
     */
    public static String[] getStartUpPageInfo(Context context) {
        String start = null;
        Cursor c = null;
        int i = 1;
        int count = 0;
        // Widen the time window step by step until an unread item is found
        while (count == 0 && i < 12) {
            // i takes the values 1, 6 and 11, so the windows reach back 1, 6 and 11 days; after
            // that i is 16, which is not below 12, and the loop ends. The largest product,
            // 86400000 * 11 = 950,400,000, still fits in an int.
            start = String.valueOf(System.currentTimeMillis() - (86400000 * i));
            c = SQLiteHelper.getInstance(context).getReadableDatabase()
                    .query("ITEMS",
                            new String[]{"contenttitle",
                                    "time",
                                    "previewimage",
                                    "feedtitle",
                                    "engagement"},
                            "read=? AND time>?", new String[]{"false",
                                    start}, null, null, "engagement DESC", "1");
            count = c.getCount();
            i = i + 5;
        }
        String[] vals = new String[5];

        // Only the cursor from the last pass is read. If all three windows were empty, it has no
        // row and vals stays all null.
        if (c != null && c.moveToFirst()) {
            vals[0] = c.getString(0);
            vals[1] = c.getString(1);
            vals[2] = c.getString(2);
            vals[3] = c.getString(3);
            vals[4] = c.getString(4);
        }
        return vals;
    }

    public static void clearOldDatabase(Context context) {
        // commit writes the preference removals synchronously before returning.
        context.deleteDatabase("items");
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .remove("StartUpTitle").remove("StartUpTime").remove("StartUpImagePath")
                .remove("StartUpFeedTitle").remove("AuthKey").remove("Token").commit();
    }
}
