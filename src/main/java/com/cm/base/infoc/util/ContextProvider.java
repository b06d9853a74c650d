/*
 * Holds one static Context, replaced by each setContext call.
 */
package com.cm.base.infoc.util;

import android.content.Context;

public final class ContextProvider {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
