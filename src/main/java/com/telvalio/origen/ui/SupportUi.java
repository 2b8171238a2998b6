/*
 * Adds one outlined support button along the bottom of an activity's content view. When tapped,
 * the button opens a dialog built entirely in code, with a scrolling message, two donation buttons
 * and a close button. bind first pads the screen's root view by the height the button takes, then
 * attaches the button to the content frame. In the dialog, each donation button dismisses it
 * before openPaypal or openKofi launch a view intent for a fixed web address. All sizes go through
 * dp, so the layout scales with screen density.
 */
package com.telvalio.origen.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.telvalio.origen.R;

public final class SupportUi {
    private static final String KOFI_URL = "https://ko-fi.com/example-dev";
    private static final String PAYPAL_URL = "https://paypal.me/exampledev";
    /**
     * Marks the injected button so that a second bind on the same activity finds it through
     * findViewWithTag and does nothing.
     */
    private static final String TAG = "telvalio_support_footer";

    private SupportUi() {
    }

    /*
     * Pins a support button to the bottom of the content view and reserves room for it.
     */
    public static void bind(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tag check matters because the padding below is added to whatever padding already
        // exists, so a repeated bind would grow it each time. With no child there is no screen
        // root to pad, so nothing is added.
        if (content == null || content.findViewWithTag(TAG) != null || content.getChildCount() == 0) return;
        // Whether the home navigation indicator view exists decides if the button must sit higher,
        // clear of a bottom navigation bar.
        boolean hasBottomNav = activity.findViewById(R.id.homeNavIndicator) != null;
        int buttonHeight = dp(activity, 52);
        int buttonBottomMargin = hasBottomNav ? dp(activity, 66) : dp(activity, 10);
        int buttonTopGap = dp(activity, 10);
        // Worked numbers: with bottom navigation 66 + 52 + 10 = 128 dp are reserved, otherwise 10
        // + 52 + 10 = 72 dp; at density 2.0 that is 256 or 144 pixels.
        int reservedHeight = buttonBottomMargin + buttonHeight + buttonTopGap;
        View screenRoot = content.getChildAt(0);
        if (screenRoot != null) {
            // Only the bottom padding grows and the root's other padding is kept, so its content
            // lays out above the button instead of under it.
            screenRoot.setPadding(screenRoot.getPaddingLeft(),
                    screenRoot.getPaddingTop(),
                    screenRoot.getPaddingRight(),
                    screenRoot.getPaddingBottom() + reservedHeight);
        }

        // Passing the outlined style attribute as defStyleAttr gives the outlined Material look;
        // the color, stroke and corner calls below then override parts of it.
        MaterialButton button = new MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setTag(TAG);
        button.setText(R.string.support_author);
        button.setAllCaps(false);
        button.setTextSize(13f);
        button.setTextColor(ContextCompat.getColor(activity, R.color.electric_blue));
        button.setIconResource(R.drawable.ic_heart_outline);
        button.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.electric_blue)));
        button.setIconPadding(dp(activity, 8));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setMaxLines(2);
        // Both minimums are set to the same 52 dp because the TextView minimum height and the View
        // minimum height are separate constraints on measuring.
        button.setMinHeight(buttonHeight);
        button.setMinimumHeight(buttonHeight);
        button.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
        // Zero insets remove the vertical space Material adds around the drawn background, so the
        // visible button fills the 52 dp height given in the layout params.
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.surface_elevated)));
        button.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.border_strong)));
        button.setStrokeWidth(dp(activity, 1));
        button.setCornerRadius(dp(activity, 14));
        // The dialog is built anew on every tap; nothing about it is kept between taps.
        button.setOnClickListener(v -> showDialog(activity));

        // These FrameLayout params use Gravity.BOTTOM to anchor the full-width button to the
        // bottom edge of the content frame.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                buttonHeight,
                Gravity.BOTTOM);
        // The bottom margin is the same buttonBottomMargin used in reservedHeight. Change both
        // together or the button will overlap the content.
        params.setMargins(dp(activity, 14), 0, dp(activity, 14), buttonBottomMargin);
        // Added after the screen root, the button is drawn above it, in the space the extra
        // padding keeps free.
        content.addView(button, params);
    }

    /**
     * Builds the dialog's view tree by hand: a header row with title and close glyph, a message
     * area that takes the leftover height, and a column of three equal-width buttons. Listeners
     * are attached only after create, because they need the dialog in order to dismiss it.
     */
    private static void showDialog(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 14));
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(R.string.support_author);
        title.setTextColor(ContextCompat.getColor(activity, R.color.ink));
        title.setTextSize(18f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextSize(28f);
        close.setGravity(Gravity.CENTER);
        close.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        close.setIncludeFontPadding(false);
        // Clickable and focusable let this plain text view act as the close control; its listener
        // is set once the dialog exists.
        close.setClickable(true);
        close.setFocusable(true);
        close.setTextColor(ContextCompat.getColor(activity, R.color.ink_secondary));
        // Width 0 with weight 1 lets the title take all the space not used by the fixed 44 dp
        // close target, which pushes the close glyph to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        root.addView(header);

        TextView message = new TextView(activity);
        message.setText(R.string.support_dialog_body);
        message.setTextColor(ContextCompat.getColor(activity, R.color.ink_secondary));
        message.setTextSize(14f);
        message.setLineSpacing(0f, 1.15f);
        message.setPadding(dp(activity, 2), dp(activity, 6), dp(activity, 2), dp(activity, 10));

        ScrollView messageScroll = new ScrollView(activity);
        // fillViewport stretches a short message to the scroll view's height, so the area fills
        // its slot even when the text is brief.
        messageScroll.setFillViewport(true);
        messageScroll.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the message area absorb whatever height the header and
        // buttons leave inside the fixed-height window set on show. Long text then scrolls while
        // the buttons stay visible.
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f);
        messageParams.topMargin = dp(activity, 6);
        messageParams.bottomMargin = dp(activity, 12);
        root.addView(messageScroll, messageParams);

        MaterialButton paypal = actionButton(activity, R.string.support_paypal);
        MaterialButton kofi = actionButton(activity, R.string.support_kofi);
        MaterialButton cancel = actionButton(activity, R.string.local_ai_close);
        // Single-line mode overrides the two-line limit set in actionButton, keeping each label on
        // one line.
        paypal.setSingleLine(true);
        kofi.setSingleLine(true);
        cancel.setSingleLine(true);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER_HORIZONTAL);
        // The button width starts from the screen width less 56 dp and is held between 240 and 360
        // dp. Example at density 2.0 on a 1080-pixel screen: 1080 - 112 = 968, the max with 480
        // stays 968, and the min with 720 gives 720 pixels.
        int maxButtonWidth = activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 56);
        int minButtonWidth = dp(activity, 240);
        int buttonWidth = Math.max(minButtonWidth, maxButtonWidth);
        buttonWidth = Math.min(dp(activity, 360), buttonWidth);
        LinearLayout.LayoutParams paypalParams = new LinearLayout.LayoutParams(
                buttonWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the first two buttons get a 10 dp bottom margin, which spaces the three buttons
        // without adding extra room under the last one.
        paypalParams.bottomMargin = dp(activity, 10);
        LinearLayout.LayoutParams kofiParams = new LinearLayout.LayoutParams(
                buttonWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        kofiParams.bottomMargin = dp(activity, 10);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                buttonWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actions.addView(paypal, paypalParams);
        actions.addView(kofi, kofiParams);
        actions.addView(cancel, cancelParams);
        root.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // No title or builder buttons are set; the custom header and action column take their
        // place.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setView(root)
                .create();

        close.setOnClickListener(view -> dialog.dismiss());
        cancel.setOnClickListener(view -> dialog.dismiss());
        // Dismissing first means the dialog is already gone when the user comes back from the
        // opened page.
        paypal.setOnClickListener(view -> {
            dialog.dismiss();
            openPaypal(activity);
        });
        kofi.setOnClickListener(view -> {
            dialog.dismiss();
            openKofi(activity);
        });
        // Once showing, the window gets 98% of the screen width and 72% of its height. On a 1080 ×
        // 2400 pixel screen that is 1058 × 1728, with the cast dropping the fraction.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.98f);
                int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.72f);
                dialog.getWindow().setLayout(width, height);
            }
        });
        dialog.show();
    }

    /**
     * Creates an outlined button with the shared text style and sizing; text is a string resource
     * id. Callers set the layout width, single-line mode and click listener.
     */
    private static MaterialButton actionButton(Activity activity, int text) {
        MaterialButton button = new MaterialButton(activity, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(ContextCompat.getColor(activity, R.color.electric_blue));
        button.setTextSize(13f);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setMaxLines(2);
        // Both minimum heights get the same 54 dp, and zero insets below make the drawn button
        // match that height.
        int height = dp(activity, 54);
        button.setMinHeight(height);
        button.setMinimumHeight(height);
        button.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        return button;
    }

    /**
     * Any failure to start the view intent, such as no app being able to open the address, is
     * caught and shown as a long toast, so the tap does not end the app.
     */
    private static void openPaypal(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PAYPAL_URL)));
        } catch (Exception ignored) {
            Toast.makeText(activity, R.string.support_author_open_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same handling as openPaypal, for the other donation address.
     */
    private static void openKofi(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(KOFI_URL)));
        } catch (Exception ignored) {
            Toast.makeText(activity, R.string.support_author_open_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest value; for example,
     * 52 dp at density 2.75 is 143 pixels.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
