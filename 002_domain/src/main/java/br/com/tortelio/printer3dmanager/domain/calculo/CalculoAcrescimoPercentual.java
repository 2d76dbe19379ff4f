/*
 * Computes the amount a percentage adds to a base. Both inputs are checked as present and
 * non-negative in the constructor, and then result() returns base times percent/100 at six
 * decimals.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public record CalculoAcrescimoPercentual(BigDecimal base, BigDecimal percentual) {

    private static final int SCALE = 6;

    public CalculoAcrescimoPercentual {
        if (base == null || base.compareTo(BigDecimal.ZERO) < 0)
            throw new IllegalArgumentException("base inválida");
        if (percentual == null || percentual.compareTo(BigDecimal.ZERO) < 0)
            throw new IllegalArgumentException("percentual inválido");
    }

    public BigDecimal result() {
        // The factor is rounded to six places before multiplying, so 12.5% of 200 gives 0.125000 ×
        // 200 = 25.000000. The base itself is not added to the result.
        BigDecimal fator = percentual.divide(BigDecimal.valueOf(100), SCALE, RoundingMode.HALF_UP);
        return base.multiply(fator).setScale(SCALE, RoundingMode.HALF_UP);
    }
}
