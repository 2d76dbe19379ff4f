/*
 * Computes energy cost in two steps. CalculoGastoEnergetico turns power in watts and a duration
 * into watt-hours. CalculoCustoEnergia then combines that figure with the price per kWh. Missing
 * or non-positive inputs return zero with six decimals, and in those cases neither domain
 * calculation is built.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.calculo.CalculoCustoEnergia;
import br.com.tortelio.printer3dmanager.domain.calculo.CalculoGastoEnergetico;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.Objects;

public class CalcularCustoEnergiaUseCase {
    private static final int SCALE = 6;

    public BigDecimal calcular(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");
        // Power is a boxed Integer, so null is checked before the comparison to avoid unboxing it.
        if (input.potenciaW() == null || input.potenciaW() <= 0) {
            return zero();
        }
        // Only a null or exactly zero duration short-circuits here.
        if (input.tempo() == null || input.tempo().isZero()) {
            return zero();
        }
        if (input.custoKwh() == null || input.custoKwh().compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }

        BigDecimal wh = new CalculoGastoEnergetico(input.potenciaW(), input.tempo()).result();
        return new CalculoCustoEnergia(wh, input.custoKwh()).result();
    }

    private static BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record Input(Integer potenciaW, Duration tempo, BigDecimal custoKwh) {
    }
}
