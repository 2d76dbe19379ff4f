/*
 * Computes the percentage by which a model must be scaled to go from its original height to a
 * desired height. Both heights must be present and strictly positive.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record CalculoEscalaModelo(BigDecimal alturaOriginalCm, BigDecimal alturaDesejadaCm) {

    public CalculoEscalaModelo {
        Objects.requireNonNull(alturaOriginalCm, "A altura original é obrigatória.");
        Objects.requireNonNull(alturaDesejadaCm, "A altura desejada é obrigatória.");

        if (alturaOriginalCm.signum() <= 0) throw new IllegalArgumentException("A altura original deve ser maior que zero.");
        if (alturaDesejadaCm.signum() <= 0) throw new IllegalArgumentException("A altura desejada deve ser maior que zero.");

    }

    public BigDecimal percentualEscala() {
        // Cálculo: (Altura Desejada / Altura Original) * 100
        // Dividimos com escala fixa para não gerar dízimas periódicas infinitas
        return alturaDesejadaCm.multiply(new BigDecimal("100"))
                .divide(alturaOriginalCm, 2, RoundingMode.HALF_UP);
    }
}
