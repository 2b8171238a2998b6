/*
 * Keeps scan history as one JSON array string in private SharedPreferences. upsert builds an entry
 * from the analysis status and the optional product's corporate relation, puts it first, then
 * copies older entries, skipping the same sessionId, up to the cap, and writes the whole array
 * back. list parses the same array into HistoryItem values with dates formatted for display, and
 * clear removes the key. Reads go through readArray, which turns a missing or unparsable value
 * into an empty array, so no setup call is needed before any method.
 */
package com.telvalio.origen.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.CorporateRelationData;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Historial persistido de escaneos, el más reciente primero; cada sessionId
 * aparece una sola vez y se conservan como máximo MAX_ITEMS entradas.
 */
public final class HistoryRepository {
  private static final String PREFS = "telvalio_origen_history";
  private static final String KEY = "items";
  /**
   * The new entry counts toward this cap, so at most 49 older entries survive each write.
   */
  private static final int MAX_ITEMS = 50;

  private HistoryRepository() {}

  public static final class HistoryItem {
    private final String code;
    private final OriginStatus status;
    private final String date;
    private final boolean corporateAlert;
    private final String corporateCountry;

    public HistoryItem(String code,
        OriginStatus status,
        String date,
        boolean corporateAlert,
        String corporateCountry) {
      this.code = code;
      this.status = status;
      this.date = date;
      this.corporateAlert = corporateAlert;
      // Null becomes empty and whitespace is trimmed, so callers can test for an empty string and
      // need not check for null.
      this.corporateCountry = corporateCountry == null ? "" : corporateCountry.trim();
    }

    public String getCode() { return code; }
    public OriginStatus getStatus() { return status; }
    public String getDate() { return date; }
    public boolean hasCorporateAlert() { return corporateAlert; }
    public String getCorporateCountry() { return corporateCountry; }
  }

  public static void upsert(Context context,
      String sessionId,
      String code,
      AnalysisResult result) {
    // Without product data the entry is stored with no corporate alert and an empty country.
    upsert(context, sessionId, code, result, null);
  }

  public static void upsert(Context context,
      String sessionId,
      String code,
      AnalysisResult result,
      ProductData product) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONArray source = readArray(prefs);
    JSONArray out = new JSONArray();
    try {
      JSONObject item = new JSONObject();
      item.put("sessionId", sessionId);
      item.put("code", code == null ? "" : code);
      item.put("status", result.getStatus().name());
      // Stored as epoch milliseconds; list formats it only when reading, so the shown format
      // follows the locale at read time.
      item.put("timestamp", System.currentTimeMillis());
      CorporateRelationData relation = product == null
          ? null
          : product.getCorporateRelation();
      item.put("corporateAlert",
          relation != null && relation.isVerifiedTargetAlert());
      item.put("corporateCountry", relation == null
          ? ""
          : relation.getTargetCountry());
      out.put(item);
      // Example: with 50 stored entries and a new sessionId, indexes 0 to 48 are copied after the
      // new item and the oldest, at index 49, is dropped; if one stored entry shares the
      // sessionId, it is skipped instead and all 49 others are kept.
      for (int i = 0; i < source.length() && out.length() < MAX_ITEMS; i++) {
        JSONObject old = source.optJSONObject(i);
        // Elements that are not JSON objects are dropped from the rewritten array as well.
        if (old != null && !sessionId.equals(old.optString("sessionId"))) {
          out.put(old);
        }
      }
    } catch (JSONException ignored) {
    }
    prefs.edit().putString(KEY, out.toString()).apply();
  }

  public static List<HistoryItem> list(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONArray array = readArray(prefs);
    List<HistoryItem> items = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject j = array.optJSONObject(i);
      if (j == null) continue;
      // A missing timestamp gives 0, which formats as the epoch start date.
      long ts = j.optLong("timestamp", 0L);
      OriginStatus status;
      try {
        // A stored name that matches no OriginStatus constant falls back to UNKNOWN rather than
        // aborting the whole listing.
        status = OriginStatus.valueOf(j.optString("status", OriginStatus.UNKNOWN.name()));
      } catch (IllegalArgumentException ignored) {
        status = OriginStatus.UNKNOWN;
      }
      items.add(new HistoryItem(
          j.optString("code", ""),
          status,
          DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(ts)),
          j.optBoolean("corporateAlert", false),
          j.optString("corporateCountry", "")));
    }
    return items;
  }

  public static void clear(Context context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
  }

  private static JSONArray readArray(SharedPreferences prefs) {
    String raw = prefs.getString(KEY, "[]");
    try {
      return new JSONArray(raw);
    } catch (JSONException e) {
      // Unparsable stored text reads as an empty history; the next upsert then overwrites it.
      return new JSONArray();
    }
  }
}
