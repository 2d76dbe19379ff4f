/*
 * Print estimates for a sliced file; the boxed Integer counts may be null, unlike primitive
 * fields.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

import java.math.BigDecimal;
import java.time.Duration;

public record SlicingMetrics(
        Duration estimatedTime,
        BigDecimal totalWeightG,
        BigDecimal totalLengthMm,
        Integer plateCount,
        Integer objectCount
) {
}
