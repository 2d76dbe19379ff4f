/*
 * Subtracts unit cost from sale price to give gross profit per unit, after checking that both are
 * present and non-negative.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record CalculoLucroBruto(BigDecimal precoVenda, BigDecimal custoUnitario) {

    private static final int SCALE = 6;

    public CalculoLucroBruto {
        precoVenda    = nnNonNeg(precoVenda, "precoVenda");
        custoUnitario = nnNonNeg(custoUnitario, "custoUnitario");
    }

    public BigDecimal result() {
        // The result can be negative when cost exceeds price, as in 20 − 25.5 = −5.500000. Only
        // the inputs are checked for sign.
        return precoVenda.subtract(custoUnitario)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal nnNonNeg(BigDecimal v, String field) {
        Objects.requireNonNull(v, field + " é obrigatório");
        if (v.signum() < 0) throw new IllegalArgumentException(field + " não pode ser negativo");
        return v;
    }
}
