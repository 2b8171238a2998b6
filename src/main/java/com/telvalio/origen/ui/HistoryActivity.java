/*
 * Shows the saved scan history as a vertical list of text cards built in code. onCreate loads the
 * layout and wires the back and clear buttons, then calls render. render rebuilds the whole list
 * from HistoryRepository.list each time it runs, and clearing wipes the repository before
 * re-rendering. Each card joins an optional corporate alert title, a status title mapped from
 * OriginStatus, the code or a placeholder, and the date, one per line.
 */
package com.telvalio.origen.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvalio.origen.R;
import com.telvalio.origen.data.HistoryRepository;
import com.telvalio.origen.model.OriginStatus;

import java.util.List;

public class HistoryActivity extends LocalizedActivity {

    /**
     * Set in onCreate before the first render call; render empties and refills it on every call.
     */
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        SupportUi.bind(this);
        container = findViewById(R.id.historyContainer);

        findViewById(R.id.buttonBack).setOnClickListener(v -> finish());
        // The store is cleared before render so the list reloads as empty right away.
        findViewById(R.id.buttonClear).setOnClickListener(v -> {
            HistoryRepository.clear(this);
            render();
        });

        render();
    }

    private void render() {
        // Old cards are removed first so repeated renders replace the list instead of appending to
        // it.
        container.removeAllViews();
        List<HistoryRepository.HistoryItem> items = HistoryRepository.list(this);
        // With no items, a single card with the empty-history message is shown in place of the
        // list.
        if (items.isEmpty()) {
            container.addView(itemView(getString(R.string.history_empty)));
            return;
        }

        for (HistoryRepository.HistoryItem item : items) {
            // A code that is blank after trimming, such as "  ", shows the no_code placeholder;
            // any other code is shown as stored, untrimmed.
            String code = item.getCode().trim().isEmpty() ? getString(R.string.no_code) : item.getCode();
            String status = historyStatusTitle(item.getStatus());
            // The alert country is compared case-insensitively, so "ma" and "MA" both pick the MA
            // title, and any country other than MA or IL gets the multi-country title; the alert
            // goes on its own line above the status.
            if (item.hasCorporateAlert()) {
                String alertTitle;
                if ("MA".equalsIgnoreCase(item.getCorporateCountry())) {
                    alertTitle = getString(R.string.corporate_alert_title_ma);
                } else if ("IL".equalsIgnoreCase(item.getCorporateCountry())) {
                    alertTitle = getString(R.string.corporate_alert_title_il);
                } else {
                    alertTitle = getString(R.string.corporate_alert_title_multi);
                }
                status = alertTitle + "\n" + status;
            }
            // Card text lines run in this order: optional alert, status, code, date.
            container.addView(itemView(status + "\n" + code + "\n" + item.getDate()));
        }
    }

    /**
     * Several statuses share a title: Israeli confirmed, made and packed map to the "detected"
     * title, while strong relation, registry and GS1 map to the "link" title. UNKNOWN and any
     * value not listed fall through to the unknown-origin title.
     */
    private String historyStatusTitle(OriginStatus status) {
        switch (status) {
            case SPAIN_CONFIRMED:
                return getString(R.string.status_spain_title);
            case SPAIN_100_CONFIRMED:
                return getString(R.string.status_spain_100_title);
            case MOROCCO_CONFIRMED: return getString(R.string.status_morocco_title);
            case MADE_IN_SPAIN: return getString(R.string.status_made_spain_title);
            case MADE_IN_MOROCCO: return getString(R.string.status_made_morocco_title);
            case PACKED_IN_SPAIN: return getString(R.string.status_packed_spain_title);
            case PACKED_IN_MOROCCO: return getString(R.string.status_packed_morocco_title);
            case GS1_SPAIN_RELATION:
                return getString(R.string.status_gs1_spain_title);
            case GS1_MOROCCO_RELATION:
                return getString(R.string.status_gs1_morocco_title);
            case OTHER_COUNTRY_CONFIRMED:
                return getString(R.string.status_other_country_title);
            case MOROCCO_REGISTRY_MATCH:
                return getString(R.string.detector_morocco_link_title);
            case MOROCCO_STRONG_RELATION:
                return getString(R.string.status_morocco_strong_title);
            case ISRAEL_CONFIRMED:
            case MADE_IN_ISRAEL:
            case PACKED_IN_ISRAEL:
                return getString(R.string.detector_israel_detected_title);
            case ISRAEL_STRONG_RELATION:
            case ISRAEL_REGISTRY_MATCH:
            case GS1_ISRAEL_RELATION:
                return getString(R.string.detector_israel_link_title);
            case CONFLICT: return getString(R.string.status_conflict_title);
            case UNKNOWN:
            default:
                return getString(R.string.result_origin_unknown_title);
        }
    }

    /**
     * Builds one full-width card with 15 sp ink text, a card background, 16 dp padding and a 12 dp
     * bottom margin between cards.
     */
    private TextView itemView(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(this, R.color.ink));
        view.setTextSize(15);
        view.setBackgroundResource(R.drawable.bg_card);
        int pad = dp(16);
        view.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Converts dp to pixels by rounding value × density; for example, 16 dp at density 2.75 gives
     * 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
