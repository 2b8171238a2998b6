/*
 * Decides from a product's name and categories whether it is fresh fruit or vegetables, and
 * whether it falls outside its Spanish growing months. Both public checks use the same steps:
 * searchable builds one normalized text, each entry's aliases are normalized and looked for as
 * whole words, and for the season check the first matching entry in insertion order decides. The
 * catalogue is filled once in the static block and only read afterwards. A product that is null,
 * not found, or matches no alias gives false from the season check; the fresh-produce check may
 * still match generic words.
 */
package com.telvalio.origen.domain;

import com.telvalio.origen.model.ProductData;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SpanishSeasonalityCatalog {

    /**
     * Insertion order matters, because the season lookup stops at the first entry whose alias
     * matches. An alias contained in an earlier entry's text shadows later entries: for "flat
     * peach" the melocoton entry, which lists "peach", wins over paraguaya, so in October the
     * product counts as in season.
     */
    private static final Map<String, Season> PRODUCTS = new LinkedHashMap<>();

    static {
        // Months (1-12) in which each product is considered in season in Spain, with the
        // Spanish, English and French names it is matched by.
        add("aguacate", new String[]{"aguacate", "aguacates", "avocado", "avocados"}, 5,6,7,8,9,10,11);
        add("albaricoque", new String[]{"albaricoque", "albaricoques", "apricot", "apricots"}, 4,5,6,7,8,9);
        add("caqui", new String[]{"caqui", "caquis", "persimmon", "persimmons"}, 1,9,10,11,12);
        add("cereza", new String[]{"cereza", "cerezas", "cherry", "cherries", "cerise", "cerises"}, 5,6,7,8);
        add("chirimoya", new String[]{"chirimoya", "chirimoyas", "cherimoya", "cherimoyas"}, 1,9,10,11,12);
        add("ciruela", new String[]{"ciruela", "ciruelas", "plum", "plums"}, 5,6,7,8,9);
        add("frambuesa", new String[]{"frambuesa", "frambuesas", "raspberry", "raspberries"}, 5,6,7,8,9);
        add("fresa", new String[]{"fresa", "fresas", "freson", "fresones", "strawberry", "strawberries"}, 1,2,3,4,5,6);
        add("granada", new String[]{"granada", "granadas", "pomegranate", "pomegranates"}, 8,9,10,11);
        add("higo", new String[]{"higo", "higos", "fig", "figs"}, 6,7,8,9,10);
        add("kiwi", new String[]{"kiwi", "kiwis"}, 1,2,3,4,9,10,11,12);
        // Several fruits share one key and one month set here. Calling add twice with the same key
        // would replace the earlier entry in the map.
        add("citricos", new String[]{"limon", "limones", "lemon", "lemons", "mandarina", "mandarinas",
                "tangerine", "tangerines", "naranja", "naranjas", "orange", "oranges", "pomelo",
                "pomelos", "grapefruit", "grapefruits"}, 1,2,3,4,5,6,10,11,12);
        add("mango", new String[]{"mango", "mangos"}, 6,7,8,9,10);
        add("manzana", new String[]{"manzana", "manzanas", "apple", "apples"}, 1,2,7,8,9,10,11,12);
        add("melocoton", new String[]{"melocoton", "melocotones", "peach", "peaches",
                "nectarina", "nectarinas", "nectarine", "nectarines"}, 4,5,6,7,8,9,10);
        add("melon", new String[]{"melon", "melones", "cantaloupe", "sandia", "sandias",
                "watermelon", "watermelons"}, 5,6,7,8,9,10);
        add("nispero", new String[]{"nispero", "nisperos", "loquat", "loquats"}, 3,4,5,6);
        add("paraguaya", new String[]{"paraguaya", "paraguayas", "paraguayo", "paraguayos",
                "flat peach", "flat peaches"}, 6,7,8,9);
        add("pera", new String[]{"pera", "peras", "pear", "pears"}, 6,7,8,9,10,11,12);
        add("platano", new String[]{"platano", "platanos", "banana", "bananas"}, 1,2,3,4,5,6,7,8,9,10,11,12);
        add("uva", new String[]{"uva", "uvas", "grape", "grapes"}, 8,9,10,11,12);
        add("calabacin", new String[]{"calabacin", "calabacines", "zucchini", "courgette"}, 1,2,3,4,5,6,7,8,9,10,11,12);
        add("lechuga", new String[]{"lechuga", "lechugas", "lettuce"}, 1,2,3,4,5,6,7,8,9,10,11,12);
        add("pepino", new String[]{"pepino", "pepinos", "cucumber", "cucumbers"}, 1,2,3,4,5,6,7,8,9,10,11,12);
        add("tomate", new String[]{"tomate", "tomates", "tomato", "tomatoes"}, 1,2,3,4,5,6,7,8,9,10,11,12);
        add("zanahoria", new String[]{"zanahoria", "zanahorias", "carrot", "carrots"}, 1,2,3,4,5,6,7,8,9,10,11,12);
    }

    private SpanishSeasonalityCatalog() {
    }

    /**
     * Season drops months outside 1-12, so a wrong number here silently shortens the season
     * instead of failing.
     */
    private static void add(String key, String[] aliases, int... months) {
        PRODUCTS.put(key, new Season(aliases, months));
    }

    /**
     * Returns true when any alias of any entry appears in the text, in any entry order. Otherwise
     * it falls back to generic fruit, vegetable and produce words in Spanish and English. Season
     * months play no part here.
     */
    public static boolean isFreshProduce(ProductData data) {
        String text = searchable(data);
        if (text.isEmpty()) return false;
        for (Season season : PRODUCTS.values()) {
            if (matchesAny(text, season.aliases)) return true;
        }
        return containsWord(text, "fruta") || containsWord(text, "frutas")
                || containsWord(text, "fruit") || containsWord(text, "fruits")
                || containsWord(text, "hortaliza") || containsWord(text, "hortalizas")
                || containsWord(text, "vegetable") || containsWord(text, "vegetables")
                || containsWord(text, "fresh produce") || containsWord(text, "produce");
    }

    public static boolean isOutOfSpanishSeason(ProductData data) {
        // Calendar.MONTH counts from 0, so adding 1 turns January into 1 to match the catalogue's
        // month numbers. The month is taken in the default time zone.
        return isOutOfSpanishSeason(data, Calendar.getInstance().get(Calendar.MONTH) + 1);
    }

    /**
     * Only the first matching entry is consulted, and its answer is returned even if a later entry
     * would say otherwise. A month outside 1-12 makes every matched product count as out of season
     * because active returns false: month 13 with "tomate" gives true.
     */
    public static boolean isOutOfSpanishSeason(ProductData data, int month) {
        String text = searchable(data);
        if (text.isEmpty()) return false;
        for (Season season : PRODUCTS.values()) {
            if (matchesAny(text, season.aliases)) return !season.active(month);
        }
        return false;
    }

    private static String searchable(ProductData data) {
        // A missing or not-found product yields an empty string, which both public checks treat as
        // no match.
        if (data == null || !data.isFound()) return "";
        // Name and categories are joined with a space, so the last word of one and the first word
        // of the other stay separate words.
        return normalize(data.getProductName() + " " + data.getCategories());
    }

    private static boolean matchesAny(String text, String[] aliases) {
        // Each alias is normalized on every call so it compares in the same accent-free lowercase
        // form as the text. For example, "flat peach" stays two words separated by one space.
        for (String alias : aliases) if (containsPhrase(text, normalize(alias))) return true;
        return false;
    }

    private static boolean containsPhrase(String text, String phrase) {
        if (phrase.isEmpty()) return false;
        // Padding both sides with spaces makes this a whole-word match on normalized text: "pera"
        // matches "pera conferencia" but not "esperanza". Multi-word phrases work because
        // normalize leaves exactly one space between words.
        return (" " + text + " ").contains(" " + phrase + " ");
    }

    private static boolean containsWord(String text, String word) { return containsPhrase(text, word); }

    private static String normalize(String value) {
        // Decomposes accented letters, strips the combining marks and lowercases with the root
        // locale. It then turns each run of characters that are neither letters nor digits into
        // one space and trims, so "Plátanos (Canarias)/IGP" becomes "platanos canarias igp".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * One catalogue entry: its aliases plus a month lookup table.
     */
    private static final class Season {
        final String[] aliases;
        /**
         * Indexed directly by month number 1-12; slot 0 is never set.
         */
        final boolean[] months = new boolean[13];

        Season(String[] aliases, int... months) {
            this.aliases = aliases;
            for (int month : months) if (month >= 1 && month <= 12) this.months[month] = true;
        }

        /**
         * The range check comes first, so an out-of-range month returns false instead of indexing
         * past the array.
         */
        boolean active(int month) { return month >= 1 && month <= 12 && months[month]; }
    }
}
