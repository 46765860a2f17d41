/*
 * Turns a currency code and a double amount into display text. unit maps the code to a Unit
 * holding symbol, decimal places and grouping style. figure rounds the absolute amount to those
 * decimals and group inserts separators, then formatMoneyIn adds the minus sign and symbol. format
 * takes a shorter, ungrouped path for EUR alone.
 */
package com.elrevia.rider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Currency-aware money formatting: per-unit symbols/decimals and the Indian
 * (lakh/crore) digit grouping, so rupees render as "₹20,25,500.00".
 * Pure text logic.
 */
public final class Money {

    private Money() { }

    /**
     * The symbol is prepended verbatim, so text symbols carry their own trailing space; indian
     * switches to pairs of digits above the last three.
     */
    static final class Unit {
        final String code;
        final String symbol;
        final int decimals;
        final boolean indian;

        Unit(String code, String symbol, int decimals, boolean indian) {
            this.code = code;
            this.symbol = symbol;
            this.decimals = decimals;
            this.indian = indian;
        }
    }

    private static final Unit EUR = new Unit("EUR", "\u20ac", 2, false);
    private static final Unit GBP = new Unit("GBP", "\u00a3", 2, false);
    private static final Unit USD = new Unit("USD", "$", 2, false);
    private static final Unit AED = new Unit("AED", "AED ", 2, false);
    private static final Unit INR = new Unit("INR", "\u20b9", 2, true);
    private static final Unit LKR = new Unit("LKR", "Rs ", 0, false);

    /**
     * Null, blank or "eur" in any case yield the shared EUR constant, which format compares by
     * identity. An unknown code such as "xyz" gets a fresh unit with symbol "XYZ ", two decimals
     * and thousands grouping.
     */
    static Unit unit(String currency) {
        String c = currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT);
        if (c.isEmpty()) c = "EUR";
        switch (c) {
            case "GBP":
                return GBP;
            case "USD":
                return USD;
            case "AED":
                return AED;
            case "INR":
                return INR;
            case "LKR":
                return LKR;
            case "EUR":
                return EUR;
            default:
                return new Unit(c, c + " ", 2, false);
        }
    }

    /** The normalized upper-case code for a currency; empty or null means "EUR". */
    public static String code(String currency) {
        return unit(currency).code;
    }

    /** EUR as "€%.2f"; every other unit via {@link #formatMoneyIn}. */
    public static String format(double amount, String currency) {
        Unit u = unit(currency);
        if (u == EUR) {
            // No grouping or sign handling here: -5 gives "€-5.00" and 2025500 gives
            // "€2025500.00".
            return String.format(Locale.ROOT, "\u20ac%.2f", amount);
        }
        return formatMoneyIn(amount, u.code);
    }

    /**
     * Exact money figure in the currency — any magnitude, grouped per its
     * unit, no K/M/B shorthand, "-" for negatives that don't round to zero.
     * Unknown codes render as "XYZ 2,025,500.00".
     */
    public static String formatMoneyIn(double amount, String currency) {
        Unit u = unit(currency);
        String num = figure(amount, u);
        // The sign is decided after rounding, so -0.004 in USD gives "$0.00" rather than "-$0.00";
        // NaN and infinities render as zero.
        boolean neg = !Double.isNaN(amount) && !Double.isInfinite(amount) && amount < 0
                && hasNonZeroDigit(num);
        return (neg ? "-" : "") + u.symbol + num;
    }

    static String figure(double amount, Unit u) {
        double n = Double.isNaN(amount) || Double.isInfinite(amount) ? 0.0 : amount;
        // BigDecimal(double) keeps the exact binary value, so HALF_UP acts on it: 2.675 is stored
        // just below that and rounds to 2.67. With zero decimals, as for LKR, plain has no dot and
        // frac stays empty.
        BigDecimal rounded = new BigDecimal(Math.abs(n))
                .setScale(u.decimals, RoundingMode.HALF_UP);
        String plain = rounded.toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        String frac = dot < 0 ? "" : plain.substring(dot + 1);
        String grouped = group(whole, ',', u.indian);
        return grouped + (frac.isEmpty() ? "" : "." + frac);
    }

    /** Groups the integer digits: thousands, or lakh (12,34,567). */
    static String group(String digits, char sep, boolean indian) {
        if (digits.length() <= 3) return digits;
        StringBuilder sb = new StringBuilder();
        if (!indian) {
            for (int i = 0; i < digits.length(); i++) {
                // A separator precedes each digit whose remaining count is a multiple of three:
                // "2025500" becomes "2,025,500".
                if (i > 0 && (digits.length() - i) % 3 == 0) sb.append(sep);
                sb.append(digits.charAt(i));
            }
            return sb.toString();
        }
        // The last three digits stand alone and the rest split in pairs from the right, so
        // "2025500" becomes "20,25,500".
        String last3 = digits.substring(digits.length() - 3);
        String rest = digits.substring(0, digits.length() - 3);
        for (int i = 0; i < rest.length(); i++) {
            if (i > 0 && (rest.length() - i) % 2 == 0) sb.append(sep);
            sb.append(rest.charAt(i));
        }
        sb.append(sep).append(last3);
        return sb.toString();
    }

    private static boolean hasNonZeroDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '1' && c <= '9') return true;
        }
        return false;
    }
}
