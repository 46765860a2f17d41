/*
 * Unit tests for Money and OfferText: codes are trimmed and upper-cased with EUR as default,
 * amounts round to each currency's decimals, and grouping, symbol and sign placement depend on the
 * currency.
 */
package com.elrevia.rider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoneyTest {

    @Test
    public void codesDefaultToEuro() {
        assertEquals("EUR", Money.code(null));
        assertEquals("EUR", Money.code(" "));
        assertEquals("INR", Money.code(" inr "));
    }

    @Test
    public void roundingFollowsTheUnitsDecimals() {
        // HALF_UP on the exact binary value: 2.675 is stored just below, 2.5 exactly.
        assertEquals("$2.67", Money.formatMoneyIn(2.675, "USD"));
        // LKR has no decimals and the prefix "Rs ", so 2.5 rounds to 3.
        assertEquals("Rs 3", Money.formatMoneyIn(2.5, "LKR"));
        assertEquals("\u00a30.00", Money.formatMoneyIn(Double.NaN, "GBP"));
    }

    @Test
    public void groupingIsInThousandsOrLakhs() {
        // Lakh grouping takes the last three digits, then pairs: 2025500 gives 20,25,500.
        assertEquals("\u20b920,25,500.00", Money.formatMoneyIn(2025500, "INR"));
        assertEquals("\u20b91,23,45,678.00", Money.formatMoneyIn(12345678, "INR"));
        assertEquals("XYZ 2,025,500.00", Money.formatMoneyIn(2025500, "xyz"));
        assertEquals("AED 999.00", Money.formatMoneyIn(999, "AED"));
        // The euro keeps the plain form, with no grouping.
        assertEquals("\u20ac2025500.00", Money.format(2025500, ""));
    }

    @Test
    public void negativesSignOnlyWhatShows() {
        // USD puts the minus before the symbol, EUR after it; -0.004 rounds to 0.00 and loses the
        // sign.
        assertEquals("-$5.80", Money.format(-5.8, "USD"));
        assertEquals("$0.00", Money.formatMoneyIn(-0.004, "USD"));
        assertEquals("\u20ac-5.80", Money.format(-5.8, "EUR"));
    }

    @Test
    public void offerLineCarriesTheCurrency() {
        // An empty code means euro; 2.34 km shows as 2.3km.
        assertEquals("\u20ac4.50 \u00b7 2.3km \u00b7 CASH", OfferText.line(4.5, "", 2.34, "cash"));
        assertEquals("\u20b91,250.00 \u00b7 3.0km \u00b7 UPI", OfferText.line(1250, "INR", 3, "upi"));
        // 1499.6 rounds to Rs 1,500; a null method leaves the last part empty.
        assertEquals("Rs 1,500 \u00b7 0.8km \u00b7 CARD", OfferText.line(1499.6, "lkr", 0.79, "card"));
        assertEquals("CHF 10.00 \u00b7 0.0km \u00b7 ", OfferText.line(10, "chf", 0, null));
    }
}
