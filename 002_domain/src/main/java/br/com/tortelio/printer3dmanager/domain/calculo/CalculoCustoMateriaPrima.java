/*
 * Prices a part's material weight against one or more per-kilogram prices, choosing the price in
 * one of three ways: the highest, the arithmetic mean, or the first in the list. The constructor
 * guarantees a positive weight and a non-empty list of positive prices, so each selector can rely
 * on at least one value. All three selectors route through custoPorPeso, which converts the chosen
 * price to a per-gram price and multiplies it by the weight.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;

public record CalculoCustoMateriaPrima(Integer pesoGramas, List<BigDecimal> valoresPorKg) {

    private static final int SCALE = 6;

    public CalculoCustoMateriaPrima {
        if (pesoGramas == null || pesoGramas <= 0) throw new IllegalArgumentException("pesoGramas deve ser maior que zero");
        if (valoresPorKg == null || valoresPorKg.isEmpty()) throw new IllegalArgumentException("valoresPorKg é obrigatório");
        for (BigDecimal v : valoresPorKg) {
            if (v == null || v.compareTo(BigDecimal.ZERO) <= 0)
                throw new IllegalArgumentException("valor por kg deve ser maior que zero");
        }
    }

    public BigDecimal resultMaximo() {
        // orElseThrow cannot trigger, because the constructor rejects an empty list.
        BigDecimal maxKg = valoresPorKg.stream().max(Comparator.naturalOrder()).orElseThrow();
        return custoPorPeso(maxKg);
    }

    public BigDecimal resultMedia() {
        BigDecimal soma = valoresPorKg.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // The mean is rounded to six places before pricing. For example, 100 and 130 per kg
        // average to 115.000000.
        BigDecimal mediaKg = soma.divide(BigDecimal.valueOf(valoresPorKg.size()), SCALE, RoundingMode.HALF_UP);
        return custoPorPeso(mediaKg);
    }

    public BigDecimal resultPrincipal() {
        // The first element is taken as the main price, so list order decides this selector's
        // result.
        BigDecimal principalKg = valoresPorKg.get(0);
        return custoPorPeso(principalKg);
    }

    private BigDecimal custoPorPeso(BigDecimal valorKg) {
        // The price per gram is rounded to six places first. For example, 115 per kg over 250 g
        // gives 0.115000 × 250 = 28.750000.
        BigDecimal precoPorGrama = valorKg.divide(BigDecimal.valueOf(1000), SCALE, RoundingMode.HALF_UP);
        return precoPorGrama.multiply(BigDecimal.valueOf(pesoGramas)).setScale(SCALE, RoundingMode.HALF_UP);
    }

}
