/*
 * Applies a percentage discount to a price and records which sales scenario the discount targets.
 * The constructor validates through nnNonNeg and caps the percent at 100, so precoFinal() never
 * goes below zero. taxa() feeds valorDesconto(), which in turn feeds precoFinal(). aplicaPara()
 * works on its own and tells callers whether a CalculoLucrosPorCenario scenario should get the
 * discount at all. The static factories fix the scope.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public record CalculoDescontoSobrePreco(BigDecimal precoBase, BigDecimal percentualDesconto, Escopo escopo) {

    /**
     * The scope is either a single scenario or AMBOS, which applies the discount to every
     * scenario.
     */
    public enum Escopo { CONSUMIDOR, LOJISTA, AMBOS }

    private static final int SCALE = 6;


    public CalculoDescontoSobrePreco {
        precoBase          = nnNonNeg(precoBase,          "precoBase");
        percentualDesconto = nnNonNeg(percentualDesconto, "percentualDesconto");
        escopo             = Objects.requireNonNull(escopo, "escopo é obrigatório");
        // The upper bound of 100 keeps the discount from exceeding the price, since taxa() then
        // stays at most 1.000000.
        if (percentualDesconto.compareTo(BigDecimal.valueOf(100)) > 0)
            throw new IllegalArgumentException("percentualDesconto não pode ser > 100");
    }

    /** Verifica se o desconto deve ser aplicado no cenário, sem alterar este record. */
    public boolean aplicaPara(CalculoLucrosPorCenario.Cenario cenario) {
        Objects.requireNonNull(cenario, "cenario é obrigatório");
        // The switch expression covers every Escopo constant, so adding a constant requires a new
        // case here before the code compiles.
        return switch (escopo) {
            case AMBOS -> true;
            case CONSUMIDOR -> cenario == CalculoLucrosPorCenario.Cenario.CONSUMIDOR;
            case LOJISTA -> cenario == CalculoLucrosPorCenario.Cenario.LOJISTA;
        };
    }

    /** Taxa em fração (ex.: 12% → 0.120000). */
    public BigDecimal taxa() {
        if (percentualDesconto.signum() == 0) return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        return percentualDesconto.divide(BigDecimal.valueOf(100), SCALE, RoundingMode.HALF_UP);
    }

    /** Valor do desconto em R$ (ex.: 12% de 100 → 12.000000). */
    public BigDecimal valorDesconto() {
        // A zero price or zero percent short-circuits to a six-decimal zero, so results always
        // carry six places.
        if (precoBase.signum() == 0 || percentualDesconto.signum() == 0) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return precoBase.multiply(taxa()).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /** Preço com desconto aplicado (ex.: 100 - 12% → 88.000000). */
    public BigDecimal precoFinal() {
        // With no discount this still rescales precoBase, so 100 becomes 100.000000.
        return precoBase.subtract(valorDesconto()).setScale(SCALE, RoundingMode.HALF_UP);
    }

    // ===== fábricas convenientes =====
    public static CalculoDescontoSobrePreco consumidor(BigDecimal precoBase, BigDecimal percentual) {
        return new CalculoDescontoSobrePreco(precoBase, percentual, Escopo.CONSUMIDOR);
    }
    public static CalculoDescontoSobrePreco lojista(BigDecimal precoBase, BigDecimal percentual) {
        return new CalculoDescontoSobrePreco(precoBase, percentual, Escopo.LOJISTA);
    }
    public static CalculoDescontoSobrePreco ambos(BigDecimal precoBase, BigDecimal percentual) {
        return new CalculoDescontoSobrePreco(precoBase, percentual, Escopo.AMBOS);
    }

    /**
     * Returns the value unchanged so the constructor can reassign each field in one line. A null
     * raises NullPointerException and a negative value raises IllegalArgumentException.
     */
    private static BigDecimal nnNonNeg(BigDecimal v, String field) {
        Objects.requireNonNull(v, field + " é obrigatório");
        if (v.signum() < 0) throw new IllegalArgumentException(field + " não pode ser negativo");
        return v;
    }
}
