/*
 * Aggregates everything extracted from one sliced file, namely slicer, printer, filaments, metrics
 * and file signature, plus warnings and raw evidence strings.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

import java.util.List;
import java.util.Map;

public record SlicerMetadata(
        SlicerInfo slicer,
        String title,
        PrinterMetadata printer,
        List<FilamentMetadata> filaments,
        SlicingMetrics metrics,
        FileSignature signature,
        List<String> warnings,
        Map<String, String> evidence
) {
    public SlicerMetadata {
        // Null collections become empty and others are copied unmodifiable; copyOf throws on null
        // elements, and Map.copyOf also on null keys or values.
        filaments = filaments == null
                ? List.of()
                : List.copyOf(filaments);

        warnings = warnings == null
                ? List.of()
                : List.copyOf(warnings);

        evidence = evidence == null
                ? Map.of()
                : Map.copyOf(evidence);
    }
}
