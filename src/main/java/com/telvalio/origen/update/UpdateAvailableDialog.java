/*
 * Shows a title-less dialog, inflated from a layout resource, with an update message and two
 * buttons, and sizes its window after showing it. The later button only dismisses; the update
 * button dismisses and then runs the supplied callback, so the callback runs once the dialog is
 * gone.
 */
package com.telvalio.origen.update;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Layout;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.telvalio.origen.R;

public final class UpdateAvailableDialog {
    private UpdateAvailableDialog() {
    }

    public static void show(Activity activity, CharSequence message, Runnable onUpdate) {
        // Returns without showing anything when there is no activity or it is finishing or
        // destroyed, so no dialog is attached to a closing window.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_available);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView messageView = dialog.findViewById(R.id.updateDialogMessage);
        messageView.setText(message);
        // Inter-word justification exists only from Android 8.0; older versions keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            messageView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        MaterialButton later = dialog.findViewById(R.id.buttonUpdateLater);
        MaterialButton update = dialog.findViewById(R.id.buttonUpdateNow);
        later.setOnClickListener(v -> dialog.dismiss());
        update.setOnClickListener(v -> {
            dialog.dismiss();
            if (onUpdate != null) onUpdate.run();
        });

        // The window settings below are applied once the dialog is showing.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int horizontalMargin = dp(activity, 24);
            int maxWidth = dp(activity, 420);
            // Width is the screen width less 24 dp on each side, capped at 420 dp and never
            // negative. At density 3.0 on a 1080-pixel screen, 1080 - 144 = 936, which is below
            // the 1260 cap.
            int width = Math.min(Math.max(0, screenWidth - horizontalMargin * 2), maxWidth);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;
            params.dimAmount = 0.60f;
            window.setAttributes(params);
        }
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
