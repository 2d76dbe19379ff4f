/*
 * Holds an immutable snapshot of a full pricing breakdown: production cost parts, unit cost,
 * markup base, additional fees and discounts, consumer and lojista prices with their gross and net
 * profits, group totals, effective markup and a boolean alert flag. It computes none of these
 * figures. The compact constructor only replaces null amounts with zero, so every BigDecimal
 * accessor returns non-null. zerado supplies an instance with every amount at zero.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.util.Objects;

public record CalculoResumo(
        BigDecimal custoMateriaPrima,
        BigDecimal custoEnergia,
        BigDecimal custoAcessorios,
        BigDecimal custoFixoUnitario,
        BigDecimal amortizacao,
        BigDecimal custoFalhas,
        BigDecimal custoBaseOperacional,
        BigDecimal totalCustosAdicionais,
        BigDecimal custoUnitario,
        BigDecimal precoBaseMarkup,
        BigDecimal totalTaxasAdicionais,
        BigDecimal descontos,
        BigDecimal precoConsumidor,
        BigDecimal lucroBrutoConsumidor,
        BigDecimal lucroLiquidoConsumidor,
        BigDecimal precoLojista,
        BigDecimal lucroBrutoLojista,
        BigDecimal lucroLiquidoLojista,
        BigDecimal totalGrupoCusto,
        BigDecimal totalGrupoTaxaAdicional,
        BigDecimal totalGrupoDesconto,
        BigDecimal markupEfetivo,
        BigDecimal custoEmbalagem,
        boolean alertaMarkupMenorQueUm
) {

    private static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * All 23 BigDecimal components pass through zeroIfNull, so callers may pass null for any
     * amount they did not compute and read zero back. The boolean is primitive and needs no
     * default.
     */
    public CalculoResumo {
        custoMateriaPrima = zeroIfNull(custoMateriaPrima);
        custoEnergia = zeroIfNull(custoEnergia);
        custoAcessorios = zeroIfNull(custoAcessorios);
        custoFixoUnitario = zeroIfNull(custoFixoUnitario);
        amortizacao = zeroIfNull(amortizacao);
        custoFalhas = zeroIfNull(custoFalhas);
        custoEmbalagem = zeroIfNull(custoEmbalagem);
        custoBaseOperacional = zeroIfNull(custoBaseOperacional);
        totalCustosAdicionais = zeroIfNull(totalCustosAdicionais);
        custoUnitario = zeroIfNull(custoUnitario);
        precoBaseMarkup = zeroIfNull(precoBaseMarkup);
        totalTaxasAdicionais = zeroIfNull(totalTaxasAdicionais);
        descontos = zeroIfNull(descontos);
        precoConsumidor = zeroIfNull(precoConsumidor);
        lucroBrutoConsumidor = zeroIfNull(lucroBrutoConsumidor);
        lucroLiquidoConsumidor = zeroIfNull(lucroLiquidoConsumidor);
        precoLojista = zeroIfNull(precoLojista);
        lucroBrutoLojista = zeroIfNull(lucroBrutoLojista);
        lucroLiquidoLojista = zeroIfNull(lucroLiquidoLojista);
        totalGrupoCusto = zeroIfNull(totalGrupoCusto);
        totalGrupoTaxaAdicional = zeroIfNull(totalGrupoTaxaAdicional);
        totalGrupoDesconto = zeroIfNull(totalGrupoDesconto);
        markupEfetivo = zeroIfNull(markupEfetivo);
    }

    /**
     * Arguments are positional: 23 zeros in declaration order, with custoEmbalagem as the 23rd,
     * then false for alertaMarkupMenorQueUm.
     */
    public static CalculoResumo zerado() {
        return new CalculoResumo(
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                ZERO,
                false
        );
    }

    /**
     * The fallback is BigDecimal.ZERO with scale 0. Record equality uses BigDecimal.equals, which
     * compares scale, so a component passed as null is not equal to one passed as 0.00.
     */
    private static BigDecimal zeroIfNull(BigDecimal value) {
        return Objects.requireNonNullElse(value, ZERO);
    }

    /**
     * Sums accessory and packaging cost, so 2.50 + 1.20 gives 3.70. Both are non-null after
     * construction, so a missing value adds zero.
     */
    public BigDecimal custoMaisEmbalagem() {
        final var custoAcessorio = Objects.nonNull(custoAcessorios()) ? custoAcessorios() : BigDecimal.ZERO;
        final var custoEmbalagem = Objects.nonNull(custoEmbalagem()) ? custoEmbalagem() : BigDecimal.ZERO;
        return custoAcessorio.add(custoEmbalagem);
    }
}
