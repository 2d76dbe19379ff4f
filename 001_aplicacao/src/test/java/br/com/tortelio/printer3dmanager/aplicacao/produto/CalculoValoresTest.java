/*
 * Rules of CalculoValoresUseCase from the Spring context, on settings stored through the
 * configuration gateways, with the figures worked out by hand from the use case: the per-piece
 * costs (highest filament price, energy, amortization, failures, fixed cost, accessories,
 * packaging, divided by the tray); the cost-group parameters, the additional fees grossed up
 * inside the price and the discount on the taxed price, with markup and retail markup; the
 * below-one markup alert and the floor at zero; the selections the calculation refuses.
 */
package br.com.tortelio.printer3dmanager.aplicacao.produto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.DispositivoTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.FilamentoTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresInput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks CalculoValoresUseCase on records saved through the configuration gateways in the shared
 * context. Each helper saves a new record under a unique name and returns what the input needs.
 * The expected figures follow the use case's own arithmetic.
 */
class CalculoValoresTest extends ContextoAplicacaoTeste {

    @Autowired CalculoValoresUseCase calculo;
    @Autowired DispositivoGateway dispositivos;
    @Autowired FilamentoGateway filamentos;
    @Autowired AcessorioGateway acessorios;
    @Autowired EmbalagemGateway embalagens;
    @Autowired ParametroCalculoGateway parametros;

    /**
     * A random suffix keeps names unique among records other tests have already saved.
     */
    private static String unico(String nome) {
        return nome + " " + UUID.randomUUID();
    }

    /**
     * Saves an active filament 3D printer with its price, useful life in hours and power in watts.
     */
    private Dispositivo impressora(String valor, int vidaUtil, int potenciaW) {
        return dispositivos.save(new Dispositivo(UUID.randomUUID(), unico("Impressora"), "Marca", "Modelo",
                DispositivoTipo.IMPRESSORA_3D_FILAMENTO, new BigDecimal(valor), vidaUtil, potenciaW, true));
    }

    /**
     * Saves a black PETG filament priced per kilogram and returns only its id, as the input takes
     * filament ids.
     */
    private UUID filamento(String valorKg) {
        return filamentos.save(Filamento.novo(unico("Filamento"), new BigDecimal(valorKg), "#000000", "Preto",
                FilamentoTipo.PETG)).id();
    }

    /**
     * Saves an accessory priced per unit and returns its id, the key of the accessory-quantity
     * map.
     */
    private UUID acessorio(String valor) {
        return acessorios.save(Acessorio.novo(unico("Acessório"), new BigDecimal(valor), Unidade.UN)).id();
    }

    /** Guarda o parâmetro e o seleciona com o mesmo valor, como a tabela de parâmetros do produto. */
    private void parametro(Map<UUID, BigDecimal> selecionados, ParametroCodigo codigo, ParametroTipo tipo,
            GrupoParametroCalculo grupo, String valor) {
        // The map is keyed by the saved parameter's id, so two parameters with the same code both
        // stay selected and both count.
        var salvo = parametros.save(ParametroCalculo.novo(codigo, unico(codigo.label()), tipo, new BigDecimal(valor), grupo));
        selecionados.put(salvo.id(), new BigDecimal(valor));
    }

    /** Base de 100 por peça: 1000 g a 99/kg e amortização 1000/1000 × 1 h, sem kWh selecionado. */
    private CalculoValoresOutput sobreBaseCem(float markup, Map<UUID, BigDecimal> selecionados) {
        // 1000 g at 99/kg is 99, and 1000/1000 × 1 h is 1, so the base is 100. The other arguments
        // are wholesale markup 1.5, one piece, no accessories, no packaging and quantity 0.
        return calculo.calcular(new CalculoValoresInput(1000, markup, 1.5f, Duration.ofHours(1), 1,
                List.of(filamento("99")), Map.of(), selecionados, impressora("1000", 1000, 200), null, 0));
    }

    @Test
    void custosDaPecaSomamInsumosFalhasFixoAcessoriosEEmbalagem() {
        // A 0.80 box, active, with 80 × 80 × 80 dimensions.
        Embalagem caixa = embalagens.save(new Embalagem(UUID.randomUUID(), unico("Caixa"), new BigDecimal("0.80"),
                80, 80, 80, "Papelão", true));
        Map<UUID, BigDecimal> selecionados = new HashMap<>();
        parametro(selecionados, ParametroCodigo.KILOWATTS_HORA, ParametroTipo.KILOWATTS_HORA, GrupoParametroCalculo.CUSTO, "0.85");
        parametro(selecionados, ParametroCodigo.CUSTO_FIXO_MENSAL, ParametroTipo.MONETARIO, GrupoParametroCalculo.CUSTO, "400");
        parametro(selecionados, ParametroCodigo.PERCENTUAL_FALHA, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.CUSTO, "10");

        // 250 g over 90 minutes for 2 pieces with markup 2 and wholesale markup 1.5. The
        // zero-priced accessory shows that quantity alone adds nothing.
        var out = calculo.calcular(new CalculoValoresInput(250, 2.0f, 1.5f, Duration.ofMinutes(90), 2,
                List.of(filamento("100"), filamento("130")), Map.of(acessorio("1.50"), 2, acessorio("0"), 3),
                selecionados, impressora("1200", 2000, 200), caixa, 2));

        // Trabalho de 2 peças: filamento mais caro 0,130/g × 250 = 32,5; 200 W × 1,5 h × 0,5 = 150 Wh
        // × 0,85 / 1000 = 0,1275; amortização 1200/2000 × 1,5 = 0,9; falhas (32,5 + 0,1275 + 0,9) ×
        // 10% × 0,7 = 2,346925; acessórios 1,50 × 2 (o de valor zero não conta) = 3. Cada parcela é
        // dividida por 2; o fixo 400/40 = 10 e a embalagem 0,80 × 2 = 1,60 entram inteiros.
        assertThat(out.custoMateria()).isEqualByComparingTo("16.25");
        assertThat(out.custoEnergia()).isEqualByComparingTo("0.06375");
        assertThat(out.amortizacao()).isEqualByComparingTo("0.45");
        // Half of 2.346925 is 1.1734625, stored as 1.173463 at six decimal places.
        assertThat(out.custoFalhas()).isEqualByComparingTo("1.173463");
        assertThat(out.custoAcessorios()).isEqualByComparingTo("1.5");
        assertThat(out.custoFixoUnitario()).isEqualByComparingTo("10");
        assertThat(out.custoEmbalagem()).isEqualByComparingTo("1.6");
        // 16.25 + 0.06375 + 0.45 + 1.173463 + 1.5 + 10 + 1.6 = 31.037213.
        assertThat(out.custoBaseOperacional()).isEqualByComparingTo("31.037213");
        // kWh, fixo e falha já estão na base e não voltam como custo adicional.
        assertThat(out.totalCustosAdicionais()).isZero();
        assertThat(out.custoUnitario()).isEqualByComparingTo("31.037213");
        // 31.037213 × 2 = 62.074426; with no fees or discounts the consumer price is the markup
        // price.
        assertThat(out.precoConsumidor()).isEqualByComparingTo("62.074426");
        // 31.037213 × 1.5 = 46.5558195, held at six decimals as 46.555820; minus the unit cost
        // this leaves 15.518607.
        assertThat(out.precoLojista()).isEqualByComparingTo("46.555820");
        assertThat(out.lucroBrutoConsumidor()).isEqualByComparingTo("31.037213");
        assertThat(out.lucroBrutoLojista()).isEqualByComparingTo("15.518607");
        assertThat(out.markupEfetivo()).isEqualByComparingTo("2");
        assertThat(out.alertaMarkupMenorQueUm()).isFalse();
    }

    @Test
    void custoAdicionalTaxaPorDentroEDescontoAplicadosEmOrdem() {
        Map<UUID, BigDecimal> selecionados = new HashMap<>();
        parametro(selecionados, ParametroCodigo.IMPOSTO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.CUSTO, "10");
        parametro(selecionados, ParametroCodigo.CUSTO_ANUNCIO, ParametroTipo.MONETARIO, GrupoParametroCalculo.CUSTO, "5");
        parametro(selecionados, ParametroCodigo.TAXA_CARTAO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.TAXA_ADICIONAL, "5");
        // IMPOSTO appears in the cost group and in the fee group: the group, not the code, decides
        // where its value goes.
        parametro(selecionados, ParametroCodigo.IMPOSTO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.TAXA_ADICIONAL, "15");
        parametro(selecionados, ParametroCodigo.DESCONTO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.DESCONTO, "10");

        var out = sobreBaseCem(2.0f, selecionados);

        // Base 100 + 10% dela + 5 = 115; × 2 = 230; taxas de 20% por dentro: 230 / 0,8 = 287,5;
        // desconto de 10% sobre o preço com taxas: 28,75, preço 258,75. Atacado: 115 × 1,5 = 172,5.
        assertThat(out.custoBaseOperacional()).isEqualByComparingTo("100");
        assertThat(out.totalCustosAdicionais()).isEqualByComparingTo("15");
        assertThat(out.custoUnitario()).isEqualByComparingTo("115");
        assertThat(out.precoBaseMarkup()).isEqualByComparingTo("230");
        // 287.5 − 230 = 57.5 in fees grossed up inside the price.
        assertThat(out.totalTaxasAdicionais()).isEqualByComparingTo("57.5");
        assertThat(out.descontos()).isEqualByComparingTo("28.75");
        assertThat(out.precoConsumidor()).isEqualByComparingTo("258.75");
        // 258.75 − 115 = 143.75 consumer profit; 258.75 / 115 = 2.25 is the effective markup
        // checked below.
        assertThat(out.lucroBrutoConsumidor()).isEqualByComparingTo("143.75");
        assertThat(out.precoLojista()).isEqualByComparingTo("172.5");
        assertThat(out.lucroBrutoLojista()).isEqualByComparingTo("57.5");
        assertThat(out.markupEfetivo()).isEqualByComparingTo("2.25");
        // The group totals repeat the cost, fee and discount amounts above, one per group.
        assertThat(out.totaisPorGrupo().custo()).isEqualByComparingTo("15");
        assertThat(out.totaisPorGrupo().taxaAdicional()).isEqualByComparingTo("57.5");
        assertThat(out.totaisPorGrupo().desconto()).isEqualByComparingTo("28.75");
    }

    @Test
    void markupAbaixoDeUmEDescontoAcimaDoPrecoAcionamOAlerta() {
        // 100 × 0.5 = 50, so the effective markup 50 / 100 = 0.5 is below one and sets the alert.
        var abaixo = sobreBaseCem(0.5f, Map.of());
        assertThat(abaixo.precoConsumidor()).isEqualByComparingTo("50");
        assertThat(abaixo.markupEfetivo()).isEqualByComparingTo("0.5");
        assertThat(abaixo.alertaMarkupMenorQueUm()).isTrue();

        Map<UUID, BigDecimal> descontos = new HashMap<>();
        // Two equal 60% discounts are saved separately and add up to 120% of the price.
        parametro(descontos, ParametroCodigo.DESCONTO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.DESCONTO, "60");
        parametro(descontos, ParametroCodigo.DESCONTO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.DESCONTO, "60");
        var semPreco = sobreBaseCem(2.0f, descontos);
        // 120% de 200 = 240 de desconto: o preço para em zero, sem ficar negativo.
        assertThat(semPreco.descontos()).isEqualByComparingTo("240");
        assertThat(semPreco.precoConsumidor()).isZero();
        // 0 − 100 = −100, and a zero price gives an effective markup of 0, so the alert is set.
        assertThat(semPreco.lucroBrutoConsumidor()).isEqualByComparingTo("-100");
        assertThat(semPreco.alertaMarkupMenorQueUm()).isTrue();

        // A markup of exactly 1 does not set the alert; only values below one do.
        assertThat(sobreBaseCem(1.0f, Map.of()).alertaMarkupMenorQueUm()).isFalse();
        // Markup de atacado zero, o que a calculadora envia, é aceito e dá preço lojista zero.
        assertThat(calculo.calcular(new CalculoValoresInput(1000, 1.0f, 0f, Duration.ofHours(1), 1,
                List.of(filamento("99")), Map.of(), Map.of(), impressora("1000", 1000, 200), null, 0))
                .precoLojista()).isZero();
    }

    @Test
    void taxasDeCemPorCentoOuParametroInvalidoRecusamOCalculo() {
        Map<UUID, BigDecimal> taxas = new HashMap<>();
        // Fees of 60% and 40% add up to 100%, leaving nothing to divide by when grossing up, so
        // the calculation is refused.
        parametro(taxas, ParametroCodigo.TAXA_CARTAO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.TAXA_ADICIONAL, "60");
        parametro(taxas, ParametroCodigo.IMPOSTO, ParametroTipo.PERCENTUAL, GrupoParametroCalculo.TAXA_ADICIONAL, "40");
        assertThatThrownBy(() -> sobreBaseCem(2.0f, taxas))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("menor que 100%");

        UUID desconhecido = UUID.randomUUID();
        // A selected id with no saved parameter is refused before any figure is worked out.
        assertThatThrownBy(() -> sobreBaseCem(2.0f, Map.of(desconhecido, BigDecimal.ONE)))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("não encontrado");

        Map<UUID, BigDecimal> negativo = new HashMap<>();
        parametro(negativo, ParametroCodigo.CUSTO_ANUNCIO, ParametroTipo.MONETARIO, GrupoParametroCalculo.CUSTO, "5");
        // The saved parameter keeps 5, but the selected value becomes −5; the selected value is
        // what gets checked and refused.
        negativo.replaceAll((id, valor) -> new BigDecimal("-5"));
        assertThatThrownBy(() -> sobreBaseCem(2.0f, negativo))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("valor inválido");
    }
}
