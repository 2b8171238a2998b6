/*
 * Immutable legal document record. The constructor turns null fields into empty strings and
 * lowercases the hash, so isValid only has to check for emptiness and a lowercase 64-digit hex
 * pattern.
 */
package com.telvalio.origen.legal;

public final class LegalDocument {
    public final String type;
    public final String version;
    public final String locale;
    public final String title;
    public final String body;
    public final String sha256;
    public final String effectiveAt;

    public LegalDocument(String type, String version, String locale, String title, String body, String sha256, String effectiveAt) {
        this.type = s(type);
        this.version = s(version);
        this.locale = s(locale);
        this.title = s(title);
        this.body = s(body);
        this.sha256 = s(sha256).toLowerCase();
        this.effectiveAt = s(effectiveAt);
    }

    public boolean isValid() {
        // Locale and effectiveAt are not checked and may be empty.
        return !type.isEmpty() && !version.isEmpty() && !title.isEmpty() && !body.isEmpty() && sha256.matches("[0-9a-f]{64}");
    }

    private static String s(String v) { return v == null ? "" : v; }
}
