/*
 * Gives rule tests ProductData and CorporateRelationData values without spelling out their long
 * positional constructors. of() starts from a fresh Product holding defaults, lets the caller's
 * lambda overwrite only the fields a test cares about, then copies every field into the
 * constructor in order. central() is a shortcut built on of(), while alert() builds a verified
 * corporate relation directly with most of its values fixed.
 */
package com.telvalio.origen;

import com.telvalio.origen.model.CorporateRelationData;
import com.telvalio.origen.model.ProductData;

import java.util.function.Consumer;

/** Builds the product records that the rule tests need: a found record, every other field empty. */
public final class Product {
    /**
     * found starts true and source starts as "test"; every other string starts empty rather than
     * null, so a record carries empty text unless a test sets it.
     */
    public boolean found = true;
    public boolean central;
    public boolean manufacturerVerified;
    public String name = "";
    public String brands = "";
    public String origins = "";
    public String places = "";
    public String categories = "";
    public String countries = "";
    public String source = "test";
    public String status = "";
    public String confidence = "";
    public String url = "";
    public String tier = "";
    public String authority = "";
    public String type = "";
    public String manufacturer = "";
    public String manufacturerSource = "";
    public String identitySources = "";
    /**
     * identity starts at 70, not 0; tests that need another identity value set it in their lambda.
     */
    public int identity = 70;
    /**
     * relation alone stays null, so a record has no corporate relation unless a test supplies one,
     * for example from alert().
     */
    public CorporateRelationData relation;

    /**
     * Each call makes a new Product, so settings made for one record never carry over into the
     * next.
     */
    public static ProductData of(Consumer<Product> fields) {
        Product p = new Product();
        fields.accept(p);
        // Arguments follow the ProductData constructor's order. Slots 12 and 17 always get "" and
        // have no field here, so of() cannot set them.
        return new ProductData(p.found, p.name, p.brands, p.origins, p.places, p.categories, p.countries, p.source,
                p.central, p.status, p.confidence, "", p.url, p.tier, p.authority, p.type, "", p.manufacturer,
                p.identity, p.identitySources, p.manufacturerVerified, p.manufacturerSource, p.relation);
    }

    /** A centrally verified record with the given status, confidence, tier, authority and evidence type. */
    public static ProductData central(String status, String confidence, String tier, String authority, String type) {
        // Only central and the five given values change; found stays true and every other field
        // keeps its default.
        return of(p -> {
            p.central = true;
            p.status = status;
            p.confidence = confidence;
            p.tier = tier;
            p.authority = authority;
            p.type = type;
        });
    }

    /** A verified red corporate alert towards a country. */
    public static CorporateRelationData alert(String country, String classification, String confidence,
                                              String entity, String authority) {
        // The three leading flags are true and the level, kind, target role, evidence tier and
        // closing reason are fixed, so callers choose only country, classification, confidence,
        // entity and authority; the other text slots are empty.
        return new CorporateRelationData(true, true, true, "RED", "CORPORATE_RELATION", country, classification,
                "", entity, "", "", "", "MANUFACTURER", confidence, "B_REGISTRY", authority, "", "", "",
                "CORPORATE_RELATION_NOT_PHYSICAL_ORIGIN");
    }
}
