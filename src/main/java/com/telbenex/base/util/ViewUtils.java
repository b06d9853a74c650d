/*
 * Static helper setting a view's enabled state; null throws.
 */
package com.telbenex.base.util;

import android.view.View;

public final class ViewUtils {

    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }
}
