/*
 * Fetches product records from a remote service, checks a label's registry code against it and
 * uploads label photos, all on one background executor. Public methods do any local work on the
 * calling thread, queue the network part, then copy the result into an effectively final local so
 * the lambda posted to the main Handler can capture it. fetchProduct turns any non-2xx status,
 * ok=false reply or missing product object into an exception, which lookup and
 * verifyMoroccoRegistry swallow to fall back to their default. submitContribution builds its
 * multipart body by hand through field and write, and turns each failure into a message code
 * instead of an exception.
 */
package com.telvalio.origen.network;

import android.os.Handler;
import android.os.Looper;

import com.telvalio.origen.domain.MoroccoRegistryDetector;
import com.telvalio.origen.domain.VerifiedProductCatalog;
import com.telvalio.origen.legal.LegalService;
import com.telvalio.origen.model.CorporateRelationData;
import com.telvalio.origen.model.ProductData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Talks to the same service as LegalService: product look-ups, the Moroccan registry check and
 * label photo contributions. Requests run one at a time on a single background thread, every
 * callback is posted exactly once to the main thread, and failures come back through the callback.
 */
public final class ProductLookupService {
    /**
     * Receives the merged record from lookup, or a merged match or null from
     * verifyMoroccoRegistry, on the main thread.
     */
    public interface ProductCallback { void onResult(ProductData product); }
    /**
     * message is the server's message when ok is true, otherwise its error text, an http_ code or
     * network_error; verdict stays empty unless a 2xx reply carries one.
     */
    public interface ContributionCallback { void onResult(boolean success, String message, String verdict); }

    /**
     * Root for every request; the paths below are appended to it without a leading slash.
     */
    private static final String BASE = "https://service.example/origen/api/v1/";

    /**
     * One worker thread, so requests run in submission order and a slow photo upload holds back
     * any queued look-ups.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts results to the main looper so callbacks can update views directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The built-in catalog's record merged with the service's one. A failed request leaves the
     * catalog's result alone, so the callback never gets null.
     */
    public void lookup(String code, ProductCallback callback) {
        // The catalog is consulted on the caller's thread before queueing, and its answer is the
        // fallback if the request fails.
        ProductData catalog = VerifiedProductCatalog.identify(code);
        executor.execute(() -> {
            ProductData result = catalog;
            try {
                // Any exception from encode, fetchProduct or merge skips this assignment and
                // leaves result as the catalog record.
                result = ProductData.merge(catalog, fetchProduct("products/lookup.php?code=" + encode(code)));
            } catch (Exception ignored) {
            }
            // Copied into a final local because result is reassigned and so cannot be captured by
            // the lambda.
            ProductData finalResult = result;
            main.post(() -> callback.onResult(finalResult));
        });
    }

    /**
     * Asks the service only when the label carries a strong registry signal. A match is merged with
     * current; no signal, no match or an error gives null.
     */
    public void verifyMoroccoRegistry(String code, String labelText, ProductData current, ProductCallback callback) {
        // Even the no-signal answer is posted rather than delivered directly, so the callback
        // never runs inside this call.
        if (!MoroccoRegistryDetector.hasStrongRegistrySignal(labelText)) {
            main.post(() -> callback.onResult(null));
            return;
        }
        // Extracted on the caller's thread; encode turns a null code into an empty parameter.
        String registryCode = MoroccoRegistryDetector.extractRegistryCode(labelText);
        executor.execute(() -> {
            ProductData result = null;
            try {
                ProductData match = fetchProduct("morocco/registry.php?code=" + encode(code)
                        + "&registry_code=" + encode(registryCode));
                // A reply with found false gives null rather than a merge, the same as an error.
                if (match.isFound()) result = ProductData.merge(current, match);
            } catch (Exception ignored) {
            }
            ProductData finalResult = result;
            main.post(() -> callback.onResult(finalResult));
        });
    }

    /**
     * Sends the photo as a multipart POST. On success the verdict is the service's; any failure
     * gives success=false with an error message.
     */
    public void submitContribution(String code, String labelText, String status, File photo, String appUuid,
                                   ContributionCallback callback) {
        executor.execute(() -> {
            // success only turns true after a 2xx reply parses, so every exception path reports
            // false.
            boolean success = false;
            String message;
            String verdict = "";
            HttpURLConnection connection = null;
            try {
                // A random boundary keeps the separator from matching bytes inside the photo or
                // the text fields.
                String boundary = "origen-" + UUID.randomUUID();
                // LegalService.open supplies the connection setup shared with the legal requests.
                connection = LegalService.open(new URL(BASE + "contributions/submit.php"), "POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Both streams close when this block ends, which finishes the request body before
                // getResponseCode reads the reply; a missing photo file fails here and reports
                // network_error.
                try (OutputStream output = connection.getOutputStream(); InputStream input = new FileInputStream(photo)) {
                    field(output, boundary, "code", code);
                    field(output, boundary, "label_text", labelText);
                    field(output, boundary, "status", status);
                    field(output, boundary, "app_uuid", appUuid);
                    // Part order is the four text fields, then the photo part, then the closing
                    // boundary with its trailing double dash.
                    write(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
                            + photo.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                    write(output, "\r\n--" + boundary + "--\r\n");
                }
                int httpCode = connection.getResponseCode();
                String response = LegalService.readBody(connection);
                // A non-2xx status keeps success false; for example 413 with a body of
                // {"error":"too_large"} gives message too_large, while a body that is not JSON
                // leaves http_413.
                if (httpCode < 200 || httpCode >= 300) {
                    message = "http_" + httpCode;
                    try {
                        message = new JSONObject(response).optString("error", message);
                    } catch (Exception ignored) {
                    }
                } else {
                    // A 2xx body that is not JSON throws here, before success is set, and ends as
                    // network_error.
                    JSONObject root = new JSONObject(response);
                    success = root.optBoolean("ok", false);
                    verdict = root.optString("verdict", "");
                    // ok true reads message and ok false reads error, both defaulting to empty,
                    // while verdict is read either way.
                    message = root.optString(success ? "message" : "error", "");
                }
            } catch (Exception ex) {
                // Covers connection, write, read and parse failures alike; the exception itself is
                // dropped.
                message = "network_error";
            } finally {
                // connection is null only when opening failed, so disconnect runs for every opened
                // connection.
                if (connection != null) connection.disconnect();
            }
            boolean finalSuccess = success;
            String finalMessage = message;
            String finalVerdict = verdict;
            main.post(() -> callback.onResult(finalSuccess, finalMessage, finalVerdict));
        });
    }

    /**
     * shutdownNow interrupts the running request and discards queued ones, so their callbacks are
     * never posted, and later calls that reach execute throw RejectedExecutionException.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Runs on the executor thread; each failure surfaces as an exception whose message is an http_
     * code, the server's error or server_error.
     */
    private static ProductData fetchProduct(String path) throws Exception {
        HttpURLConnection connection = LegalService.open(new URL(BASE + path), "GET");
        try {
            int httpCode = connection.getResponseCode();
            if (httpCode < 200 || httpCode >= 300) throw new IllegalStateException("http_" + httpCode);
            JSONObject root = new JSONObject(LegalService.readBody(connection));
            if (!root.optBoolean("ok", false)) throw new IllegalStateException(root.optString("error", "server_error"));
            // getJSONObject throws when product is absent, unlike the opt calls used inside
            // product.
            return product(root.getJSONObject("product"));
        } finally {
            connection.disconnect();
        }
    }

    /** Field names follow ProductData and CorporateRelationData, in snake case. */
    private static ProductData product(JSONObject p) {
        // Missing keys become empty strings, false or 0 through the opt accessors, and a missing
        // corporate_relation object gives a null relation.
        JSONObject c = p.optJSONObject("corporate_relation");
        CorporateRelationData relation = c == null ? null : new CorporateRelationData(
                c.optBoolean("relation_verified"), c.optBoolean("target"), c.optBoolean("alert"),
                c.optString("alert_level"), c.optString("alert_scope"), c.optString("target_country"),
                c.optString("classification"), c.optString("entity_key"), c.optString("entity_name"),
                c.optString("entity_type"), c.optString("entity_country"), c.optString("headquarters_country"),
                c.optString("relation_type"), c.optString("confidence"), c.optString("source_tier"),
                c.optString("authority"), c.optString("verified_at"), c.optString("summary"),
                c.optString("source_url"), c.optString("origin_semantics"));
        // Arguments are positional, so their order must match the ProductData constructor exactly.
        return new ProductData(p.optBoolean("found"), p.optString("name"), p.optString("brands"),
                p.optString("origins"), p.optString("manufacturing_places"), p.optString("categories"),
                p.optString("countries"), p.optString("source"), p.optBoolean("centrally_verified"),
                p.optString("verified_status"), p.optString("verified_confidence"), p.optString("evidence_summary"),
                p.optString("evidence_url"), p.optString("source_tier"), p.optString("authority"),
                p.optString("evidence_type"), p.optString("verified_at"), p.optString("manufacturer"),
                p.optInt("identity_confidence"), p.optString("identity_sources"), p.optBoolean("manufacturer_verified"),
                p.optString("manufacturer_source"), relation);
    }

    /**
     * Writes one text part; a null value becomes an empty part rather than being left out.
     */
    private static void field(OutputStream output, String boundary, String name, String value) throws Exception {
        write(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + (value == null ? "" : value) + "\r\n");
    }

    /**
     * All headers and text parts are written as UTF-8.
     */
    private static void write(OutputStream output, String text) throws Exception {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) throws Exception {
        // Form encoding, so for example "a b&c" becomes a+b%26c; a null value becomes an empty
        // parameter.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
