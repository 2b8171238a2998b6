package com.telvalio.origen.domain;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local detector for Moroccan food-registry identifiers in label text.
 */
public final class MoroccoRegistryDetector {

  /** ONSSA approval prefixes. */
  private static final String ONSSA_PREFIX =
      "(?:AAA|ALA|CAPV|CFL|CLBP|CT|EC|EPTCE|ES|FLC|FLF|HFO|HGO|JN|JNB|MGC|MGM|MGTO|MGTR|PAC|PAR|PAV|PBBP|PVCS|SA|SCCL|TCL)";

  /**
   * An ONSSA prefix followed by dot-separated number groups, e.g.
   *   SA.123.12.1234
   *
   * The prefix must not be glued to other letters or digits.
   */
  private static final Pattern ONSSA_APPROVAL = Pattern.compile(
      "(?:^|[^A-Z0-9])" + ONSSA_PREFIX + "\\s*\\.\\s*\\d{1,3}(?:\\s*\\.\\s*\\d{1,4}){1,2}"
          + "(?:\\s*\\.\\s*\\d{2})?(?:[^A-Z0-9]|$)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Specific known establishment codes (AGR 1172, AGR 4389, NC 2081).
   */
  private static final Pattern KNOWN_ESTABLISHMENT_CODE = Pattern.compile(
      "(?:^|[^A-Z0-9])(?:AGR\\s*[-.:/]?\\s*(?:1172|4389)|"
          + "NC\\s*[-.:/]?\\s*2081)(?:[^A-Z0-9]|$)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Country names in several languages and in Arabic script. They match anywhere, even inside
   * longer words.
   */
  private static final Pattern MOROCCO_TOKEN = Pattern.compile(
      "(?:marruecos|morocco|maroc|marokko|marocco|marrocos|maroko|المغرب)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Moroccan phone prefix, a major Moroccan city or a .ma address.
   */
  private static final Pattern MOROCCO_CONTACT = Pattern.compile(
      "(?:(?:\\+|00)212|(?:^|[^A-Z0-9])(?:casablanca|rabat|tanger|tangier|agadir|marrakech|marrakesh|fes|meknes|kenitra|oujda|tetouan|nador|berrechid)(?:[^A-Z0-9]|$)|(?:https?://|www\\.)?[^\\s/]+\\.ma(?:[^A-Z0-9]|$))",
      Pattern.CASE_INSENSITIVE);

  private MoroccoRegistryDetector() {
  }

  /**
   * Detects one of the known establishment codes.
   */
  public static boolean hasExactOfficialEstablishmentSignal(String rawText) {
    String text = normalize(rawText);
    return KNOWN_ESTABLISHMENT_CODE.matcher(text).find();
  }

  /**
   * Detects an ONSSA number even when the product label omits the word "Maroc".
   */
  public static boolean hasOnssaApprovalNumber(String rawText) {
    return ONSSA_APPROVAL.matcher(normalize(rawText)).find();
  }

  public static boolean hasMoroccoContext(String rawText) {
    String text = normalize(rawText);
    // Either a country name or a Moroccan contact detail counts as context.
    return MOROCCO_TOKEN.matcher(text).find() || MOROCCO_CONTACT.matcher(text).find();
  }

  /** Returns a minimally normalised identifier, or an empty string when none is present. */
  public static String extractRegistryCode(String rawText) {
    // Works on the raw text rather than normalize(), so the returned code keeps the label's own
    // characters until cleanCode. Only non-breaking spaces become ordinary spaces, as in
    // normalize(), so the \s gaps in the patterns match them.
    String text = rawText == null ? "" : rawText.replace('\u00a0', ' ');
    // A known establishment code takes precedence over an ONSSA number when both appear.
    Matcher establishment = KNOWN_ESTABLISHMENT_CODE.matcher(text);
    if (establishment.find()) {
      return cleanCode(establishment.group());
    }
    Matcher onssa = ONSSA_APPROVAL.matcher(text);
    if (onssa.find()) {
      return cleanCode(onssa.group());
    }
    return "";
  }

  private static String cleanCode(String raw) {
    if (raw == null) return "";
    // For example, " agr - 1172," becomes "AGR-1172". The code is upper-cased, edge punctuation is
    // stripped, spaces around separators are removed and inner spaces are collapsed.
    return raw.toUpperCase(Locale.ROOT)
        .trim()
        .replaceAll("^[^A-Z0-9]+|[^A-Z0-9]+$", "")
        .replaceAll("\\s*([./:-])\\s*", "$1")
        .replaceAll("\\s+", " ");
  }

  /**
   * Returns true only for a strong detection:
   * - exact known establishment/customs code, or
   * - ONSSA approval number plus explicit Morocco context on the label.
   */
  public static boolean hasStrongRegistrySignal(String rawText) {
    // A known establishment code is enough alone. An ONSSA number also needs Morocco context on
    // the label to count.
    if (hasExactOfficialEstablishmentSignal(rawText)) return true;
    return hasOnssaApprovalNumber(rawText) && hasMoroccoContext(rawText);
  }

  private static String normalize(String raw) {
    String source = raw == null ? "" : raw;
    // Removes accents so that "Fès" or "Méknès" match the plain city names in the patterns.
    String decomposed = Normalizer.normalize(source, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "");
    // Non-breaking spaces become ordinary spaces so the \s gaps in the patterns match them.
    return decomposed.toLowerCase(Locale.ROOT)
        .replace('\u00a0', ' ')
        .replaceAll("\\s+", " ")
        .trim();
  }
}
