/*
 * Turns a barcode into a fully populated ProductData when it is one of five listed codes; these
 * map to four records, because two codes share one record. Any other input yields a not-found
 * result instead of null. Each record passes its values to the constructor by position, including
 * a status string and a confidence string. For the codes VerifiedOriginCatalog also recognizes,
 * those strings equal the verdict it returns. Two of the notes state that manufacture in Spain is
 * confirmed, not the origin of every ingredient.
 */
package com.telvalio.origen.domain;

import com.telvalio.origen.model.ProductData;

/**
 * Hand-curated product data for a few specific barcodes.
 */
public final class VerifiedProductCatalog {

    private VerifiedProductCatalog() {
    }

    /**
     * The barcode is reduced to digits before comparison, so separators in the input are ignored.
     * Each branch returns at once, so at most one record is built per call.
     */
    public static ProductData identify(String barcode) {
        String code = digitsOnly(barcode);
        // MADE_IN_SPAIN with MEDIUM confidence, the same pair VerifiedOriginCatalog.resolve
        // returns for this code.
        if (code.equals("8426373578540")) {
            return new ProductData(true,
                    "Limpia salpicaderos spray limón 750 ml",
                    "Aledia", "", "España",
                    "Automoción · limpieza interior · aerosol",
                    "España",
                    "Northwind catálogo verificado",
                    true,
                    "MADE_IN_SPAIN", "MEDIUM",
                    "GTIN exacto identificado en el catálogo del fabricante Aledia/Envasados Xiomara. El fabricante declara que sus productos se fabrican en España; esto confirma fabricación, no el origen de todas las materias primas.",
                    "https://envasadoxiomara.com/marca/aledia/",
                    "B_MANUFACTURER", "Envasados Xiomara", "MANUFACTURER_PRODUCTION",
                    "2026-09-13", "Envasados Xiomara / Romar Global Care",
                    98, "Northwind catálogo verificado", true,
                    "Northwind catálogo verificado");
        }
        // SPAIN_CONFIRMED with HIGH confidence, the same pair VerifiedOriginCatalog returns for
        // this barcode.
        if (code.equals("8437008459103")) {
            return new ProductData(true,
                    "Agua mineral natural",
                    "Agua de Bronchales", "España", "Bronchales (Teruel), España",
                    "Agua mineral natural",
                    "España",
                    "Northwind catálogo verificado",
                    true,
                    "SPAIN_CONFIRMED", "HIGH",
                    "Agua de Bronchales está reconocida oficialmente y vinculada a manantiales de Bronchales (Teruel).",
                    "https://www.aguadebronchales.es/",
                    "A_OFFICIAL", "Registro oficial / fabricante", "OFFICIAL_ORIGIN",
                    "2026-09-13", "Agua de Bronchales",
                    98, "Northwind catálogo verificado", true,
                    "Northwind catálogo verificado");
        }
        // Both barcodes build equal records, and VerifiedOriginCatalog likewise accepts both for
        // the same verdict.
        if (code.equals("8410728180120") || code.equals("8410728100036")) {
            return new ProductData(true,
                    "Agua mineral natural",
                    "Lanjarón", "España", "Sierra Nevada, Granada, España",
                    "Agua mineral natural",
                    "España",
                    "Northwind catálogo verificado",
                    true,
                    "SPAIN_CONFIRMED", "HIGH",
                    "GTIN exacto publicado por la marca y procedencia declarada en Sierra Nevada (Granada).",
                    "https://lanjaron.com/",
                    "A_OFFICIAL", "Lanjarón / registro de aguas", "OFFICIAL_ORIGIN",
                    "2026-09-13", "Aguas Danone España",
                    98, "Northwind catálogo verificado", true,
                    "Northwind catálogo verificado");
        }
        // This code is not among VerifiedOriginCatalog's barcode checks. Unlike the other records,
        // its final argument is a note of its own rather than a repeat of the label string.
        if (code.equals("8480000133724")) {
            return new ProductData(true,
                    "Palitos con frutos secos",
                    "Hacendado", "", "Carlet (Valencia), España",
                    "Panes especiales · palitos con frutos secos",
                    "",
                    "Northwind catálogo verificado",
                    true,
                    "MADE_IN_SPAIN", "HIGH",
                    "Fabricante verificado: Anitín Panes Especiales S.L.U. La UPV documenta una fábrica y procesos de producción de Anitín en Carlet (Valencia). Esto confirma fabricación en España, no el origen de todos los ingredientes.",
                    "https://www.upv.es/contenidos/CCDE/noticia_937055c.html",
                    "B_MANUFACTURER", "Anitín Panes Especiales S.L.U. / Universitat Politècnica de València",
                    "VERIFIED_PRODUCTION_SITE", "2026-09-14", "Anitín Panes Especiales S.L.U.",
                    98, "Northwind catálogo verificado", true,
                    "Etiqueta de producto contrastada + fábrica de Carlet documentada por UPV");
        }
        // Every unlisted code ends here, including the empty string produced from null input. The
        // not-found result carries the same label string the records use.
        return ProductData.notFound("Northwind catálogo verificado");
    }

    /**
     * \D removes every non-digit character, so spaces or hyphens inside a barcode are dropped
     * before the equality checks.
     */
    private static String digitsOnly(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }
}
