/*
 * Gathers profit and margin figures for one Cenario by passing its price, cost and percentages to
 * CalculoLucroBruto and CalculoLucroLiquido, and expresses both profits as a percentage of
 * precoVenda. Nothing is cached: each call builds new calculators from the record components. Both
 * factories fix the deduction base to LUCRO_BRUTO. The LOJISTA factory sets the card and ad
 * percentages to zero, so tax is its only deduction.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record CalculoLucrosPorCenario(
        Cenario cenario,
        BigDecimal custoUnitario,
        BigDecimal precoVenda,
        BigDecimal percentualImposto,
        BigDecimal percentualTaxaCartao,
        BigDecimal percentualCustoAnuncio,
        CalculoLucroLiquido.BaseIncidencia baseIncidencia
) {

    public enum Cenario {
        CONSUMIDOR,
        LOJISTA
    }

    private static final int SCALE = 6;

    /**
     * Percentages are checked only for null and sign here. A value above 100 is accepted, but
     * lucroLiquido and margemLiquidaPercent then throw IllegalArgumentException from the
     * CalculoLucroLiquido constructor.
     */
    public CalculoLucrosPorCenario {
        cenario = Objects.requireNonNull(cenario, "cenario é obrigatório");
        baseIncidencia = Objects.requireNonNull(baseIncidencia, "baseIncidencia é obrigatório");

        custoUnitario = nnNonNeg(custoUnitario, "custoUnitario");
        precoVenda = nnNonNeg(precoVenda, "precoVenda");

        percentualImposto = nnNonNeg(percentualImposto, "percentualImposto");
        percentualTaxaCartao = nnNonNeg(percentualTaxaCartao, "percentualTaxaCartao");
        percentualCustoAnuncio = nnNonNeg(percentualCustoAnuncio, "percentualCustoAnuncio");
    }

    public BigDecimal lucroBruto() {
        return new CalculoLucroBruto(precoVenda, custoUnitario).result();
    }

    public BigDecimal lucroLiquido() {
        return new CalculoLucroLiquido(
                precoVenda,
                custoUnitario,
                percentualImposto,
                percentualTaxaCartao,
                percentualCustoAnuncio,
                baseIncidencia
        ).result();
    }

    /**
     * The ratio is rounded to 6 places before it is multiplied by 100, so only 4 decimals of the
     * percent carry information. Gross profit 30 on price 90 gives 0.333333, then 33.333300. A
     * zero price returns zero instead of dividing.
     */
    public BigDecimal margemBrutaPercent() {
        if (precoVenda.signum() == 0) return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        return lucroBruto()
                .divide(precoVenda, SCALE, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * With base PRECO the deductions can exceed gross profit, so this margin can be negative. For
     * example, gross profit 1 on price 100 with 10% tax gives net -9 and a margin of -9.000000.
     */
    public BigDecimal margemLiquidaPercent() {
        if (precoVenda.signum() == 0) return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        return lucroLiquido()
                .divide(precoVenda, SCALE, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    public static CalculoLucrosPorCenario consumidorPlanilha(
            BigDecimal custoUnitario,
            BigDecimal precoConsumidor,
            BigDecimal imposto,
            BigDecimal taxaCartao,
            BigDecimal custoAnuncio
    ) {
        return new CalculoLucrosPorCenario(
                Cenario.CONSUMIDOR,
                custoUnitario,
                precoConsumidor,
                imposto,
                taxaCartao,
                custoAnuncio,
                CalculoLucroLiquido.BaseIncidencia.LUCRO_BRUTO
        );
    }

    /**
     * Card fee and ad cost are forced to zero, so net profit differs from gross profit only by the
     * tax on gross profit.
     */
    public static CalculoLucrosPorCenario lojistaPlanilha(
            BigDecimal custoUnitario,
            BigDecimal precoLojista,
            BigDecimal imposto
    ) {
        return new CalculoLucrosPorCenario(
                Cenario.LOJISTA,
                custoUnitario,
                precoLojista,
                imposto,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                CalculoLucroLiquido.BaseIncidencia.LUCRO_BRUTO
        );
    }

    private static BigDecimal nnNonNeg(BigDecimal v, String field) {
        Objects.requireNonNull(v, field + " é obrigatório");
        if (v.signum() < 0) throw new IllegalArgumentException(field + " não pode ser negativo");
        return v;
    }
}
