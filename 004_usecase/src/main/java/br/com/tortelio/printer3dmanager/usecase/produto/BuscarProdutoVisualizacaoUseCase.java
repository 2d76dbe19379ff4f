/*
 * Assembles the read-only view of one product. It loads the product, then gathers its images, the
 * path of its 3MF file, its categories, filaments, accessories and selected calculation parameters
 * from their own gateways, and finally runs the value calculation with the product's device. The
 * related lists skip null or missing entries instead of failing. A missing product or a missing
 * device throws IllegalArgumentException.
 */
package br.com.tortelio.printer3dmanager.usecase.produto;

import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresInput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class BuscarProdutoVisualizacaoUseCase {

    private final ProdutoGateway produtoGateway;
    private final ProdutoArquivosGateway produtoArquivosGateway;
    private final FilamentoGateway filamentoGateway;
    private final AcessorioGateway acessorioGateway;
    private final ParametroCalculoGateway parametroCalculoGateway;
    private final CategoriaProdutoGateway categoriaProdutoGateway;
    private final DispositivoGateway dispositivoGateway;
    private final CalculoValoresUseCase calculoValoresUseCase;

    public BuscarProdutoVisualizacaoUseCase(
            ProdutoGateway produtoGateway,
            ProdutoArquivosGateway produtoArquivosGateway,
            FilamentoGateway filamentoGateway,
            AcessorioGateway acessorioGateway,
            ParametroCalculoGateway parametroCalculoGateway,
            CategoriaProdutoGateway categoriaProdutoGateway,
            DispositivoGateway dispositivoGateway,
            CalculoValoresUseCase calculoValoresUseCase        ) {
        this.produtoGateway = Objects.requireNonNull(produtoGateway);
        this.produtoArquivosGateway = Objects.requireNonNull(produtoArquivosGateway);
        this.filamentoGateway = Objects.requireNonNull(filamentoGateway);
        this.acessorioGateway = Objects.requireNonNull(acessorioGateway);
        this.parametroCalculoGateway = Objects.requireNonNull(parametroCalculoGateway);
        this.categoriaProdutoGateway = Objects.requireNonNull(categoriaProdutoGateway);
        this.dispositivoGateway = Objects.requireNonNull(dispositivoGateway);
        this.calculoValoresUseCase = Objects.requireNonNull(calculoValoresUseCase);
    }

    public ProdutoVisualizacaoOutput buscar(UUID produtoId) {
        Objects.requireNonNull(produtoId, "produtoId é obrigatório");

        // A missing product is reported with its id before any other gateway is queried.
        Produto produto = produtoGateway.findById(produtoId)
                .orElseThrow(() -> new IllegalArgumentException("Produto não encontrado: " + produtoId));

        List<ArquivoSalvo> arquivosImagens = produtoArquivosGateway.listarImagens(produtoId);

        // Keeps only entries whose content type starts with "image/", so a listed file with
        // another or no content type is left out.
        List<ProdutoVisualizacaoOutput.ImagemOutput> imagens = arquivosImagens.stream()
                .filter(Objects::nonNull)
                .filter(a -> isImagem(a.contentType()))
                .map(a -> new ProdutoVisualizacaoOutput.ImagemOutput(
                        a.uuid(),
                        a.nomeOriginal(),
                        a.pathAbsoluto(),
                        a.contentType()
                ))
                .toList();

        // The path stays null when no 3MF file is stored for the product.
        Optional<ArquivoSalvo> arquivo3mfOption = produtoArquivosGateway.obter3mf(produtoId);
        Path arquivo3mf = null;
        if (arquivo3mfOption.isPresent()) {
            arquivo3mf = arquivo3mfOption.get().pathAbsoluto();
        }

        // Loads every category and keeps those the product references, so ids without a matching
        // category vanish. They are sorted by name ignoring case, and a null name makes the sort
        // throw.
        List<ProdutoVisualizacaoOutput.CategoriaOutput> categorias = categoriaProdutoGateway.findAll().stream()
                .filter(c -> produto.categoriaIds() != null && produto.categoriaIds().contains(c.id()))
                .sorted(Comparator.comparing(CategoriaProduto::nome, String.CASE_INSENSITIVE_ORDER))
                .map(c -> new ProdutoVisualizacaoOutput.CategoriaOutput(c.id(), c.nome()))
                .toList();

        List<ProdutoVisualizacaoOutput.FilamentoOutput> filamentos = carregarFilamentos(produto);
        List<ProdutoVisualizacaoOutput.AcessorioOutput> acessorios = carregarAcessorios(produto);
        List<ProdutoVisualizacaoOutput.ParametroOutput> parametros = carregarParametros(produto);

        CalculoValoresOutput valoresCalculados = calcular(produto);

        // The fields are positional, so reordering arguments silently swaps values of the same
        // type, such as the two markups.
        return new ProdutoVisualizacaoOutput(
                produto.id(),
                produto.modelo(),
                null,
                produto.tempoImpressao(),
                produto.pesoGramas(),
                produto.markup(),
                produto.markupAtacado(),
                produto.quantidadePorBandeja(),
                arquivo3mf,
                imagens,
                categorias,
                filamentos,
                acessorios,
                parametros,
                produto.precoSugeridoVenda() != null ? produto.precoSugeridoVenda().valor() : null,
                valoresCalculados
        );
    }

    /**
     * Keeps the order of filamentoIds and drops null ids and ids the gateway cannot find, so the
     * result may be shorter than the id list.
     */
    private List<ProdutoVisualizacaoOutput.FilamentoOutput> carregarFilamentos(Produto produto) {
        if (produto.filamentoIds() == null || produto.filamentoIds().isEmpty()) {
            return List.of();
        }

        return produto.filamentoIds().stream()
                .filter(Objects::nonNull)
                .map(filamentoGateway::findById)
                .flatMap(Optional::stream)
                .map(this::toFilamentoOutput)
                .toList();
    }

    /**
     * A filament without a type yields a null type name rather than failing.
     */
    private ProdutoVisualizacaoOutput.FilamentoOutput toFilamentoOutput(Filamento filamento) {
        return new ProdutoVisualizacaoOutput.FilamentoOutput(
                filamento.id(),
                filamento.marca(),
                filamento.corDescricao(),
                filamento.corHexadecimal(),
                filamento.filamentoTipo() != null ? filamento.filamentoTipo().displayName() : null,
                filamento.valor()
        );
    }

    /**
     * Walks the accessory map in its own iteration order. Entries with a null id, a null or
     * non-positive quantity, or no stored accessory are skipped; for example, {a=2, b=0, c=null}
     * yields at most one item, for a.
     */
    private List<ProdutoVisualizacaoOutput.AcessorioOutput> carregarAcessorios(Produto produto) {
        if (produto.acessorioQuantidade() == null || produto.acessorioQuantidade().isEmpty()) {
            return List.of();
        }

        List<ProdutoVisualizacaoOutput.AcessorioOutput> itens = new ArrayList<>();

        for (Map.Entry<UUID, Integer> entry : produto.acessorioQuantidade().entrySet()) {
            UUID id = entry.getKey();
            Integer quantidade = entry.getValue();
            if (id == null || quantidade == null || quantidade <= 0) {
                continue;
            }

            acessorioGateway.findById(id).ifPresent(a -> itens.add(
                    new ProdutoVisualizacaoOutput.AcessorioOutput(
                            a.id(),
                            a.descricao(),
                            quantidade,
                            a.valor()
                    )
            ));
        }

        return itens;
    }

    /**
     * Fetches all selected parameters in one findByIds call. It then walks the product's map so
     * that each output pairs the stored parameter with the value the product chose for it.
     */
    private List<ProdutoVisualizacaoOutput.ParametroOutput> carregarParametros(Produto produto) {
        if (produto.parametrosSelecionadosValor() == null || produto.parametrosSelecionadosValor().isEmpty()) {
            return List.of();
        }

        List<UUID> ids = produto.parametrosSelecionadosValor().keySet().stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        // The merge function keeps the first of any duplicate ids, so repeated entries from the
        // gateway do not make toMap throw IllegalStateException.
        Map<UUID, ParametroCalculo> parametros = parametroCalculoGateway.findByIds(ids).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        ParametroCalculo::id,
                        p -> p,
                        (a, b) -> a,
                        LinkedHashMap::new
                ));

        List<ProdutoVisualizacaoOutput.ParametroOutput> itens = new ArrayList<>();

        for (Map.Entry<UUID, BigDecimal> entry : produto.parametrosSelecionadosValor().entrySet()) {
            UUID id = entry.getKey();
            // valorUtilizado may be null and is passed through unchanged.
            BigDecimal valorUtilizado = entry.getValue();

            if (id == null) {
                continue;
            }

            ParametroCalculo parametro = parametros.get(id);
            if (parametro == null) {
                continue;
            }

            itens.add(new ProdutoVisualizacaoOutput.ParametroOutput(
                    parametro.id(),
                    parametro.isDefault(),
                    parametro.codigo() != null ? parametro.codigo().name() : "",
                    parametro.descricao(),
                    parametro.grupo() != null ? parametro.grupo().label() : "",
                    parametro.tipo() != null ? parametro.tipo().name() : "",
                    valorUtilizado
            ));
        }

        // reversed() applies only to the isDefault key, because thenComparing comes after it.
        // Default parameters (true) come first, and each group is ordered by description ignoring
        // case.
        itens.sort(Comparator
                .comparing(ProdutoVisualizacaoOutput.ParametroOutput::isDefault).reversed()
                .thenComparing(ProdutoVisualizacaoOutput.ParametroOutput::descricao, String.CASE_INSENSITIVE_ORDER));

        return itens;
    }

    /**
     * Unlike the other lookups, a missing device is fatal: it throws IllegalArgumentException and
     * the whole view fails.
     */
    private CalculoValoresOutput calcular(Produto produto) {

        Dispositivo dispositivo = dispositivoGateway.findById(produto.dispositivoId())
                .orElseThrow(() -> new IllegalArgumentException(
                        "Dispositivo não encontrado: " + produto.dispositivoId()
                ));

        // The raw id collections and maps go to the calculation as stored, without the filtering
        // applied to the display lists above.
        CalculoValoresInput input = new CalculoValoresInput(
                produto.pesoGramas(),
                produto.markup() == null ? 2.0f : produto.markup().floatValue(),
                produto.markupAtacado() == null ? 1.5f : produto.markupAtacado().floatValue(),
                produto.tempoImpressao(),
                produto.quantidadePorBandeja(),
                produto.filamentoIds(),
                produto.acessorioQuantidade(),
                produto.parametrosSelecionadosValor(),
                dispositivo,
                produto.embalagem(),
                produto.quantidadeEmbalagem()
        );

        return calculoValoresUseCase.calcular(input);
    }

    /**
     * Matches by prefix only and is case-sensitive, so "IMAGE/PNG" is rejected.
     */
    private boolean isImagem(String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    private boolean is3mf(ArquivoSalvo arquivoSalvo) {
        if (arquivoSalvo == null) {
            return false;
        }

        String name = arquivoSalvo.nomeOriginal() != null
                ? arquivoSalvo.nomeOriginal().toLowerCase(Locale.ROOT)
                : "";
        String stored = arquivoSalvo.nomeArmazenado() != null
                ? arquivoSalvo.nomeArmazenado().toLowerCase(Locale.ROOT)
                : "";

        return name.endsWith(".3mf")
                || stored.endsWith(".3mf");
    }
}
