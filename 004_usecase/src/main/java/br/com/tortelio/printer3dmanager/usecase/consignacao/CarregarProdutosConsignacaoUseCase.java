/*
 * Builds the product list offered when assembling a consignment. Each stored product is paired
 * with its device and run through CalculoValoresUseCase, then reduced to an id, a short code, its
 * model as description and two optional suggested prices. A product whose device is absent or
 * whose calculation throws still appears, only without calculated values. The list is sorted by
 * description ignoring case, and the selection method filters that sorted list.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresInput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Consulta produtos e seus valores calculados para seleção em consignações.
 */
public class CarregarProdutosConsignacaoUseCase {

    private final ProdutoGateway produtos;
    private final DispositivoGateway dispositivos;
    private final CalculoValoresUseCase calculo;

    public CarregarProdutosConsignacaoUseCase(
        final ProdutoGateway produtos,
        final DispositivoGateway dispositivos,
        final CalculoValoresUseCase calculo) {
        this.produtos = Objects.requireNonNull(produtos);
        this.dispositivos = Objects.requireNonNull(dispositivos);
        this.calculo = Objects.requireNonNull(calculo);
    }

    /**
     * Lista todos os produtos, inclusive sem valores sugeridos, ordenados pela descrição.
     */
    public List<ProdutoConsignacaoCatalogo> carregarTodos() {
        return produtos.findAll().stream()
            .map(this::mapear)
            .sorted(Comparator.comparing(ProdutoConsignacaoCatalogo::descricao, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    /** Carrega apenas os produtos cujos identificadores foram informados. */
    public List<ProdutoConsignacaoCatalogo> carregarSelecionados(final Set<UUID> selecionados) {
        // A null or empty selection returns an empty immutable list without calling either
        // gateway.
        if (selecionados == null || selecionados.isEmpty()) {
            return List.of();
        }
        // Filtering the full catalogue keeps the case-insensitive order and the values of
        // carregarTodos, but it computes every product before filtering.
        return carregarTodos().stream()
            .filter(produto -> selecionados.contains(produto.id()))
            .toList();
    }

    /**
     * Both prices stay null unless the device lookup and the calculation both succeed. The
     * NoSuchElementException from an absent device is one of the RuntimeExceptions swallowed
     * below.
     */
    private ProdutoConsignacaoCatalogo mapear(final Produto produto) {
        BigDecimal repasse = null;
        BigDecimal consumidor = null;
        try {
            final Dispositivo dispositivo = dispositivos.findById(produto.dispositivoId()).orElseThrow();
            final CalculoValoresOutput valores = calculo.calcular(criarInputCalculo(produto, dispositivo));
            // The reseller suggestion comes only from the calculated precoLojista. Unlike the sale
            // suggestion, no stored product value can stand in for it.
            repasse = sugestaoMonetaria(valores.precoLojista());
            consumidor = sugestaoMonetaria(valores.precoConsumidor());
        } catch (final RuntimeException ignorada) {
            // Sem dispositivo ou cálculo possível, o produto segue no catálogo sem valores calculados.
        }
        // A venda cadastrada tem prioridade; o preço de consumidor calculado é usado quando ela falta.
        final BigDecimal sugerido = selecionarVendaSugerida(
            produto.precoSugeridoVenda() == null ? null : produto.precoSugeridoVenda().valor(), consumidor);
        // The code is the first eight characters of the UUID text in upper case, so an id starting
        // 3f2a9c1e- yields 3F2A9C1E. The product's modelo becomes the description used for
        // sorting.
        return new ProdutoConsignacaoCatalogo(
            produto.id(),
            produto.id().toString().substring(0, 8).toUpperCase(),
            produto.modelo(),
            repasse,
            sugerido);
    }

    /**
     * Zero, negative and null values all become null, so a calculated price of 0.00 counts as no
     * suggestion.
     */
    private static BigDecimal positivo(final BigDecimal valor) {
        return valor != null && valor.signum() > 0 ? valor : null;
    }

    /**
     * Escolhe a sugestão de venda: a venda cadastrada, se positiva; senão o
     * preço de consumidor calculado, se positivo; senão nenhuma.
     */
    static BigDecimal selecionarVendaSugerida(
        final BigDecimal vendaCadastrada,
        final BigDecimal precoConsumidorCalculado) {
        // For example, a stored sale price of 0 is discarded, so a calculated consumer price of
        // 12.345 yields 12.35. A stored price of 10 wins over any calculated value and returns
        // 10.00.
        final BigDecimal cadastrada = sugestaoMonetaria(vendaCadastrada);
        return cadastrada != null
            ? cadastrada
            : sugestaoMonetaria(precoConsumidorCalculado);
    }

    /**
     * Drops non-positive values and rounds to cents with HALF_UP, so 7.125 becomes 7.13 and 7.124
     * becomes 7.12.
     */
    static BigDecimal sugestaoMonetaria(final BigDecimal valorCalculado) {
        final BigDecimal valor = positivo(valorCalculado);
        return valor == null ? null : valor.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Maps product fields by position onto CalculoValoresInput, with the device placed between the
     * selected parameter values and the packaging. The argument order must match that record's
     * constructor.
     */
    static CalculoValoresInput criarInputCalculo(final Produto produto, final Dispositivo dispositivo) {
        return new CalculoValoresInput(
            produto.pesoGramas(), produto.markup(), produto.markupAtacado(),
            produto.tempoImpressao(), produto.quantidadePorBandeja(), produto.filamentoIds(),
            produto.acessorioQuantidade(), produto.parametrosSelecionadosValor(), dispositivo,
            produto.embalagem(),
            produto.quantidadeEmbalagem());
    }
}
