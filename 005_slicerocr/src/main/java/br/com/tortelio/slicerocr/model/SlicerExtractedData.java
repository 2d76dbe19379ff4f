/*
 * Complete sheet totals with non-negative time in hours, weight in grams and an immutable filament
 * list.
 */
package br.com.tortelio.slicerocr.model;

import java.util.List;

/**
 * Dados principais de uma folha de custo Slicer.
 */
public record SlicerExtractedData(
        double totalTimeHours,
        double totalWeightGrams,
        List<FilamentData> filaments) {
    public SlicerExtractedData {
        if (totalTimeHours < 0d || totalWeightGrams < 0d) {
            throw new IllegalArgumentException("Totais invalidos.");
        }
        // List.copyOf makes the list immutable and throws on a null list or null elements.
        filaments = List.copyOf(filaments);
    }
}
