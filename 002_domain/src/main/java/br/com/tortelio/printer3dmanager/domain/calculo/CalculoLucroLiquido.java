/*
 * Computes net profit per unit: gross profit minus three percentage deductions (tax, card fee, ad
 * cost), each applied either to the sale price or to the gross profit, as chosen by
 * BaseIncidencia. Gross profit comes from CalculoLucroBruto. Every public method recomputes from
 * the stored components, so nothing is cached and the methods can be called in any order.
 * Intermediate values are held at 6 decimal places with HALF_UP rounding.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record CalculoLucroLiquido(
        BigDecimal precoVenda,
        BigDecimal custoUnitario,
        BigDecimal percentualImposto,
        BigDecimal percentualTaxaCartao,
        BigDecimal percentualCustoAnuncio,
        BaseIncidencia baseIncidencia
) {

    public enum BaseIncidencia {
        PRECO,
        LUCRO_BRUTO
    }

    private static final int SCALE = 6;

    /**
     * Null and negative checks run first, so the upper-bound comparisons below never see null.
     * Each percentage may be exactly 100 but not more.
     */
    public CalculoLucroLiquido {
        precoVenda = nnNonNeg(precoVenda, "precoVenda");
        custoUnitario = nnNonNeg(custoUnitario, "custoUnitario");
        percentualImposto = nnNonNeg(percentualImposto, "percentualImposto");
        percentualTaxaCartao = nnNonNeg(percentualTaxaCartao, "percentualTaxaCartao");
        percentualCustoAnuncio = nnNonNeg(percentualCustoAnuncio, "percentualCustoAnuncio");
        baseIncidencia = Objects.requireNonNull(baseIncidencia, "baseIncidencia é obrigatório");

        if (percentualImposto.compareTo(BigDecimal.valueOf(100)) > 0) throw new IllegalArgumentException("percentualImposto não pode ser > 100");
        if (percentualTaxaCartao.compareTo(BigDecimal.valueOf(100)) > 0) throw new IllegalArgumentException("percentualTaxaCartao não pode ser > 100");
        if (percentualCustoAnuncio.compareTo(BigDecimal.valueOf(100)) > 0) throw new IllegalArgumentException("percentualCustoAnuncio não pode ser > 100");
    }

    public BigDecimal lucroBruto() {
        return new CalculoLucroBruto(precoVenda, custoUnitario).result();
    }

    /**
     * Picks the amount the percentages apply to. With LUCRO_BRUTO, if lucroBruto() returns 40 and
     * tax is 10%, deducaoImposto gives 4.000000.
     */
    public BigDecimal baseDeducoes() {
        return switch (baseIncidencia) {
            case PRECO -> precoVenda;
            case LUCRO_BRUTO -> lucroBruto();
        };
    }

    public BigDecimal deducaoImposto() {
        return aplicarPercentual(baseDeducoes(), percentualImposto);
    }

    public BigDecimal deducaoTaxaCartao() {
        return aplicarPercentual(baseDeducoes(), percentualTaxaCartao);
    }

    public BigDecimal deducaoCustoAnuncio() {
        return aplicarPercentual(baseDeducoes(), percentualCustoAnuncio);
    }

    public BigDecimal totalDeducoes() {
        return deducaoImposto()
                .add(deducaoTaxaCartao())
                .add(deducaoCustoAnuncio())
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Deductions are always subtracted from gross profit, even when the base is PRECO. Example
     * with LUCRO_BRUTO: gross profit 40, tax 10%, card 5% and ads 0% give deductions of 4 + 2 + 0
     * = 6 and a result of 34.000000.
     */
    public BigDecimal result() {
        var liquido = lucroBruto().subtract(totalDeducoes());
        return liquido.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Fixes the base to LUCRO_BRUTO. Percentages are whole percents, so 10 means 10%.
     */
    public static CalculoLucroLiquido planilha(
            BigDecimal precoVenda,
            BigDecimal custoUnitario,
            BigDecimal imposto,
            BigDecimal taxaCartao,
            BigDecimal custoAnuncio
    ) {
        return new CalculoLucroLiquido(
                precoVenda,
                custoUnitario,
                imposto,
                taxaCartao,
                custoAnuncio,
                BaseIncidencia.LUCRO_BRUTO
        );
    }

    /**
     * Returns zero at scale 6 when the base is zero or negative, for example a loss under
     * LUCRO_BRUTO, so deductions never deepen a loss. The rate is rounded to 6 places before
     * multiplying: 12.3456789% becomes 0.123457.
     */
    private static BigDecimal aplicarPercentual(BigDecimal base, BigDecimal percentual) {
        if (base.signum() <= 0 || percentual.signum() <= 0) return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        var taxa = percentual.divide(BigDecimal.valueOf(100), SCALE, RoundingMode.HALF_UP);
        return base.multiply(taxa).setScale(SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal nnNonNeg(BigDecimal v, String field) {
        Objects.requireNonNull(v, field + " é obrigatório");
        if (v.signum() < 0) throw new IllegalArgumentException(field + " não pode ser negativo");
        return v;
    }
}
