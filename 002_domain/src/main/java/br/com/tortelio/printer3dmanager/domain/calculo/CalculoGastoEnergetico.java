/*
 * Estimates energy in watt-hours from a device's power and a print duration, scaled by a fixed
 * average-use factor. The power must be positive and the duration present and non-zero.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;

public record CalculoGastoEnergetico(Integer potenciaW, Duration tempoImpressao) {

    private static final int SCALE = 6;
    /**
     * Counts the device as drawing half its rated power on average.
     */
    private static final BigDecimal FATOR_USO_MEDIO = new BigDecimal("0.5");

    public CalculoGastoEnergetico {
        if (potenciaW == null || potenciaW <= 0)
            throw new IllegalArgumentException("Potência do dispositivo deve ser maior que zero");
        if (tempoImpressao == null || tempoImpressao.isZero())
            throw new IllegalArgumentException("Tempo de impressão deve ser maior que zero");
    }

    public BigDecimal result() {
        // The duration is converted to hours from its whole seconds.
        BigDecimal horas = BigDecimal.valueOf(tempoImpressao.getSeconds())
                .divide(BigDecimal.valueOf(3600), SCALE, RoundingMode.HALF_UP);

        // No final rounding is applied, so the scale follows from the multiplication. For example,
        // 200 W for 90 minutes gives 200 × 1.500000 × 0.5 = 150.0000000.
        return BigDecimal.valueOf(potenciaW)
                .multiply(horas)
                .multiply(FATOR_USO_MEDIO);
    }


}
