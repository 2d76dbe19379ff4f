/*
 * Printer and nozzle details read from a sliced file, tagged with the MetadataSource they came
 * from.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

import java.math.BigDecimal;

public record PrinterMetadata(
        String manufacturer,
        String model,
        String profile,
        String variant,
        BigDecimal nozzleDiameterMm,
        MetadataSource source
) {
}
