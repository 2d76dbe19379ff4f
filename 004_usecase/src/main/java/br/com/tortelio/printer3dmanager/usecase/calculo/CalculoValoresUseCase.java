/*
 * Turns a print job's inputs into per-piece costs, consumer and wholesale prices, profits and
 * markup. The selected parameters are resolved once, then read two ways: by code through
 * ParametrosIndex for energy rate, fixed cost and failure rate, and by group for additional costs,
 * taxes and discounts. Material, energy, accessory, amortization and failure costs are computed
 * for the whole job and then divided by the pieces per tray. The resulting base cost feeds the
 * additional costs, then markup, taxes and discounts, in that order, because each step's base is
 * the previous step's result.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.calculo.CalculoAmortizacao;
import br.com.tortelio.printer3dmanager.domain.calculo.CalculoAplicarMarkup;
import br.com.tortelio.printer3dmanager.domain.calculo.CalculoCustoFixo;
import br.com.tortelio.printer3dmanager.domain.calculo.CalculoFalhas;
import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.TotaisGrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.ResolverParametrosEfetivosUseCase.ParametroEfetivo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CalculoValoresUseCase {

    /**
     * Every money value is rounded HALF_UP to six decimals, so sums and differences stay on one
     * scale.
     */
    private static final int SCALE = 6;
    private static final BigDecimal CEM = BigDecimal.valueOf(100);

    private final CalcularCustoMateriaPrimaUseCase calcularCustoMateriaPrimaUseCase;
    private final CalcularCustoEnergiaUseCase calcularCustoEnergiaUseCase;
    private final CalcularCustoAcessoriosUseCase calcularCustoAcessoriosUseCase;
    private final TotalizarCustosAdicionaisUseCase totalizarCustosAdicionaisUseCase;
    private final AplicarTaxasPorDentroUseCase aplicarTaxasPorDentroUseCase;
    private final ResolverParametrosEfetivosUseCase resolverParametrosEfetivosUseCase;
    private final CalcularCustoEmbalagemUseCase calcularCustoEmbalagemUseCase;

    /**
     * The filament, accessory and parameter gateways must be non-null. The packaging gateway is
     * passed on unchecked. Each sub use case is built once here and reused on every calcular call.
     */
    public CalculoValoresUseCase(
            FilamentoGateway filamentoGateway,
            AcessorioGateway acessorioGateway,
            ParametroCalculoGateway parametroGateway,
            EmbalagemGateway embalagemGateway) {
        this.calcularCustoMateriaPrimaUseCase =
                new CalcularCustoMateriaPrimaUseCase(Objects.requireNonNull(filamentoGateway));
        this.calcularCustoEnergiaUseCase = new CalcularCustoEnergiaUseCase();
        this.calcularCustoAcessoriosUseCase =
                new CalcularCustoAcessoriosUseCase(Objects.requireNonNull(acessorioGateway));
        this.totalizarCustosAdicionaisUseCase = new TotalizarCustosAdicionaisUseCase();
        this.aplicarTaxasPorDentroUseCase = new AplicarTaxasPorDentroUseCase();
        this.resolverParametrosEfetivosUseCase =
                new ResolverParametrosEfetivosUseCase(Objects.requireNonNull(parametroGateway));
        this.calcularCustoEmbalagemUseCase = new CalcularCustoEmbalagemUseCase(embalagemGateway);
    }

    public CalculoValoresOutput calcular(CalculoValoresInput in) {
        Objects.requireNonNull(in, "input é obrigatório");

        // Resolution throws on a negative or unknown parameter, so a bad selection aborts the
        // whole calculation before any cost is computed.
        List<ParametroEfetivo> parametrosEfetivos =
                resolverParametrosEfetivosUseCase.executar(
                        new ResolverParametrosEfetivosUseCase.Input(in.parametrosSelecionadosValor()));
        // If two parameters share a code, the later one overwrites the earlier. A code that was
        // not selected reads as zero through the index.
        Map<ParametroCodigo, BigDecimal> efetivosPorCodigo = toValoresPorCodigo(parametrosEfetivos);
        ParametrosIndex params = new ParametrosIndex(efetivosPorCodigo);
        
        // A tray count of zero or less is treated as 1, so the per-piece division below never
        // divides by zero. For example, 0 becomes 1 and 4 stays 4.
        int qtd = Math.max(1, in.quantidadePorBandeja());
        BigDecimal qtdBd = BigDecimal.valueOf(qtd);

        // Material, energy and accessory costs are job totals here; they are divided by qtd
        // further down.
        BigDecimal custoMateriaJob =
                calcularCustoMateriaPrimaUseCase.calcular(
                        new CalcularCustoMateriaPrimaUseCase.Input(
                                in.pesoGramas(), in.filamentoIds()));

        BigDecimal custoEnergiaJob =
                calcularCustoEnergiaUseCase.calcular(
                        new CalcularCustoEnergiaUseCase.Input(
                                in.dispositivoSelecionado().potenciaW(),
                                in.tempo(),
                                params.get(ParametroCodigo.KILOWATTS_HORA)));

        BigDecimal custoAcessoriosJob =
                calcularCustoAcessoriosUseCase.calcular(
                        new CalcularCustoAcessoriosUseCase.Input(in.acessorioQtd()));

        BigDecimal custoEmbalagemJob = BigDecimal.ZERO;
        // With no packaging selected, the packaging cost stays zero and its use case is not
        // called.
        if (Objects.nonNull(in.embalagem())) {
            custoEmbalagemJob = calcularCustoEmbalagemUseCase.calcular(
                    new CalcularCustoEmbalagemUseCase.Input(in.embalagem().id(), in.embalagemQuantidade())
            );
        }

        // The monthly fixed cost comes from the index, which gives zero when the parameter is
        // absent. CalculoCustoFixo yields the value added per piece below without further
        // division.
        BigDecimal custoFixoMensal = params.get(ParametroCodigo.CUSTO_FIXO_MENSAL).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal custoFixoUnitario =
                new CalculoCustoFixo(custoFixoMensal, 40).result();

        // Amortization uses the device's price, useful life and the job time, so it is also a job
        // total.
        BigDecimal amortizacaoJob =
                new CalculoAmortizacao(
                        in.dispositivoSelecionado().valor(),
                        in.dispositivoSelecionado().vidaUtil(),
                        in.tempo())
                        .result();

        // Pattern Planilha: Falhas incidem sobre insumos/uso (materia + energia + amortizacao).
        BigDecimal percentualFalhas = params.get(ParametroCodigo.PERCENTUAL_FALHA).setScale(SCALE, RoundingMode.HALF_UP);
        // Failures are computed on the job totals, before the division, and a null part counts as
        // zero.
        BigDecimal custoFalhasJob =
                CalculoFalhas.planilha(
                                zero(custoMateriaJob),
                                zero(custoEnergiaJob),
                                zero(amortizacaoJob),
                                percentualFalhas)
                        .result();

        // Valores são JOB -> exibir e somar por peça dividindo pela quantidade
        BigDecimal custoMateria = divPorQtd(custoMateriaJob, qtdBd);
        // divPorQtd gives per-piece values at six decimals; for example, a job cost of 10 with qtd
        // 3 becomes 3.333333.
        BigDecimal custoEnergia = divPorQtd(custoEnergiaJob, qtdBd);
        BigDecimal custoAcessorios = divPorQtd(custoAcessoriosJob, qtdBd);
        BigDecimal amortizacao = divPorQtd(amortizacaoJob, qtdBd);
        BigDecimal custoFalhas = divPorQtd(custoFalhasJob, qtdBd);

        // This per-piece base is what percentual CUSTO parameters apply to, so it must exist
        // before the additional costs are totalled. The packaging cost is added exactly as its use
        // case returns it, without division by qtd.
        BigDecimal custoBaseOperacional =
                zero(custoMateria)
                        .add(zero(custoEnergia))
                        .add(zero(custoAcessorios))
                        .add(zero(custoFixoUnitario))
                        .add(zero(amortizacao))
                        .add(zero(custoFalhas))
                        .add(zero(custoEmbalagemJob))
                        .setScale(SCALE, RoundingMode.HALF_UP);

        // The resolved parameters are copied into that use case's own record type. It skips fixed
        // cost, kWh and failure rate, which are already in the base, so they are not counted
        // twice.
        BigDecimal totalCustosAdicionais =
                totalizarCustosAdicionaisUseCase.calcular(
                        new TotalizarCustosAdicionaisUseCase.Input(
                                parametrosEfetivos.stream()
                                        .map(
                                                p ->
                                                        new TotalizarCustosAdicionaisUseCase.ParametroEfetivo(
                                                                p.codigo(), p.grupo(), p.tipo(), p.valor()))
                                        .toList(),
                                custoBaseOperacional));

        // The full per-piece cost, which is the base for both markups and for the profit and
        // markup figures below.
        BigDecimal custoTotal =
                custoBaseOperacional
                        .add(totalCustosAdicionais)
                        .setScale(SCALE, RoundingMode.HALF_UP);

        // The consumer price before taxes is custoTotal scaled by the retail multiplier.
        BigDecimal precoBaseMarkup =
                new CalculoAplicarMarkup(custoTotal, in.markupMultiplicador()).result();

        // Taxes are split by type: every TAXA_ADICIONAL value that is not PERCENTUAL counts as a
        // fixed amount, and the percentual ones are summed into one rate.
        BigDecimal taxasMonetarias =
                totalizarMonetarios(parametrosEfetivos, GrupoParametroCalculo.TAXA_ADICIONAL);
        BigDecimal taxasPercentuais =
                totalizarPercentuais(parametrosEfetivos, GrupoParametroCalculo.TAXA_ADICIONAL);

        // The taxed price is computed from the markup price, the summed fixed taxes and the summed
        // tax rate.
        BigDecimal precoComTaxas =
                aplicarTaxasPorDentroUseCase.calcular(
                        new AplicarTaxasPorDentroUseCase.Input(
                                precoBaseMarkup, taxasMonetarias, taxasPercentuais));

        // The tax total is reported as the difference the tax step added, rather than summed
        // separately.
        BigDecimal totalTaxasAdicionais =
                precoComTaxas.subtract(precoBaseMarkup).setScale(SCALE, RoundingMode.HALF_UP);

        BigDecimal descontosMonetarios =
                totalizarMonetarios(parametrosEfetivos, GrupoParametroCalculo.DESCONTO);
        
        BigDecimal descontosPercentuais =
                totalizarPercentuais(parametrosEfetivos, GrupoParametroCalculo.DESCONTO);
        
        // Percentual % = percentualDe(precoComTaxas, taxa)
        BigDecimal descontoPercentualValor =
                percentualDe(precoComTaxas, descontosPercentuais);
        
        // The percentual discount is taken on the taxed price, and the fixed discounts are added
        // to it. For example, a taxed price of 150, 10% and 5 give 15 + 5 = 20, so the consumer
        // price is 130.
        BigDecimal totalDescontos = 
                descontosMonetarios.add(descontoPercentualValor)
                                   .setScale(SCALE, RoundingMode.HALF_UP);

        // Discounts larger than the taxed price floor the consumer price at zero instead of going
        // negative.
        BigDecimal precoConsumidor =
                precoComTaxas.subtract(totalDescontos).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP);
        
        // The wholesale price applies only the wholesale multiplier to custoTotal; taxes and
        // discounts are not applied to it.
        BigDecimal precoLojista =
                new CalculoAplicarMarkup(custoTotal, in.markupAtacadoMultiplicador()).result();

        BigDecimal lucroBrutoConsumidor =
                precoConsumidor
                        .subtract(custoTotal)
                        .setScale(SCALE, RoundingMode.HALF_UP);

        BigDecimal lucroLiquidoConsumidor =
                lucroBrutoConsumidor
                        .setScale(SCALE, RoundingMode.HALF_UP);

        BigDecimal lucroBrutoLojista =
                precoLojista
                        .subtract(custoTotal)
                        .setScale(SCALE, RoundingMode.HALF_UP);

        BigDecimal lucroLiquidoLojista =
                lucroBrutoLojista
                        .setScale(SCALE, RoundingMode.HALF_UP);

        // With zero or negative cost, markup is reported as zero, which avoids division by zero.
        // Otherwise it is the consumer price over cost; for example, 130 / 100 gives 1.300000.
        BigDecimal markupEfetivo =
                custoTotal.compareTo(BigDecimal.ZERO) <= 0
                        ? BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP)
                        : precoConsumidor.divide(custoTotal, SCALE, RoundingMode.HALF_UP);

        // The alert is raised only when there is a positive cost and the consumer price falls
        // below it, for example a markup of 0.95.
        boolean alertaMarkupMenorQueUm =
                custoTotal.compareTo(BigDecimal.ZERO) > 0 && markupEfetivo.compareTo(BigDecimal.ONE) < 0;

        TotaisGrupoParametroCalculo totaisPorGrupo =
                new TotaisGrupoParametroCalculo(
                        totalCustosAdicionais.setScale(SCALE, RoundingMode.HALF_UP),
                        totalTaxasAdicionais.setScale(SCALE, RoundingMode.HALF_UP),
                        totalDescontos.setScale(SCALE, RoundingMode.HALF_UP));

        BigDecimal custoEmbalagem = BigDecimal.ZERO;
        if (in.embalagem() != null) {
            custoEmbalagem = calcularCustoEmbalagemUseCase.calcular(
                    new CalcularCustoEmbalagemUseCase.Input(in.embalagem().id(), in.embalagemQuantidade())
            );
        }

        // Arguments are positional, so their order must match the CalculoValoresOutput components
        // exactly.
        return new CalculoValoresOutput(
                custoMateria,
                custoEnergia,
                custoAcessorios,
                custoFixoUnitario,
                amortizacao,
                custoFalhas,
                custoTotal,
                precoConsumidor,
                lucroBrutoConsumidor,
                totalDescontos,
                lucroLiquidoConsumidor,
                precoLojista,
                lucroBrutoLojista,
                lucroLiquidoLojista,
                totaisPorGrupo,
                custoBaseOperacional,
                totalCustosAdicionais,
                precoBaseMarkup,
                totalTaxasAdicionais,
                markupEfetivo,
                custoEmbalagem,
                alertaMarkupMenorQueUm);
    }

    /**
     * Sums the values of a group that are not PERCENTUAL, treating null as zero. An empty group
     * gives 0.000000.
     */
    private BigDecimal totalizarMonetarios(
            List<ParametroEfetivo> efetivos, GrupoParametroCalculo grupo) {
        return efetivos.stream()
                .filter(e -> e.grupo() == grupo)
                .filter(e -> e.tipo() != ParametroTipo.PERCENTUAL)
                .map(ParametroEfetivo::valor)
                .map(CalculoValoresUseCase::zero)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Adds the group's percentage points; for example, 5 and 3 give 8.000000. The sum is used as
     * one combined rate.
     */
    private BigDecimal totalizarPercentuais(
            List<ParametroEfetivo> efetivos, GrupoParametroCalculo grupo) {
        return efetivos.stream()
                .filter(e -> e.grupo() == grupo)
                .filter(e -> e.tipo() == ParametroTipo.PERCENTUAL)
                .map(ParametroEfetivo::valor)
                .map(CalculoValoresUseCase::zero)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Takes a percentage on a 0–100 scale; for example, a base of 200 at 5 gives 10.000000. A null
     * operand counts as zero.
     */
    private static BigDecimal percentualDe(BigDecimal base, BigDecimal percentual) {
        return zero(base)
                .multiply(zero(percentual))
                .divide(CEM, SCALE, RoundingMode.HALF_UP)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal zero(BigDecimal v) {
        return (v == null) ? BigDecimal.ZERO : v;
    }

    /**
     * A null job value gives zero. A missing or non-positive quantity leaves the value undivided,
     * only rescaled.
     */
    private BigDecimal divPorQtd(BigDecimal valorJob, BigDecimal qtd) {
        if (valorJob == null) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        if (qtd == null || qtd.compareTo(BigDecimal.ZERO) <= 0) {
            return valorJob.setScale(SCALE, RoundingMode.HALF_UP);
        }
        return valorJob.divide(qtd, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The EnumMap keeps one value per code, and iteration follows the list order, so the last
     * duplicate wins.
     */
    private Map<ParametroCodigo, BigDecimal> toValoresPorCodigo(List<ParametroEfetivo> efetivos) {
        Map<ParametroCodigo, BigDecimal> porCodigo = new EnumMap<>(ParametroCodigo.class);
        for (ParametroEfetivo efetivo : efetivos) {
            porCodigo.put(efetivo.codigo(), efetivo.valor());
        }
        return porCodigo;
    }
}
