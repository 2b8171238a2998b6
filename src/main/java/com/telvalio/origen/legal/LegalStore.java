/*
 * Keeps legal acceptance state in app-private SharedPreferences, apart from the installation id
 * stored under the contribution preferences. saveAcceptance records version, hash, acceptance id
 * and time. isAccepted compares a fetched document against that record, so any change of version
 * or hash asks for acceptance again. Writes use commit, so they are on disk before the method
 * returns.
 */
package com.telvalio.origen.legal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class LegalStore {
    private static final String CONTRIB_PREFS = "telvalio_origin_contrib";
    private static final String KEY_APP_UUID = "app_uuid";
    private static final String PREFS = "telvalio_origin_legal";
    private static final String KEY_DOC_VERSION = "document_version";
    private static final String KEY_DOC_SHA = "document_sha256";
    private static final String KEY_ACCEPTANCE_UUID = "acceptance_uuid";
    private static final String KEY_ACCEPTED_AT = "accepted_at";

    private LegalStore() {}

    public static String installationUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONTRIB_PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_APP_UUID, "");
        // The id is created on first use and reused afterwards; a blank stored value counts as
        // missing and is replaced.
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_APP_UUID, uuid).commit();
        }
        return uuid;
    }

    public static boolean isAccepted(Context context, LegalDocument document) {
        if (document == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // All three must hold: same version, same hash ignoring case, and a non-empty acceptance
        // id. A record saved without an id never counts as accepted.
        return document.version.equals(prefs.getString(KEY_DOC_VERSION, ""))
                && document.sha256.equalsIgnoreCase(prefs.getString(KEY_DOC_SHA, ""))
                && !prefs.getString(KEY_ACCEPTANCE_UUID, "").isEmpty();
    }

    /**
     * A null acceptance id is stored as empty, which keeps isAccepted false until a real id is
     * saved; a null time is stored as empty as well.
     */
    public static void saveAcceptance(Context context, LegalDocument document, String acceptanceUuid, String acceptedAt) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_DOC_VERSION, document.version)
                .putString(KEY_DOC_SHA, document.sha256)
                .putString(KEY_ACCEPTANCE_UUID, acceptanceUuid == null ? "" : acceptanceUuid)
                .putString(KEY_ACCEPTED_AT, acceptedAt == null ? "" : acceptedAt)
                .commit();
    }

    public static String acceptedVersion(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DOC_VERSION, "");
    }

    public static String acceptanceUuid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACCEPTANCE_UUID, "");
    }

    public static String acceptedAt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACCEPTED_AT, "");
    }
}
