/*
 * Filament entry with a 1-based index, a non-negative weight and a colour held as uppercase
 * "#RRGGBB".
 */
package br.com.tortelio.slicerocr.model;

/**
 * Peso e cor bruta do quadrado do filamento.
 */
public record FilamentData(int index, String colorHex, double weightGrams) {
    public FilamentData {
        if (index < 1 || weightGrams < 0d) {
            throw new IllegalArgumentException("Dados de filamento invalidos.");
        }
        // A missing or malformed colour falls back to "#000000" instead of failing. Valid input is
        // uppercased, so "#a1b2c3" becomes "#A1B2C3".
        if (colorHex == null || !colorHex.matches("#[0-9A-Fa-f]{6}")) {
            colorHex = "#000000";
        }
        colorHex = colorHex.toUpperCase();
    }
}
