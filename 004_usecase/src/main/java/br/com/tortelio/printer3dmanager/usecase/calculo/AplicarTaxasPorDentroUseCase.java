/*
 * Grosses a price up so that percentage fees charged on the final price still leave the base
 * intact. Fixed fees are added first, and the sum is then divided by one minus the percentage
 * fraction. Null inputs count as zero, and results carry six decimals with HALF_UP rounding.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public class AplicarTaxasPorDentroUseCase {
    private static final int SCALE = 6;
    private static final BigDecimal CEM = BigDecimal.valueOf(100);

    public BigDecimal calcular(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");
        BigDecimal precoBase = zero(input.precoBase());
        BigDecimal taxasMonetarias = zero(input.taxasMonetarias());
        BigDecimal taxasPercentuais = zero(input.taxasPercentuais());

        BigDecimal base = precoBase.add(taxasMonetarias).setScale(SCALE, RoundingMode.HALF_UP);
        // A zero or negative percentage means no gross-up, so only the rounded base is returned.
        if (taxasPercentuais.compareTo(BigDecimal.ZERO) <= 0) {
            return base;
        }
        // At 100 or more the factor would be zero or negative, which would make the division
        // undefined or invert the sign.
        if (taxasPercentuais.compareTo(CEM) >= 0) {
            throw new IllegalArgumentException("Total de taxas percentuais deve ser menor que 100%");
        }

        // Example: price 90, fixed fees 10, percentage 20 gives base 100.000000 and factor
        // 0.800000, so the result is 125.000000; taking 20% off 125 leaves 100.
        BigDecimal fator = BigDecimal.ONE.subtract(taxasPercentuais.divide(CEM, SCALE, RoundingMode.HALF_UP));
        return base.divide(fator, SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    public record Input(BigDecimal precoBase, BigDecimal taxasMonetarias, BigDecimal taxasPercentuais) {
    }
}
