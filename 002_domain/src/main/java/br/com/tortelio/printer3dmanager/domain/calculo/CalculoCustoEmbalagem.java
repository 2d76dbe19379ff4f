/*
 * Prices a packaging item times a count. It returns a six-decimal zero whenever the packaging, the
 * count or the unit value leaves nothing to charge.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;

import java.math.BigDecimal;
import java.math.RoundingMode;

public record CalculoCustoEmbalagem(Embalagem embalagem, Integer quantidade) {

    private static final int SCALE = 6;

    public CalculoCustoEmbalagem {
        // A null quantity is normalized to 0, so only negative counts are rejected. Zero is
        // accepted and yields a zero cost.
        if (quantidade == null) {
            quantidade = 0;
        }
        if (quantidade < 0)
            throw new IllegalArgumentException("Quantidade da embalagem não pode ser negativa");
    }

    public BigDecimal result() {
        if (embalagem == null)
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);

        if (quantidade == null || quantidade <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }

        // Embalagem.valor() supplies the unit price, and a null or non-positive value is treated
        // as free rather than as an error. For example, 0.80 × 25 gives 20.000000.
        BigDecimal valorUnitario = embalagem.valor();
        if (valorUnitario == null || valorUnitario.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }

        return valorUnitario.multiply(BigDecimal.valueOf(quantidade))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }
}
