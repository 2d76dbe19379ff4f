/*
 * Filament data read from a sliced file for one slot, with its usage figures and the
 * MetadataSource it came from.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

import java.math.BigDecimal;

public record FilamentMetadata(
        int slot,
        String vendor,
        String material,
        String colorHex,
        String profile,
        BigDecimal diameterMm,
        BigDecimal densityGcm3,
        BigDecimal usedWeightG,
        BigDecimal usedLengthMm,
        MetadataSource source
) {
}
