/*
 * Totals accessory cost by pairing a quantity map with a unit-price map keyed by the same UUIDs.
 * The constructor only requires both maps to be present, and result() walks the quantity map.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;

public record CalculoCustoAcessorios(Map<UUID, Integer> qtdPorAcessorio, Map<UUID, BigDecimal> valorUnitarioPorAcessorio) {

    private static final int SCALE = 6;

    public CalculoCustoAcessorios {
        if (qtdPorAcessorio == null)
            throw new IllegalArgumentException("Mapa de quantidades é obrigatório");
        if (valorUnitarioPorAcessorio == null)
            throw new IllegalArgumentException("Mapa de valores unitários é obrigatório");
    }

    public BigDecimal result() {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<UUID, Integer> e : qtdPorAcessorio.entrySet()) {
            UUID id = e.getKey();
            // Null or non-positive quantities are skipped. An id with no price, or a price of zero
            // or less, adds nothing, so mismatched keys never throw.
            int qtd = e.getValue() == null ? 0 : e.getValue();
            if (qtd <= 0) continue;
            BigDecimal unit = valorUnitarioPorAcessorio.get(id);
            if (unit != null && unit.compareTo(BigDecimal.ZERO) > 0) {
                // Example: quantities {a:2, b:3} with prices {a:1.50} give 3.00, because b has no
                // price. Rounding to six decimals happens once, at the end.
                total = total.add(unit.multiply(BigDecimal.valueOf(qtd)));
            }
        }
        return total.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
