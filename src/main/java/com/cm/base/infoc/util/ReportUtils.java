/*
 * Helpers that parse key-value lists for reports and create random UUID session ids.
 */
package com.cm.base.infoc.util;

import android.content.ContentValues;

import java.util.UUID;

public final class ReportUtils {

    /**
     * Reads "k1=v1&k2=v2"; a pair without '=' is skipped.
     */
    public static ContentValues parseValues(String kvlist) {
        ContentValues values = new ContentValues();
        for (String pair : kvlist.split("&")) {
            // The split happens at the first '=': a=b=c gives key a with value b=c. An empty input
            // yields no pairs.
            int index = pair.indexOf('=');
            if (index >= 0) {
                values.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return values;
    }

    public static String newSessionId() {
        return UUID.randomUUID().toString();
    }
}
