/*
 * Robolectric test of UpdateLauncherDialog's two buttons. It checks their labels, that cancel
 * closes the dialog without confirming, and that ok closes it and calls the update listener
 * exactly once.
 */
package com.telbenex.launcher.theme.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.telbenex.launcher.theme.base.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateLauncherDialogTest {

    @Test
    public void cancelClosesAndOkClosesAndConfirms() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateLauncherDialog dialog = new UpdateLauncherDialog(activity);
        AtomicInteger confirmed = new AtomicInteger();
        dialog.setUpdateListener(confirmed::incrementAndGet);
        Button ok = dialog.findViewById(R.id.update_launcher_ok);
        Button cancel = dialog.findViewById(R.id.update_launcher_cancel);
        assertEquals("Update", ok.getText().toString());
        assertEquals("Cancel", cancel.getText().toString());

        dialog.show();
        assertTrue(dialog.isShowing());
        cancel.performClick();
        assertFalse(dialog.isShowing());
        // Cancel must not call the update listener.
        assertEquals(0, confirmed.get());

        ok.setEnabled(false);
        dialog.show();
        // The button was disabled before show, so show must enable ok again.
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertFalse(dialog.isShowing());
        // One click on ok gives exactly one confirmation.
        assertEquals(1, confirmed.get());
    }
}
