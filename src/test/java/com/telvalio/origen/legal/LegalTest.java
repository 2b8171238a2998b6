/*
 * Checks legal documents, the local acceptance store and the legal service client. Documents are
 * validated on their own fields, acceptance is stored per context by version and hash, and the
 * service tests run against a local stub whose files are edited, moved away or stopped to force
 * each error string. The finally blocks restore the stub so later steps see it unchanged.
 */
package com.telvalio.origen.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvalio.origen.App;
import com.telvalio.origen.StubService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class LegalTest {
    /**
     * Sixty-four hex digits, the length of a SHA-256 digest in hex, so the validity checks have a
     * well-formed hash.
     */
    private static final String HASH = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";

    private static LegalDocument document(String version, String title, String sha256) {
        return new LegalDocument("terms", version, "es-ES", title, "Body", sha256, "");
    }

    @Test
    public void documentValidity() {
        assertTrue(document("1", "Title", HASH).isValid());
        // Dropping one character or adding the non-hex 'G' makes the hash invalid, as do an empty
        // title or an empty locale with a null body.
        assertFalse(document("1", "Title", HASH.substring(1)).isValid());
        assertFalse(document("1", "Title", HASH.replace('A', 'G')).isValid());
        assertFalse(document("1", "", HASH).isValid());
        assertFalse(new LegalDocument("terms", "1", "", "Title", null, HASH, null).isValid());
    }

    @Test
    public void acceptanceCountsForTheSameVersionAndText() {
        Context context = App.context();
        LegalDocument accepted = document("1", "Title", HASH);
        assertFalse(LegalStore.isAccepted(context, accepted));
        LegalStore.saveAcceptance(context, accepted, "acceptance", "2026-11-01");
        // Acceptance matches version and hash, with hash case ignored and title not compared; a
        // new version, a changed hash or a null document is not accepted.
        assertTrue(LegalStore.isAccepted(context, document("1", "Other title", HASH.toLowerCase())));
        assertFalse(LegalStore.isAccepted(context, document("2", "Title", HASH)));
        assertFalse(LegalStore.isAccepted(context, document("1", "Title", HASH.replace('0', 'f'))));
        assertFalse(LegalStore.isAccepted(context, null));
        // Saving with null arguments leaves the same document no longer accepted.
        LegalStore.saveAcceptance(context, accepted, null, null);
        assertFalse(LegalStore.isAccepted(context, accepted));
        assertEquals(LegalStore.installationUuid(context), LegalStore.installationUuid(context));
    }

    /**
     * The callback stores document and error, and waiting ends once the error is non-null, so
     * success must report "" and not null.
     */
    private static Object[] fetch() {
        Object[] answer = new Object[2];
        new LegalService().fetchCurrent("es-ES", (document, error) -> {
            answer[0] = document;
            answer[1] = error;
        });
        App.waitUntil(() -> answer[1] != null);
        return answer;
    }

    @Test
    public void serviceErrors() throws Exception {
        Path stub = StubService.start();
        Object[] ok = fetch();
        LegalDocument current = (LegalDocument) ok[0];
        assertTrue(current.isValid());
        assertEquals("", ok[1]);

        Path file = stub.resolve("data/legal/es-ES.txt");
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Removing the title line makes the served document invalid, giving "invalid_document".
        Files.write(file, text.replaceFirst("title: [^\n]*\n", "").getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("invalid_document", fetch()[1]);
        } finally {
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        }

        Path aside = stub.resolve("legal-aside");
        // With the legal data moved away the stub answers 500, so no document comes back and the
        // error is "http_500".
        Files.move(stub.resolve("data/legal"), aside);
        try {
            Object[] failed = fetch();
            assertNull(failed[0]);
            assertEquals("http_500", failed[1]);
        } finally {
            Files.move(aside, stub.resolve("data/legal"));
        }

        String[] refused = new String[1];
        // A copy differing only in an older version string is refused by accept with
        // "document_not_current".
        LegalDocument old = new LegalDocument(current.type, "2020.1", current.locale, current.title, current.body,
                current.sha256, current.effectiveAt);
        new LegalService().accept(old, "installation", "es-ES", "TEST", (accepted, uuid, at, error) -> refused[0] = error);
        App.waitUntil(() -> refused[0] != null);
        assertEquals("document_not_current", refused[0]);

        // With the stub stopped, fetch reports "network_error"; the finally block starts it again.
        StubService.stop();
        try {
            assertEquals("network_error", fetch()[1]);
        } finally {
            StubService.start();
        }
    }
}
