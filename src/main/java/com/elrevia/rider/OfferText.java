package com.elrevia.rider;

import java.util.Locale;

/**
 * Offer strings — the offer card's multi-part line.
 */
final class OfferText {

    private OfferText() { }

    /** "€5.80 · 4.2km · SMS" */
    static String line(double fare, String currency, double km, String via) {
        // Locale.ROOT keeps '.' as the decimal mark; a null via leaves a trailing " · ".
        return Money.format(fare, currency) + " · " + String.format(Locale.ROOT, "%.1fkm", km)
                + " · " + (via == null ? "" : via.toUpperCase(Locale.ROOT));
    }
}
