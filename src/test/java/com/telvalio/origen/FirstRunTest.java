/*
 * Exercises the first launch against the stub service. The legal screen shows the served document,
 * and accept stays disabled until the text has been scrolled to its end. Accepting is recorded by
 * the service and opens the home screen, and exit finishes the screen. A short document can be
 * accepted at once, and a missing document offers a retry that works once the document is served
 * again.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.telvalio.origen.legal.LegalStore;
import com.telvalio.origen.ui.LegalActivity;
import com.telvalio.origen.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Root folder of the stub service's files; tests read and rewrite the served document and the
     * acceptance log under it.
     */
    private Path stub;

    @Before
    public void setUp() throws Exception {
        stub = StubService.start();
    }

    @Test
    public void legalScreenShowsTheServedDocumentAndAcceptsOnlyOnceReadToTheEnd() throws Exception {
        Activity legal = App.launch();
        assertTrue(legal instanceof LegalActivity);
        String served = new String(Files.readAllBytes(stub.resolve("data/legal/en-GB.txt")), StandardCharsets.UTF_8);
        assertEquals("Origen terms of use and privacy", App.text(legal, R.id.legalTitle));
        // The served file is a title, a blank line and the body; the screen shows only the trimmed
        // text after the first blank line.
        assertEquals(served.substring(served.indexOf("\n\n")).trim(), App.text(legal, R.id.legalBody));
        assertEquals("Versión 2026.11", App.text(legal, R.id.legalStatus));

        View accept = legal.findViewById(R.id.buttonLegalAccept);
        NestedScrollView scroll = legal.findViewById(R.id.legalScroll);
        // The served document must be long enough to scroll, otherwise accept would start enabled
        // and the check below would prove nothing.
        assertTrue(scroll.canScrollVertically(1));
        assertFalse(accept.isEnabled());
        // Scrolling by the child's full height reaches the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        App.waitUntil(accept::isEnabled);
    }

    @Test
    public void acceptingRecordsTheAcceptanceAndOpensHome() throws Exception {
        MainActivity home = App.home();
        List<String> accepted = Files.readAllLines(stub.resolve("state/acceptances.tsv"));
        // The last line of the tab-separated log is the newest acceptance; columns 0 and 2 must
        // match the ids LegalStore keeps on the device, and column 7 the first-run button.
        String[] last = accepted.get(accepted.size() - 1).split("\t");
        assertEquals(LegalStore.acceptanceUuid(home), last[0]);
        assertEquals(LegalStore.installationUuid(home), last[2]);
        assertEquals("FIRST_RUN_BUTTON", last[7]);
        for (int id : new int[] {R.id.buttonScan, R.id.buttonHistory, R.id.buttonSettings}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // The footer is found by its tag anywhere under the content view.
        assertNotNull(home.findViewById(android.R.id.content).findViewWithTag("telvalio_support_footer"));

        // A second launch finds the acceptance and stays home.
        assertTrue(App.launch() instanceof MainActivity);
    }

    @Test
    public void exitEndsTheTask() {
        Activity legal = App.launch();
        legal.findViewById(R.id.buttonLegalExit).performClick();
        assertTrue(legal.isFinishing());
    }

    @Test
    public void shortDocumentCanBeAcceptedAtOnce() throws Exception {
        Path document = stub.resolve("data/legal/en-GB.txt");
        byte[] served = Files.readAllBytes(document);
        String text = new String(served, StandardCharsets.UTF_8);
        // Keeps the title and replaces the body with one line, so the text cannot scroll and
        // accept must become enabled without any scrolling.
        Files.write(document, (text.substring(0, text.indexOf("\n\n")) + "\n\nShort terms.\n").getBytes(StandardCharsets.UTF_8));
        try {
            Activity legal = App.launch();
            App.waitUntil(() -> legal.findViewById(R.id.buttonLegalAccept).isEnabled());
        } finally {
            // The original bytes go back even when the wait fails.
            Files.write(document, served);
        }
    }

    @Test
    public void withoutADocumentRetryLoadsItOnceServed() throws Exception {
        Path documents = stub.resolve("data/legal");
        Path aside = stub.resolve("legal-aside");
        // Moving the whole folder aside makes the service fail the document request.
        Files.move(documents, aside);
        Activity legal;
        try {
            legal = App.launch();
            assertEquals(legal.getString(R.string.legal_load_error), App.text(legal, R.id.legalStatus));
            assertEquals(View.VISIBLE, legal.findViewById(R.id.buttonLegalRetry).getVisibility());
            assertFalse(legal.findViewById(R.id.buttonLegalAccept).isEnabled());
        } finally {
            // Restored before pressing retry, so the retry finds the document again.
            Files.move(aside, documents);
        }
        legal.findViewById(R.id.buttonLegalRetry).performClick();
        App.waitUntil(() -> App.text(legal, R.id.legalTitle).equals("Origen terms of use and privacy"));
        assertEquals(View.GONE, legal.findViewById(R.id.buttonLegalRetry).getVisibility());
    }
}
