/*
 * Static helpers that reduce slicer-reported text, material names and colours to canonical forms
 * for comparison; each returns null when nothing usable remains.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

import java.text.Normalizer;
import java.util.Locale;

public final class MetadataNormalizer {

    private MetadataNormalizer() {
    }

    public static String text(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        // Decomposes accents and drops the marks, lowercases, turns every run of non-alphanumerics
        // into one space and trims, e.g. "  PLA-Mátte+ " becomes "pla matte".
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");

        // Input made only of symbols, such as "---", collapses to an empty string and yields null.
        return normalized.isBlank() ? null : normalized;
    }

    public static String material(String value) {
        var normalized = text(value);
        if (normalized == null) {
            return null;
        }

        // Checks run in this order so specific variants win: "pla matte" and "pla silk" come
        // before plain "pla", and each test is a substring match, so "generic petg hf" gives PETG.
        if (normalized.contains("pla matte")) {
            return "PLA_MATTE";
        }
        if (normalized.contains("pla silk")) {
            return "PLA_SILK";
        }
        if (normalized.contains("petg")) {
            return "PETG";
        }
        if (normalized.contains("tpu")) {
            return "TPU";
        }
        if (normalized.contains("abs")) {
            return "ABS";
        }
        if (normalized.contains("asa")) {
            return "ASA";
        }
        if (normalized.contains("pla")) {
            return "PLA";
        }

        // Unrecognised materials keep their normalized words, uppercased and joined by
        // underscores, e.g. "nylon cf" becomes NYLON_CF.
        return normalized.toUpperCase(Locale.ROOT).replace(' ', '_');
    }

    public static String color(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        var candidate = value.trim().toUpperCase(Locale.ROOT);
        // An eight-digit #RRGGBBAA value drops its last two digits, e.g. "#ff0000cc" becomes
        // "#FF0000".
        if (candidate.matches("#[0-9A-F]{8}")) {
            candidate = candidate.substring(0, 7);
        }

        // Anything else, including colours without the leading # or with three digits, gives null.
        return candidate.matches("#[0-9A-F]{6}") ? candidate : null;
    }
}
