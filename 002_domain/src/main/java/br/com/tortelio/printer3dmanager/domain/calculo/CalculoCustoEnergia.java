/*
 * Turns an energy use in watt-hours and a price per kWh into a cost. Both inputs must be strictly
 * positive.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public record CalculoCustoEnergia(BigDecimal gastoEnergeticoWh, BigDecimal custoKwh) {

    private static final int SCALE = 6;

    public CalculoCustoEnergia {
        if (gastoEnergeticoWh == null || gastoEnergeticoWh.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Gasto energético deve ser maior que zero");
        }
        if (custoKwh == null || custoKwh.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Custo kWh deve ser maior que zero");
        }
    }

    public BigDecimal result() {
        // Multiplying before dividing by 1000 converts Wh to kWh with a single rounding to six
        // places. For example, 150 Wh at 0.85 gives 127.5/1000 = 0.127500.
        return gastoEnergeticoWh
                .multiply(custoKwh)
                .divide(BigDecimal.valueOf(1000), SCALE, RoundingMode.HALF_UP);
    }
}
