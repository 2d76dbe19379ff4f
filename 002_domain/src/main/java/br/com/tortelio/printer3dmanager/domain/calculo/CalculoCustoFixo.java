/*
 * Apportions a monthly fixed cost across the units made that month. The constructor rejects a null
 * or negative cost and a unit count of zero or less, which keeps the division in result() from
 * failing.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public record CalculoCustoFixo(BigDecimal custoFixoMensal, int unidadesNoMes) {

    private static final int SCALE = 6;

    public CalculoCustoFixo {
        if (custoFixoMensal == null)
            throw new IllegalArgumentException("Custo fixo mensal é obrigatório");
        if (custoFixoMensal.compareTo(BigDecimal.ZERO) < 0)
            throw new IllegalArgumentException("Custo fixo mensal não pode ser negativo");
        if (unidadesNoMes <= 0)
            throw new IllegalArgumentException("Unidades no mês deve ser maior que zero");
    }

    public BigDecimal result() {
        // Example: 300 over 7 units gives 42.857143 after HALF_UP rounding at six places.
        return custoFixoMensal.divide(BigDecimal.valueOf(unidadesNoMes), SCALE, RoundingMode.HALF_UP);
    }
}
