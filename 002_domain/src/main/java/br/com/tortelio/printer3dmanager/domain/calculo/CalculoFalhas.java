/*
 * Estimates the cost of failed prints as a share of the material, energy and amortization costs.
 * Every input must be non-negative, the failure percent at most 100, and the recovery factor at
 * most 1. result() sums the three costs through base(), takes percentualFalha percent of that sum
 * and multiplies it by fatorRecuperacao. planilha() builds an instance with the factor fixed at
 * 0.7.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record CalculoFalhas(BigDecimal custoMateriaPrima,
                            BigDecimal custoEnergia,
                            BigDecimal custoAmortizacao,
                            BigDecimal percentualFalha, // ex.: 10.00 → 10%
                            BigDecimal fatorRecuperacao) {

    private static final int SCALE = 6;

    public CalculoFalhas {
        // Each field is reassigned from nnNonNeg, which returns the value unchanged after the null
        // and sign checks.
        custoMateriaPrima = nnNonNeg(custoMateriaPrima, "custoMateriaPrima");
        custoEnergia = nnNonNeg(custoEnergia, "custoEnergia");
        custoAmortizacao = nnNonNeg(custoAmortizacao, "custoAmortizacao");
        percentualFalha = nnNonNeg(percentualFalha, "percentualFalha");
        fatorRecuperacao = nnNonNeg(fatorRecuperacao, "fatorRecuperacao");

        if (percentualFalha.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw new IllegalArgumentException("percentualFalha não pode ser > 100");
        }
        if (fatorRecuperacao.compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalArgumentException("fatorRecuperacao não pode ser > 1");
        }
    }

    /** Base de custos para aplicar a taxa de falhas (material + energia + amortização). */
    public BigDecimal base() {
        return custoMateriaPrima.add(custoEnergia).add(custoAmortizacao);
    }

    /**
     * Custo de falhas efetivo após recuperação (ex.: 30% vira sucata → 70% recuperável).
     * Fórmula: base * (percentualFalha/100) * fatorRecuperacao
     */
    public BigDecimal result() {
        // These early exits return an unscaled BigDecimal.ZERO, unlike the six-decimal value of
        // the normal path. Comparing results therefore needs compareTo rather than equals.
        if (percentualFalha.signum() == 0) return BigDecimal.ZERO;
        if (base().signum() == 0) return BigDecimal.ZERO;

        BigDecimal taxa = percentualFalha.divide(BigDecimal.valueOf(100), SCALE, RoundingMode.HALF_UP);
        // Example: costs of 10 + 2 + 3 = 15 at 10% with factor 0.7 give 15 × 0.100000 × 0.7 =
        // 1.050000.
        return base().multiply(taxa).multiply(fatorRecuperacao).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /** Atalho para planilha: 70% recuperável. */
    public static CalculoFalhas planilha(BigDecimal custoMateriaPrima,
                                         BigDecimal custoEnergia,
                                         BigDecimal custoAmortizacao,
                                         BigDecimal percentualFalha) {
        // The String constructor gives an exact 0.7, which passes the at-most-1 check.
        return new CalculoFalhas(custoMateriaPrima, custoEnergia, custoAmortizacao, percentualFalha, new BigDecimal("0.7"));
    }

    private static BigDecimal nnNonNeg(BigDecimal v, String field) {
        Objects.requireNonNull(v, field + " é obrigatório");
        if (v.signum() < 0) throw new IllegalArgumentException(field + " não pode ser negativo");
        return v;
    }
}
