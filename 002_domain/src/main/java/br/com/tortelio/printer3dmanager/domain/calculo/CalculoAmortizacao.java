/*
 * Spreads a device's value over vidaUtil and charges the share for one print. The value divided by
 * vidaUtil gives a rate, which is multiplied by the print time in hours and rounded to four
 * decimals.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;

public record CalculoAmortizacao(BigDecimal valorDispositivo, Integer vidaUtil, Duration tempoImpressao) {

    private static final int SCALE = 6;

    public CalculoAmortizacao {
        if (valorDispositivo == null || valorDispositivo.signum() <= 0)
            throw new IllegalArgumentException("valor do dispositivo é obrigatório");
        if (vidaUtil == null || vidaUtil <= 0)
            throw new IllegalArgumentException("vida útil deve ser maior que zero");

        // A missing duration becomes zero, so result() returns 0.0000 instead of failing.
        if (tempoImpressao == null || tempoImpressao.isZero()) tempoImpressao = Duration.ZERO;
    }

    public BigDecimal result() {
        // The duration is converted to hours from its whole seconds. For example, 1200 over 2000
        // gives 0.600000, and 0.600000 × 1.5 = 0.9000.
        BigDecimal horasImpressao = BigDecimal.valueOf(tempoImpressao.getSeconds())
                .divide(BigDecimal.valueOf(3600), SCALE, RoundingMode.HALF_UP);

        BigDecimal valorPorHora = valorDispositivo
                .divide(BigDecimal.valueOf(vidaUtil), SCALE, RoundingMode.HALF_UP);

        return valorPorHora.multiply(horasImpressao).setScale(4, RoundingMode.HALF_UP);
    }
}
