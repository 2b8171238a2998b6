package com.telvalio.origen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import com.telvalio.origen.ui.LegalActivity;
import com.telvalio.origen.ui.MainActivity;
import com.telvalio.origen.ui.ResultActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;

import java.util.function.BooleanSupplier;

/** Drives the app as a user does, from its launcher, for tests and the start. */
public final class App {
    private App() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent, resolved from the manifest. */
    public static Intent launchIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /**
     * Runs the main looper, its clock moving on 100 ms a turn, until the condition holds; background
     * requests finish meanwhile.
     */
    public static void waitUntil(BooleanSupplier condition) {
        for (int turn = 0; ; turn++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (turn == 1000) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, through its whole start-up. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Opens the result screen for a code as MainActivity does, and waits for the look-up. */
    public static ResultActivity result(String code) throws Exception {
        // FileProvider caches its roots per authority in a static map, which outlives the data
        // folder that Robolectric gives each test.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Intent intent = new Intent(context(), ResultActivity.class)
                .putExtra("sessionId", java.util.UUID.randomUUID().toString())
                .putExtra("code", code)
                .putExtra("labelText", "");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        String searching = context().getString(R.string.product_lookup_searching);
        waitUntil(() -> !searching.equals(text(result, R.id.productInfoText)));
        return result;
    }

    /**
     * Presses "analyze label" and answers the camera request as a camera app would: the photo written
     * to the Uri it carries and RESULT_OK, or RESULT_CANCELED when there is no photo. Returns once
     * the label has been read and the send confirmation shows.
     */
    public static void photo(ResultActivity result, byte[] photo) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        result.findViewById(R.id.buttonAnalyzeLabel).performClick();
        Intent request = shadowOf(result).getNextStartedActivityForResult().intent;
        if (photo == null) {
            shadowOf(result).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = context().getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(result).receiveResult(request, Activity.RESULT_OK, null);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    /** A test photo from src/test/resources. */
    public static byte[] resource(String name) throws Exception {
        try (InputStream in = App.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The dialog on top, and its texts. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** The text of one view of a screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of the visible views under root, one per line, in screen order. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Launches the app; on a first run it ends on the legal screen with the document loaded. */
    public static Activity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        waitUntil(() -> main.isFinishing() || main.findViewById(R.id.buttonScan) != null);
        if (!main.isFinishing()) return main;
        LegalActivity legal = follow(main, LegalActivity.class);
        waitUntil(() -> legal.findViewById(R.id.legalProgress).getVisibility() == View.GONE);
        return legal;
    }

    /** Launches, scrolls the legal text to its end, accepts it and returns the home screen. */
    public static MainActivity home() {
        Activity first = launch();
        if (first instanceof MainActivity) return (MainActivity) first;
        NestedScrollView scroll = first.findViewById(R.id.legalScroll);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitUntil(() -> first.findViewById(R.id.buttonLegalAccept).isEnabled());
        first.findViewById(R.id.buttonLegalAccept).performClick();
        waitUntil(first::isFinishing);
        MainActivity main = follow(first, MainActivity.class);
        waitUntil(() -> main.findViewById(R.id.buttonScan) != null);
        return main;
    }
}
