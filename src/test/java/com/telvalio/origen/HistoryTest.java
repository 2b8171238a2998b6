/*
 * Scans two codes after accepting the terms, then checks that the history screen lists them newest
 * first with each card's lines in order, and that clearing leaves only the empty-history text.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvalio.origen.ui.HistoryActivity;
import com.telvalio.origen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Each history card is a single TextView whose lines the checks split apart.
     */
    private static String card(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    @Test
    public void listsEachScanNewestFirstAndClears() throws Exception {
        StubService.start();
        MainActivity home = App.home();
        App.result("8437008459103");
        App.result("8437654321007");
        home.findViewById(R.id.buttonHistory).performClick();
        HistoryActivity history = App.follow(home, HistoryActivity.class);
        LinearLayout list = history.findViewById(R.id.historyContainer);

        assertEquals(2, list.getChildCount());
        // The second scan comes first; its lines are the alert title, status title, code and a
        // line containing a digit.
        String[] alert = card(list, 0).split("\n");
        assertEquals(history.getString(R.string.corporate_alert_title_ma), alert[0]);
        assertEquals(history.getString(R.string.status_gs1_spain_title), alert[1]);
        assertEquals("8437654321007", alert[2]);
        assertTrue(alert[3].matches(".*\\d.*"));
        assertEquals(history.getString(R.string.status_spain_title), card(list, 1).split("\n")[0]);
        assertEquals("8437008459103", card(list, 1).split("\n")[1]);

        history.findViewById(R.id.buttonClear).performClick();
        // After clearing, the list holds one card with the empty message instead of no children.
        assertEquals(1, list.getChildCount());
        assertEquals(history.getString(R.string.history_empty), card(list, 0));
    }
}
