/*
 * A themed confirmation dialog with cancel and OK buttons: both buttons dismiss it, and OK then
 * notifies an optional listener.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.telbenex.base.util.ViewUtils;
import com.telbenex.launcher.theme.base.R;

public class UpdateLauncherDialog extends Dialog implements View.OnClickListener {
    private Button okButton;
    private Button cancelButton;
    /**
     * Optional; while null, OK only dismisses the dialog.
     */
    private UpdateListener updateListener;

    public interface UpdateListener {
        void onConfirm();
    }

    public UpdateLauncherDialog(Context context) {
        this(context, R.style.SmartDialogStyle);
    }

    public UpdateLauncherDialog(Context context, int theme) {
        super(context, theme);
        // Views are inflated and wired in the constructor, so okButton is set before show() uses
        // it.
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.theme_update_launcher_dialog);
        cancelButton = findViewById(R.id.update_launcher_cancel);
        okButton = findViewById(R.id.update_launcher_ok);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    public void show() {
        // Re-enables OK each time the dialog is shown, before super.show() makes it visible.
        ViewUtils.setViewEnabled(okButton, true);
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_launcher_cancel) {
            this.dismiss();
        } else if (v.getId() == R.id.update_launcher_ok) {
            // Dismisses before calling the listener, so the dialog is already closing when
            // onConfirm runs.
            this.dismiss();
            if (updateListener != null) {
                updateListener.onConfirm();
            }
        }
    }

    public void setUpdateListener(UpdateListener l) {
        updateListener = l;
    }
}
