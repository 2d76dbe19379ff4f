/*
 * Totals and filaments recovered before an extraction failed. Each total is an OptionalDouble, so
 * missing values stay distinct from zero. All three components are required to be non-null, and
 * the filament list is stored as an immutable copy.
 */
package br.com.tortelio.slicerocr.model;

import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

/**
 * Resultado parcial registrado apenas como contexto de diagnostico em uma extracao incompleta.
 */
public record SlicerExtractionPartialData(
        OptionalDouble totalTimeHours,
        OptionalDouble totalWeightGrams,
        List<FilamentData> filaments) {
    public SlicerExtractionPartialData {
        Objects.requireNonNull(totalTimeHours, "totalTimeHours");
        Objects.requireNonNull(totalWeightGrams, "totalWeightGrams");
        filaments = List.copyOf(Objects.requireNonNull(filaments, "filaments"));
    }

    /**
     * True when any single part is present. An empty OptionalDouble or an empty list counts as
     * absent, but a present value of 0 counts.
     */
    public boolean hasAnyValue() {
        return totalTimeHours.isPresent() || totalWeightGrams.isPresent() || !filaments.isEmpty();
    }
}
