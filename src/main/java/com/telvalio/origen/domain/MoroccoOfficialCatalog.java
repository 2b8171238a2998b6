/*
 * Decides whether a found product's manufacturer and brand text names one of a fixed list of
 * operators. matches joins both fields, normalizes them and each list entry the same way, and
 * accepts an entry only when it appears as whole words. Products that are not found, or whose
 * joined text normalizes to nothing, never match.
 */
package com.telvalio.origen.domain;

import com.telvalio.origen.model.ProductData;

import java.text.Normalizer;
import java.util.Locale;

/**
 * This catalog is embedded into the APP. Nothing is loaded from Internet.
 */
public final class MoroccoOfficialCatalog {
  private MoroccoOfficialCatalog() {}

  /**
   * Distinctive operator names, matched as whole phrases against the
   * product's manufacturer and brands.
   */
  private static final String[] DISTINCTIVE_COMPANIES = {
      "DERMAZEN", "LGMZ BOUSKOURA", "LGMZ LISSASFA", "LGSZ",
      "MANAFID AL HOUBOUB", "MINOTERIE ACHARK", "BISCUITERIE MODERNE ZINE", "COMPLEXE ALIMENTAIRE ZINE",
      "NORTH AFRICAN VEGETABLE OIL COMPANY", "BIOCYLAB", "COOPERATIVE KHAIRAT AL MAGHRIB",
      "COOPERATIVE ASSIL OUARGANE", "MARRAKECH COSMETUDE", "COOPERATIVE YACCOUT",
      "LABORATOIRES VINCI", "RAFFINERIE CASABLANCA", "COSUMAR SIDI BENNOUR", "SUNABEL KEK",
      "SURAC KSB", "SUTA", "SUNABEL MBK", "SUCRERIE ZAIO", "LESIEUR CRISTAL", "SPICES MIX",
      "AMA DETERGENT", "LABORATOIRE L OR DE L ORIENT", "SULFONATION", "INTERNATIONAL MODERN LAB",
      "FOODIS", "EGGDOR", "GIE TARGANINE", "BELAROMES", "HADRI PARFUM", "CMC PHARMA",
      "GIGALAB", "SARA PROC", "LABO COMPLET PHARM", "SETEXAM", "IM MEDICARE",
      "RIVA INDUSTRIE", "MAGHREB STEEL", "SONASID JORF LASFAR", "SONASID NADOR", "SOMASTEEL",
      "RIVERA METAL", "NOVACIM", "SUPER CERAME BERRECHID", "SUPER CERAME CASABLANCA",
      "SUPER CERAME KENITRA", "SUPER CERAME TETOUAN", "GHORGHIZ CERAME", "GRAND CERAME",
      "MULTICERAME", "USINE ELECTRIQUE", "INGELEC", "LABEL D ASSEMBLAGE ET DE PRODUCTION",
      "AFRIQUE CABLES", "COLORADO", "POUDROX INDUSTRIES", "TECHNOPURE", "GL DISTRUBTION",
      "PLASTIMA", "OUAFA PLASTIQUE", "CEMA BOIS DE L ATLAS", "MAROC AKHCHAB",
      "PAPETERIE KENITRA", "UNITE DE TRANSFORMATION MEJJAT", "CAISSERIES KENITRA AFZ",
      "CAISSERIES AGADIR", "CAISSERIES MOHAMMADIA", "SICLA"
  };


  public static boolean matches(ProductData data) {
    if (data == null || !data.isFound()) return false;
    // The space keeps the last manufacturer word and the first brand word apart, though a phrase
    // may still span both fields.
    String haystack = normalize(data.getManufacturer() + " " + data.getBrands());
    if (haystack.isEmpty()) return false;
    for (String company : DISTINCTIVE_COMPANIES) {
      // Entries are normalized on each call, so a label reading "Laboratoire L'Or de l'Orient"
      // becomes "LABORATOIRE L OR DE L ORIENT" and matches its entry.
      if (containsWholePhrase(haystack, normalize(company))) return true;
    }
    return false;
  }

  /**
   * Example: "Lesieur-Cristal, S.A." becomes "LESIEUR CRISTAL S A" once accents are stripped,
   * letters are upper-cased and separators are collapsed.
   */
  static String normalize(String raw) {
    if (raw == null) return "";
    String s = Normalizer.normalize(raw, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "");
    // The root locale keeps upper-casing independent of the device language; any letters outside
    // A-Z, Arabic script for instance, turn into spaces.
    return s.toUpperCase(Locale.ROOT)
        .replaceAll("[^A-Z0-9]+", " ")
        .replaceAll("\\s+", " ")
        .trim();
  }

  private static boolean containsWholePhrase(String haystack, String needle) {
    if (needle.isEmpty()) return false;
    // Padding both strings with spaces forces word boundaries: "SUTA" matches "SUTA SA" but not
    // "SUTAX".
    String h = " " + haystack + " ";
    String n = " " + needle + " ";
    return h.contains(n);
  }

}
