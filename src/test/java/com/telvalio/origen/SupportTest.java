/*
 * Tests the support footer that screens carry. support() opens the footer's dialog from the view
 * tagged telvalio_support_footer and presses the dialog button whose text matches a label. The
 * tests then check the view intent that button started, or the error toast shown when no app can
 * handle the link.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.telvalio.origen.ui.HistoryActivity;
import com.telvalio.origen.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        StubService.start();
        home = App.home();
    }

    /** Opens the support dialog of a screen and presses the button with the given label. */
    private void support(Activity screen, int label) {
        // The footer is found by its tag under the content view, so any screen that has it can be
        // tested the same way.
        screen.findViewById(android.R.id.content).findViewWithTag("telvalio_support_footer").performClick();
        assertTrue(App.dialogTexts().contains(screen.getString(R.string.support_dialog_body)));
        // Clearing earlier starts means the next started activity the test reads is the one the
        // button launched.
        shadowOf(screen).clearNextStartedActivities();
        ArrayList<View> buttons = new ArrayList<>();
        // Buttons are matched by their visible text within the dialog's window, and the first
        // match is pressed.
        App.dialog().getWindow().getDecorView().findViewsWithText(buttons, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    @Test
    public void paypalAndKofiOpenTheirLinks() {
        support(home, R.string.support_paypal);
        Intent paypal = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, paypal.getAction());
        assertEquals("paypal.me", paypal.getData().getHost());

        // The second link is tried from the history screen, which shows the footer works there
        // too.
        home.findViewById(R.id.buttonHistory).performClick();
        HistoryActivity history = App.follow(home, HistoryActivity.class);
        support(history, R.string.support_kofi);
        Intent kofi = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, kofi.getAction());
        assertEquals("ko-fi.com", kofi.getData().getHost());
    }

    @Test
    public void withoutAnAppForTheLinkTheErrorShows() {
        // With activity checks on, starting an intent that no installed app resolves fails, and
        // that failure is how the error toast is reached.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        support(home, R.string.support_paypal);
        assertEquals(home.getString(R.string.support_author_open_error), ShadowToast.getTextOfLatestToast());
    }
}
