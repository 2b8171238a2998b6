package com.telvalio.origen.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telvalio.origen.App;
import com.telvalio.origen.Product;
import com.telvalio.origen.R;
import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PresentationTest {
    private final Context context = App.context();

    private static AnalysisResult result(OriginStatus status, EvidenceCode... evidence) {
        return new AnalysisResult(status, ConfidenceLevel.LOW, Arrays.asList(evidence));
    }

    private String title(AnalysisResult result, ProductData product, String label) {
        return ResultPresentation.title(context, result, product, label);
    }

    private String string(int id, Object... args) {
        return context.getString(id, args);
    }

    @Test
    public void titles() {
        assertEquals(string(R.string.detector_morocco_detected_title), title(result(OriginStatus.MOROCCO_REGISTRY_MATCH), null, ""));
        assertEquals(string(R.string.detector_israel_link_title), title(result(OriginStatus.ISRAEL_REGISTRY_MATCH), null, ""));
        assertEquals(string(R.string.status_conflict_title), title(result(OriginStatus.CONFLICT), null, ""));
        assertEquals(string(R.string.result_gs1_spain_title), title(result(OriginStatus.GS1_SPAIN_RELATION), null, ""));
        assertEquals(string(R.string.result_origin_confirmed, "ESPAÑA"), title(result(OriginStatus.SPAIN_100_CONFIRMED), null, ""));
        assertEquals(string(R.string.result_packed_confirmed, "ESPAÑA"), title(result(OriginStatus.PACKED_IN_SPAIN), null, ""));
        assertEquals(string(R.string.result_origin_confirmed, "PORTUGAL"), title(result(OriginStatus.OTHER_COUNTRY_CONFIRMED), null, "Portugal"));
        assertEquals(string(R.string.result_other_country_confirmed), title(result(OriginStatus.OTHER_COUNTRY_CONFIRMED), null, ""));
        assertEquals(string(R.string.result_origin_indicated, "ESPAÑA"),
                title(result(OriginStatus.UNKNOWN, EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN), null, ""));
        assertEquals(string(R.string.result_origin_indicated, "FRANCIA"), title(result(OriginStatus.UNKNOWN), Product.of(p -> p.origins = "France"), ""));
        // A short alias after a colon is no match for a longer name that begins with it.
        assertEquals(string(R.string.result_origin_indicated, "CHINA"),
                title(result(OriginStatus.UNKNOWN), Product.of(p -> p.origins = "Origin:Ukraine, Origin:China"), ""));
        assertEquals(string(R.string.result_manufacturing_indicated, "ITALIA"), title(result(OriginStatus.UNKNOWN), null, "Fabricado en Italia"));
        assertEquals(string(R.string.result_origin_unknown_title), title(result(OriginStatus.UNKNOWN), null, "Italia"));
        // A Moroccan origin from the data is never an indicated origin: the name stands in, if known.
        assertEquals("Galletas", title(result(OriginStatus.UNKNOWN), Product.of(p -> {
            p.origins = "Marruecos";
            p.name = "Galletas";
        }), ""));
        assertEquals(string(R.string.result_origin_unknown_title), title(result(OriginStatus.UNKNOWN), Product.of(p -> {
            p.name = "Galletas";
            p.identity = 0;
        }), ""));
    }

    @Test
    public void subtitles() {
        ProductData community = Product.of(p -> {
            p.origins = "France";
            p.tier = "C_COMMUNITY";
            p.source = "";
        });
        assertEquals(string(R.string.result_indicated_community_subtitle, string(R.string.result_source_unknown)),
                ResultPresentation.subtitle(context, result(OriginStatus.UNKNOWN), community, ""));
        assertEquals(string(R.string.result_indicated_subtitle, "Registro"),
                ResultPresentation.subtitle(context, result(OriginStatus.UNKNOWN), Product.of(p -> {
                    p.origins = "France";
                    p.tier = "A_OFFICIAL";
                    p.source = "Registro";
                }), ""));
        assertEquals(string(R.string.status_spain_subtitle), ResultPresentation.subtitle(context, result(OriginStatus.SPAIN_CONFIRMED), null, ""));
        assertEquals(string(R.string.status_morocco_strong_subtitle),
                ResultPresentation.subtitle(context, result(OriginStatus.MOROCCO_STRONG_RELATION), null, ""));
        assertEquals(string(R.string.result_origin_unknown_subtitle), ResultPresentation.subtitle(context, result(OriginStatus.UNKNOWN), null, ""));
    }

    private String next(AnalysisResult result, ProductData product) {
        return ResultPresentation.nextStep(context, result, product, "");
    }

    @Test
    public void nextSteps() {
        assertEquals(string(R.string.next_step_icex_productive), next(result(OriginStatus.MOROCCO_STRONG_RELATION,
                EvidenceCode.COMPANY_MOROCCO_PRESENCE, EvidenceCode.ICEX_PRODUCTIVE_ACTIVITY_MOROCCO), null));
        assertEquals(string(R.string.next_step_morocco_company_presence),
                next(result(OriginStatus.MOROCCO_STRONG_RELATION, EvidenceCode.COMPANY_MOROCCO_PRESENCE), null));
        assertEquals(string(R.string.detector_israel_detected_detail),
                next(result(OriginStatus.ISRAEL_CONFIRMED, EvidenceCode.ICEX_COMPANY_MOROCCO_PRESENCE), null));
        assertEquals(string(R.string.next_step_seasonality_warning), next(result(OriginStatus.GS1_MOROCCO_RELATION,
                EvidenceCode.FRESH_PRODUCE_ORIGIN_LABEL_REQUIRED, EvidenceCode.SPANISH_SEASONALITY_OUT_OF_SEASON), null));
        assertEquals(string(R.string.next_step_conflict), next(result(OriginStatus.CONFLICT), null));
        assertEquals(string(R.string.result_gs1_spain_next), next(result(OriginStatus.GS1_SPAIN_RELATION, EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN), null));
        assertEquals(string(R.string.result_non_morocco_confirmed_next), next(result(OriginStatus.MADE_IN_SPAIN), null));
        assertEquals(string(R.string.result_indicated_next), next(result(OriginStatus.UNKNOWN), Product.of(p -> p.places = "Italia")));
        assertEquals(string(R.string.result_origin_unknown_next), next(result(OriginStatus.UNKNOWN), null));
    }

    @Test
    public void confidenceLines() {
        assertEquals(string(R.string.confidence_icex_company_link), ResultTextMapper.confidenceLine(context,
                result(OriginStatus.MOROCCO_STRONG_RELATION, EvidenceCode.ICEX_COMPANY_MOROCCO_PRESENCE)));
        assertEquals(string(R.string.confidence_product_with_icex_company, string(R.string.confidence_low)),
                ResultTextMapper.confidenceLine(context, result(OriginStatus.GS1_MOROCCO_RELATION, EvidenceCode.ICEX_COMPANY_MOROCCO_PRESENCE)));
        assertEquals(string(R.string.confidence_camara_trade_link),
                ResultTextMapper.confidenceLine(context, result(OriginStatus.UNKNOWN, EvidenceCode.CAMARA_IMPORTER_MOROCCO)));
        assertEquals(string(R.string.confidence_value, string(R.string.confidence_unconfirmed)), ResultTextMapper.confidenceLine(context, null));
    }

    @Test
    public void catalogueLabels() {
        assertEquals(string(R.string.source_telvalio_verified_catalog), PresentationTextMapper.source(context, "  northwind CATÁLOGO verificado "));
        assertEquals("Northwind catálogo verificado 2", PresentationTextMapper.source(context, "Northwind catálogo verificado 2"));
        assertEquals(string(R.string.source_telvalio_central) + " | " + string(R.string.source_telvalio_morocco_registry) + " | x",
                PresentationTextMapper.sourceList(context, "TelvaLio central ; ; TelvaLio Morocco Registry|x"));
        assertEquals(string(R.string.authority_icex), PresentationTextMapper.authority(context, "Oficina Icex Casablanca"));
        assertEquals(string(R.string.evidence_type_official_origin), PresentationTextMapper.evidenceType(context, "official_origin"));
        assertEquals("Raw_Type", PresentationTextMapper.evidenceType(context, " Raw_Type "));
        assertEquals(string(R.string.category_natural_mineral_water), PresentationTextMapper.category(context, "agua mineral natural"));
    }
}
