/*
 * Calls the legal endpoints over HTTP on one background thread and hands each outcome back on the
 * main thread. fetchCurrent downloads the document for a locale and checks it with
 * LegalDocument.isValid. accept posts that document's type, version and hash, and reports the
 * server's acceptance id and time. Both share one single-thread executor, so an accept queued
 * after a fetch starts only once that fetch has finished. Nothing is thrown to callers: every
 * failure reaches the callback as a short error string.
 */
package com.telvalio.origen.legal;

import android.os.Handler;
import android.os.Looper;

import com.telvalio.origen.BuildConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LegalService {
    /**
     * document is non-null only when error is empty; a rejected or failed fetch gives null plus an
     * error code.
     */
    public interface DocumentCallback { void onResult(LegalDocument document, String error); }
    /**
     * accepted is true only when the reply had both ok and accepted true; acceptanceUuid and
     * acceptedAt are copied from any 2xx reply and may be empty.
     */
    public interface AcceptanceCallback { void onResult(boolean accepted, String acceptanceUuid, String acceptedAt, String error); }

    private static final String BASE = "https://service.example/origen/api/v1/legal/";
    private static final String USER_AGENT = "Example-Origen/" + BuildConfig.VERSION_NAME;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here so callbacks run on the main thread and may touch UI.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public void fetchCurrent(String locale, DocumentCallback callback) {
        executor.execute(() -> {
            LegalDocument document = null;
            String error = "";
            HttpURLConnection connection = null;
            try {
                // The locale is URL-encoded so spaces or other special characters stay inside one
                // query parameter; a null locale throws and ends as network_error.
                URL url = new URL(BASE + "current.php?locale=" + URLEncoder.encode(locale, "UTF-8"));
                connection = open(url, "GET");
                int code = connection.getResponseCode();
                // Any non-2xx status, for example 404, becomes http_404 without the body being
                // read.
                if (code < 200 || code >= 300) {
                    error = "http_" + code;
                } else {
                    JSONObject root = new JSONObject(readBody(connection));
                    JSONObject doc = root.optJSONObject("document");
                    // A 2xx reply still fails unless it has ok true and a document object; the
                    // server's own error text is used then, or server_error if it gives none.
                    if (root.optBoolean("ok", false) && doc != null) {
                        document = new LegalDocument(
                                doc.optString("type", ""),
                                doc.optString("version", ""),
                                doc.optString("locale", ""),
                                doc.optString("title", ""),
                                doc.optString("body", ""),
                                doc.optString("sha256", ""),
                                doc.optString("effective_at", "")
                        );
                        // A document missing type, version, title or body, or carrying a malformed
                        // hash, is dropped so callers never get one they could accept.
                        if (!document.isValid()) {
                            document = null;
                            error = "invalid_document";
                        }
                    } else {
                        error = root.optString("error", "server_error");
                    }
                }
            } catch (Exception ex) {
                // Connection failures, timeouts, malformed JSON and bad URLs all land here alike.
                error = "network_error";
            } finally {
                if (connection != null) connection.disconnect();
            }
            LegalDocument finalDocument = document;
            String finalError = error;
            main.post(() -> callback.onResult(finalDocument, finalError));
        });
    }

    public void accept(LegalDocument document, String installationUuid, String locale, String acceptanceMethod, AcceptanceCallback callback) {
        executor.execute(() -> {
            boolean accepted = false;
            String uuid = "";
            String acceptedAt = "";
            String error = "";
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BASE + "accept.php");
                connection = open(url, "POST");
                // Must be set before getOutputStream, which otherwise refuses to open.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                JSONObject body = new JSONObject();
                // Title and body are not sent.
                body.put("installation_uuid", installationUuid);
                body.put("document_type", document.type);
                body.put("document_version", document.version);
                body.put("document_sha256", document.sha256);
                body.put("app_version", BuildConfig.VERSION_NAME);
                body.put("locale", locale);
                body.put("acceptance_method", acceptanceMethod);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                int code = connection.getResponseCode();
                // The body is read on failure too, so an error reply can supply its own error
                // code.
                String response = readBody(connection);
                if (code < 200 || code >= 300) {
                    try {
                        // The server's error field wins; if the body is not JSON, such as an HTML
                        // 502 page, the result falls back to http_502.
                        error = new JSONObject(response).optString("error", "http_" + code);
                    } catch (Exception ex) {
                        error = "http_" + code;
                    }
                } else {
                    JSONObject root = new JSONObject(response);
                    // A 2xx with ok true but accepted missing is a failure, reported as
                    // acceptance_failed unless the server names an error.
                    accepted = root.optBoolean("ok", false) && root.optBoolean("accepted", false);
                    uuid = root.optString("acceptance_uuid", "");
                    acceptedAt = root.optString("accepted_at", "");
                    if (!accepted) error = root.optString("error", "acceptance_failed");
                }
            } catch (Exception ex) {
                error = "network_error";
            } finally {
                if (connection != null) connection.disconnect();
            }
            boolean finalAccepted = accepted;
            String finalUuid = uuid;
            String finalAcceptedAt = acceptedAt;
            String finalError = error;
            main.post(() -> callback.onResult(finalAccepted, finalUuid, finalAcceptedAt, finalError));
        });
    }

    /**
     * A stalled request fails after about 5 s connecting or 8 s waiting on a read, and is then
     * reported as network_error. ProductLookupService opens its requests the same way.
     */
    public static HttpURLConnection open(URL url, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5_000);
        c.setReadTimeout(8_000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", USER_AGENT);
        return c;
    }

    /**
     * Statuses of 400 and above read the error stream, because getInputStream throws on those; a
     * missing stream gives an empty string. Lines are rejoined with '\n', so each line ends with
     * '\n', including the last.
     */
    public static String readBody(HttpURLConnection connection) throws Exception {
        InputStream input = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
        }
        return out.toString();
    }
}
