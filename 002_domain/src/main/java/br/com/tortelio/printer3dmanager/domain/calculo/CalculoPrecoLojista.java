/*
 * Derives precoLojista as a fixed percentage of precoConsumidor, 50% by default.
 * normalizePercentOrDefault turns raw percentage input, whether given as a fraction or a percent,
 * into a value from 0 to 100.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record CalculoPrecoLojista(
        BigDecimal precoConsumidor,
        BigDecimal percentualAtacado
) {

    private static final int SCALE = 6;
    private static final BigDecimal DEFAULT_ATACADO = new BigDecimal("50.0");

    /**
     * A null percentualAtacado falls back to 50.0. The accepted range is above 0 up to and
     * including 100, so 0 throws.
     */
    public CalculoPrecoLojista(BigDecimal precoConsumidor, BigDecimal percentualAtacado) {
        this.precoConsumidor = nnNonNeg(precoConsumidor, "precoConsumidor");
        if (percentualAtacado == null) {
            percentualAtacado = DEFAULT_ATACADO;
        }
        if (percentualAtacado.signum() <= 0 || percentualAtacado.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new IllegalArgumentException("percentualAtacado deve estar entre 0 e 100");
        }
        this.percentualAtacado = percentualAtacado;
    }

    public BigDecimal taxa() {
        return percentualAtacado.divide(BigDecimal.valueOf(100), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Example: precoConsumidor 20.00 at 50.0% gives a taxa of 0.500000 and a result of 10.000000.
     */
    public BigDecimal result() {
        return precoConsumidor.multiply(taxa()).setScale(SCALE, RoundingMode.HALF_UP);
    }

    public static CalculoPrecoLojista default50(BigDecimal precoConsumidor) {
        return new CalculoPrecoLojista(precoConsumidor, DEFAULT_ATACADO);
    }

    private static BigDecimal nnNonNeg(BigDecimal v, String field) {
        Objects.requireNonNull(v, field + " é obrigatório");
        if (v.signum() < 0) throw new IllegalArgumentException(field + " não pode ser negativo");
        return v;
    }

    /**
     * Exactly 0 and exactly 1 both count as fractions, so 1 becomes 100 and 0 stays 0. The value
     * is then clamped to [0, 100], so 0.35 gives 35.00 and 150 gives 100. A null raw with a null
     * defaultPct fails on the first comparison.
     */
    public static BigDecimal normalizePercentOrDefault(BigDecimal raw, BigDecimal defaultPct) {
        var pct = raw == null ? defaultPct : raw;
        // Valores entre 0 e 1 são tratados como fração e convertidos para percentual.
        if (pct.compareTo(BigDecimal.ZERO) >= 0 && pct.compareTo(BigDecimal.ONE) <= 0) {
            pct = pct.multiply(BigDecimal.valueOf(100));
        }
        if (pct.compareTo(BigDecimal.ZERO) < 0) pct = BigDecimal.ZERO;
        if (pct.compareTo(BigDecimal.valueOf(100)) > 0) pct = BigDecimal.valueOf(100);
        return pct;
    }
}
