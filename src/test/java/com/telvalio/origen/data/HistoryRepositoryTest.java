/*
 * Exercises the scan history store through its static upsert and list calls on a Robolectric
 * application context, so entries persist in real shared preferences between calls in a test. Each
 * test writes through upsert and reads back with list, checking order, one entry per session, the
 * fifty-entry cap and recovery from unreadable stored data.
 */
package com.telvalio.origen.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvalio.origen.Product;
import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the status matters to these checks, so confidence is fixed at LOW and evidence is
     * empty.
     */
    private static AnalysisResult result(OriginStatus status) {
        return new AnalysisResult(status, ConfidenceLevel.LOW, Collections.emptyList());
    }

    @Test
    public void newestFirstAndOneEntryPerSession() {
        ProductData alert = Product.of(p -> p.relation = Product.alert("IL", "IL_CORPORATE_CONTROL", "HIGH", "A", ""));
        HistoryRepository.upsert(context, "a", "111", result(OriginStatus.SPAIN_CONFIRMED));
        HistoryRepository.upsert(context, "b", "222", result(OriginStatus.UNKNOWN), alert);
        // Upserting session "a" again replaces its earlier entry and moves it to the front: two
        // items remain, "a" first with the newer status.
        HistoryRepository.upsert(context, "a", "111", result(OriginStatus.MOROCCO_CONFIRMED));
        List<HistoryRepository.HistoryItem> items = HistoryRepository.list(context);
        assertEquals(2, items.size());
        assertEquals("111", items.get(0).getCode());
        assertEquals(OriginStatus.MOROCCO_CONFIRMED, items.get(0).getStatus());
        assertFalse(items.get(0).hasCorporateAlert());
        assertTrue(items.get(1).hasCorporateAlert());
        assertEquals("IL", items.get(1).getCorporateCountry());
    }

    @Test
    public void keepsTheFiftyNewest() {
        // Sixty distinct sessions: the oldest ten, code0 to code9, are dropped, leaving code59
        // first and code10 last.
        for (int i = 0; i < 60; i++) HistoryRepository.upsert(context, "s" + i, "code" + i, result(OriginStatus.UNKNOWN));
        List<HistoryRepository.HistoryItem> items = HistoryRepository.list(context);
        assertEquals(50, items.size());
        assertEquals("code59", items.get(0).getCode());
        assertEquals("code10", items.get(49).getCode());
    }

    @Test
    public void unreadableStoreReadsAsEmptyAndIsOverwritten() {
        // Malformed JSON written straight under the store's key must read as an empty list, and
        // the next upsert overwrites it.
        context.getSharedPreferences("telvalio_origen_history", Context.MODE_PRIVATE).edit()
                .putString("items", "{broken").commit();
        assertTrue(HistoryRepository.list(context).isEmpty());
        HistoryRepository.upsert(context, "a", "111", result(OriginStatus.SPAIN_CONFIRMED));
        assertEquals(1, HistoryRepository.list(context).size());

        // A status name the enum lacks is read back as UNKNOWN instead of failing the whole list.
        context.getSharedPreferences("telvalio_origen_history", Context.MODE_PRIVATE).edit()
                .putString("items", "[{\"sessionId\":\"x\",\"code\":\"1\",\"status\":\"GONE\"}]").commit();
        assertEquals(OriginStatus.UNKNOWN, HistoryRepository.list(context).get(0).getStatus());
    }
}
