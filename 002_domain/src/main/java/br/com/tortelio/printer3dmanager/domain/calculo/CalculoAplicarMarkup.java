/*
 * Multiplies a non-negative cost by a markup factor and returns the result at six decimals.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public record CalculoAplicarMarkup(BigDecimal custoBase, Float multiplicador) {

    private static final int SCALE = 6;

    public CalculoAplicarMarkup {
        if (custoBase == null || custoBase.compareTo(BigDecimal.ZERO) < 0)
            throw new IllegalArgumentException("Custo base inválido");
        if (multiplicador == null || multiplicador < 0)
            throw new IllegalArgumentException("Markup multiplicador não pode ser negativo");
    }

    public BigDecimal result() {
        // BigDecimal.valueOf takes the Float widened to double, so the factor carries that
        // double's value. For example, 10 × 1.5 gives 15.000000.
        return custoBase.multiply(BigDecimal.valueOf(multiplicador))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }
}
