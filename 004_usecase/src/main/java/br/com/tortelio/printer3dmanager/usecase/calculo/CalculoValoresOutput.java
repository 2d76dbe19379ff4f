/*
 * Immutable result of the value calculation. It holds each per-unit cost component, the consumer
 * and retailer prices with gross and net profit, totals per parameter group, intermediate bases
 * and fee totals, the effective markup, and a flag for a markup below one. It has no behavior or
 * validation of its own.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.configuracao.TotaisGrupoParametroCalculo;

import java.math.BigDecimal;

public record CalculoValoresOutput(
        BigDecimal custoMateria,
        BigDecimal custoEnergia,
        BigDecimal custoAcessorios,
        BigDecimal custoFixoUnitario,
        BigDecimal amortizacao,
        BigDecimal custoFalhas,
        BigDecimal custoUnitario,
        BigDecimal precoConsumidor,
        BigDecimal lucroBrutoConsumidor,
        BigDecimal descontos,
        BigDecimal lucroLiquidoConsumidor,
        BigDecimal precoLojista,
        BigDecimal lucroBrutoLojista,
        BigDecimal lucroLiquidoLojista,
        TotaisGrupoParametroCalculo totaisPorGrupo,
        BigDecimal custoBaseOperacional,
        BigDecimal totalCustosAdicionais,
        BigDecimal precoBaseMarkup,
        BigDecimal totalTaxasAdicionais,
        BigDecimal markupEfetivo,
        BigDecimal custoEmbalagem,
        boolean alertaMarkupMenorQueUm
) {
}
