/*
 * Product jobs through the use cases and gateways of the Spring context, joined as ProdutoFormPane
 * and ProdutosTablePane join them: a product priced by CalculoValoresUseCase is saved with its
 * suggested price and shown in the list and in the view with its cost; the copy takes the copy
 * name and its own files, and a copy whose files fail leaves no partial product; the deletion
 * removes the rows and the product's folder; images are saved, listed and one removed, on disk
 * under the storage folder.
 */
package br.com.tortelio.printer3dmanager.aplicacao.produto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ImagensDraft;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutoRow;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutosTablePane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.mapper.NovoArquivoImagemMapper;
import br.com.tortelio.printer3dmanager.domain.calculo.PrecoSugeridoVenda;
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
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoCriadoEvent;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.infrastructure.config.AppStoragePaths;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresInput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.BuscarProdutoVisualizacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.CopiarProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.ExcluirProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.SalvarProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ExcluirImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ListarImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.SalvarImagemProdutoArquivoUseCase;

import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs in the shared Spring context from ContextoAplicacaoTeste, so tables, files and beans
 * persist between tests. Every record gets a UUID-based name to keep tests apart.
 */
class ProdutoTest extends ContextoAplicacaoTeste {

    /**
     * Used to publish ProdutoCriadoEvent and to get the ProdutosTablePane bean that reacts to it.
     */
    @Autowired ApplicationContext contexto;
    @Autowired SalvarProdutoUseCase salvarProduto;
    @Autowired CopiarProdutoUseCase copiarProduto;
    @Autowired ExcluirProdutoUseCase excluirProduto;
    @Autowired ProdutoGateway produtos;
    @Autowired SalvarImagemProdutoArquivoUseCase salvarImagens;
    @Autowired ListarImagemProdutoArquivoUseCase listarImagens;
    @Autowired ExcluirImagemProdutoArquivoUseCase excluirImagem;
    @Autowired BuscarProdutoVisualizacaoUseCase visualizacao;
    @Autowired CalculoValoresUseCase calculoValores;
    @Autowired DispositivoGateway dispositivos;
    @Autowired FilamentoGateway filamentos;
    @Autowired AcessorioGateway acessorios;
    @Autowired EmbalagemGateway embalagens;
    @Autowired ParametroCalculoGateway parametros;
    @Autowired AppStoragePaths caminhos;
    /**
     * Queries the child tables directly to confirm that deletion leaves no rows behind.
     */
    @Autowired JdbcTemplate jdbc;

    /**
     * Keeps the saved product together with the calculation that priced it, so later checks can
     * compare the list and the view with the same output.
     */
    private record Salvo(Produto produto, CalculoValoresOutput calculo) {}

    /**
     * Como ProdutoFormPane: recalc calcula com os valores do formulário, o resumo sugere o preço
     * (final ,90) e getProduto monta o produto novo com esse preço; salvar grava. Cenário: 200 g a
     * 120/kg, impressora de 1200 com vida de 2000 h e 200 W, 1h30, kWh a 0,85, 2 acessórios de
     * 1,50, 1 embalagem de 0,80, markup 3 e atacado 1,5.
     */
    private Salvo salvarComoOFormulario(String modelo) {
        // The random suffix keeps each catalogue item's description unique across tests that share
        // the database.
        String unico = UUID.randomUUID().toString();
        // The arguments are price 1200, life 2000 and power 200, the printer values the
        // calculation scenario uses.
        Dispositivo impressora = dispositivos.save(new Dispositivo(UUID.randomUUID(), "Impressora " + unico,
                "Marca", "Modelo", DispositivoTipo.IMPRESSORA_3D_FILAMENTO, new BigDecimal("1200"), 2000, 200, true));
        Filamento filamento = filamentos.save(Filamento.novo("Filamento " + unico, new BigDecimal("120"),
                "#FFFFFF", "Branco", FilamentoTipo.PLA));
        Acessorio ima = acessorios.save(Acessorio.novo("Ímã " + unico, new BigDecimal("1.50"), Unidade.UN));
        // The package costs 0.80. Its three 100 values take no part in the worked cost.
        Embalagem caixa = embalagens.save(new Embalagem(UUID.randomUUID(), "Caixa " + unico,
                new BigDecimal("0.80"), 100, 100, 100, "Papelão", true));
        ParametroCalculo kwh = parametros.save(ParametroCalculo.novo(ParametroCodigo.KILOWATTS_HORA, "kWh " + unico,
                ParametroTipo.KILOWATTS_HORA, new BigDecimal("0.85"), GrupoParametroCalculo.CUSTO));

        // 90 minutes is the 1.5 h used in the energy and depreciation terms of the worked cost.
        Duration tempo = Duration.ofMinutes(90);
        Map<UUID, Integer> acessorioQtd = Map.of(ima.id(), 2);
        Map<UUID, BigDecimal> parametrosValor = Map.of(kwh.id(), new BigDecimal("0.85"));
        // The arguments are 200 g, markup 3.0, wholesale 1.5, the same time, quantity 1, plus the
        // filament, accessory and parameter selections, printer and package. Produto.novo below
        // gets the same values, so the stored product matches the calculation the test keeps.
        CalculoValoresOutput calculo = calculoValores.calcular(new CalculoValoresInput(200, 3.0f, 1.5f, tempo, 1,
                List.of(filamento.id()), acessorioQtd, parametrosValor, impressora, caixa, 1));
        // The suggested price comes from the consumer price. The test expects 86.4825 to become
        // 86.90.
        Produto produto = salvarProduto.salvar(Produto.novo(modelo, tempo, 200, List.of(), List.of(filamento.id()),
                acessorioQtd, parametrosValor, 3.0f, 1.5f, impressora.id(), 1, caixa, 1,
                PrecoSugeridoVenda.sugerir(calculo.precoConsumidor())));
        return new Salvo(produto, calculo);
    }

    /** Como ProdutoFormPane.persistirProduto: os bytes do rascunho passam pelo mapper do formulário. */
    private List<ArquivoSalvo> salvarImagens(UUID produtoId, String... extensoes) {
        // Each extension becomes a draft with a fresh id and the bytes of "imagem-<ext>". These
        // are mapped the way the form maps them and saved in one call. The tests rely on the
        // returned order following the extensions.
        return salvarImagens.salvar(produtoId, Stream.of(extensoes)
                .map(ext -> NovoArquivoImagemMapper.map(new ImagensDraft.Novo(UUID.randomUUID(), ext,
                        ("imagem-" + ext).getBytes())))
                .toList());
    }

    /**
     * Table contents are read on the JavaFX application thread. The caller blocks for at most 10
     * s, and get throws if the result hasn't arrived by then.
     */
    private static <T> T naThreadFx(Supplier<T> leitura) throws Exception {
        CompletableFuture<T> resultado = new CompletableFuture<>();
        Platform.runLater(() -> resultado.complete(leitura.get()));
        return resultado.get(10, TimeUnit.SECONDS);
    }

    /** A lista recarrega ao receber ProdutoCriadoEvent, como depois de salvar no formulário. */
    private ProdutoRow linhaDaLista(UUID produtoId) throws Exception {
        // Publishing the event makes the table reload. That reload isn't awaited here, so the row
        // is polled for below.
        contexto.publishEvent(new ProdutoCriadoEvent(produtoId));
        var tabela = contexto.getBean(ProdutosTablePane.class);
        // The deadline is taken from nanoTime, so it doesn't shift if the wall clock changes.
        long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            Optional<ProdutoRow> linha = naThreadFx(() -> tabela.getProdutos().stream()
                    .filter(r -> produtoId.equals(r.getId())).findFirst());
            // Returns as soon as the row appears. After 20 s an empty Optional becomes an
            // AssertionError that names the failure.
            if (linha.isPresent() || System.nanoTime() > limite) {
                return linha.orElseThrow(() -> new AssertionError("produto não apareceu na lista"));
            }
            // Waits 100 ms between reads so the FX thread isn't flooded with runLater calls.
            Thread.sleep(100);
        }
    }

    @Test
    void produtoSalvoApareceNaListaENaVisualizacaoComOCustoCalculado() throws Exception {
        String modelo = "Vaso " + UUID.randomUUID();
        var salvo = salvarComoOFormulario(modelo);

        // 200 g × 0,12 = 24; 200 W × 1,5 h × 0,5 × 0,85 / 1000 = 0,1275; 1200/2000 × 1,5 = 0,9;
        // 2 × 1,50 = 3; embalagem 0,80: custo 28,8275, preço ×3 = 86,4825, sugerido 86,90.
        assertThat(salvo.calculo().custoUnitario()).isEqualByComparingTo("28.8275");
        assertThat(salvo.calculo().precoConsumidor()).isEqualByComparingTo("86.4825");
        // Reads the product back through the gateway, so the checks cover what was stored, not the
        // object returned.
        var lido = produtos.findById(salvo.produto().id()).orElseThrow();
        assertThat(lido.modelo()).isEqualTo(modelo);
        // The stored price is the suggested 86.90, not the raw 86.4825.
        assertThat(lido.precoSugeridoVenda().valor()).isEqualByComparingTo("86.90");
        assertThat(lido.embalagem().descricao()).startsWith("Caixa ");
        assertThat(lido.acessorioQuantidade()).isEqualTo(salvo.produto().acessorioQuantidade());
        // Only the kWh parameter was selected, so exactly one value is stored: the 0.85 given to
        // the form.
        assertThat(lido.parametrosSelecionadosValor().values()).singleElement()
                .satisfies(valor -> assertThat(valor).isEqualByComparingTo("0.85"));

        // The list row carries the same cost and consumer price as the calculation, shown here to
        // full precision.
        ProdutoRow linha = linhaDaLista(salvo.produto().id());
        assertThat(linha.getModelo()).isEqualTo(modelo);
        assertThat(linha.getCustoUnitario()).isEqualByComparingTo("28.8275");
        assertThat(linha.getPrecoConsumidor()).isEqualByComparingTo("86.4825");

        var vista = visualizacao.buscar(salvo.produto().id());
        // The view's calculated values must equal the whole output computed before saving.
        assertThat(vista.valoresCalculados()).isEqualTo(salvo.calculo());
        assertThat(vista.precoSugeridoVenda()).isEqualByComparingTo("86.90");
    }

    @Test
    void listaMostraOPrecoDeAtacadoDoMarkupDoProduto() throws Exception {
        var salvo = salvarComoOFormulario("Vaso " + UUID.randomUUID());

        // 28,8275 × 1,5 = 43,24125, como o formulário e a visualização mostram.
        assertThat(salvo.calculo().precoLojista()).isEqualByComparingTo("43.24125");
        // The list shows the same wholesale price, 28.8275 × 1.5.
        assertThat(linhaDaLista(salvo.produto().id()).getPrecoLojista()).isEqualByComparingTo("43.24125");
    }

    @Test
    void copiaRecebeNomeDeCopiaEArquivosProprios() throws Exception {
        String modelo = "Luminária " + UUID.randomUUID();
        var original = salvarComoOFormulario(modelo).produto();
        // A single png is saved first so the copy has a file of its own to duplicate.
        ArquivoSalvo imagem = salvarImagens(original.id(), "png").getFirst();

        Produto copia = copiarProduto.copiar(original.id());
        // The second copy of the same product gets " cópia 2", because " cópia" is already taken
        // by the first copy.
        Produto segunda = copiarProduto.copiar(original.id());

        assertThat(copia.id()).isNotEqualTo(original.id());
        assertThat(copia.modelo()).isEqualTo(modelo + " cópia");
        assertThat(segunda.modelo()).isEqualTo(modelo + " cópia 2");
        var copiaLida = produtos.findById(copia.id()).orElseThrow();
        assertThat(copiaLida.filamentoIds()).isEqualTo(original.filamentoIds());
        assertThat(copiaLida.precoSugeridoVenda()).isEqualTo(original.precoSugeridoVenda());
        ArquivoSalvo imagemCopia = listarImagens.listar(copia.id()).getFirst();
        // The copy keeps the stored file name. Its file lives under the copy's own images folder
        // and has the same bytes.
        assertThat(imagemCopia.nomeArmazenado()).isEqualTo(imagem.nomeArmazenado());
        assertThat(imagemCopia.pathAbsoluto())
                .startsWith(caminhos.imagensDir(copia.id()).toAbsolutePath())
                .hasSameBinaryContentAs(imagem.pathAbsoluto());

        // Deleting the original afterwards shows that the copy's file and its listing don't depend
        // on the original's folder.
        excluirProduto.excluir(original.id());
        assertThat(imagemCopia.pathAbsoluto()).exists();
        assertThat(listarImagens.listar(copia.id())).hasSize(1);
    }

    @Test
    void copiaComArquivoFaltandoNaoDeixaProdutoParcial() throws Exception {
        String modelo = "Suporte " + UUID.randomUUID();
        var original = salvarComoOFormulario(modelo).produto();
        // The image record stays while its file is deleted from disk, so copying has to fail when
        // it tries to read that file.
        Files.delete(salvarImagens(original.id(), "png").getFirst().pathAbsoluto());
        // The product folders are listed before the copy so the check afterwards can show no
        // folder was left behind.
        Set<Path> pastasAntes = pastasDeProdutos();

        assertThatThrownBy(() -> copiarProduto.copiar(original.id())).isInstanceOf(UncheckedIOException.class);

        // After the failure, no product with the copy name exists and the product folders are
        // unchanged.
        assertThat(produtos.findAll()).extracting(Produto::modelo).doesNotContain(modelo + " cópia");
        assertThat(pastasDeProdutos()).isEqualTo(pastasAntes);
    }

    private Set<Path> pastasDeProdutos() throws Exception {
        // Files.list returns only the direct children of the products folder. The
        // try-with-resources block closes the directory stream.
        try (var pastas = Files.list(caminhos.produtosDir())) {
            return pastas.collect(Collectors.toSet());
        }
    }

    @Test
    void exclusaoRemoveRegistrosEPastaDoProduto() {
        var produto = salvarComoOFormulario("Chaveiro " + UUID.randomUUID()).produto();
        salvarImagens(produto.id(), "png", "jpg");
        // The child tables refer to the integer key of the product row, which is looked up here by
        // UUID before deletion.
        Integer chave = jdbc.queryForObject("select id from produto where uuid = ?", Integer.class,
                produto.id().toString());
        // Confirms the folder exists first, so the doesNotExist check at the end really shows it
        // was removed.
        assertThat(caminhos.produtoDir(produto.id())).isDirectory();

        excluirProduto.excluir(produto.id());

        assertThat(produtos.findById(produto.id())).isEmpty();
        assertThat(listarImagens.listar(produto.id())).isEmpty();
        // Each of the four child tables must have zero rows for that key. The table name labels
        // any failing assertion.
        for (String tabela : List.of("produto_filamento", "produto_acessorio", "produto_parametro", "produto_arquivo")) {
            assertThat(jdbc.queryForObject("select count(*) from " + tabela + " where produto_id = ?",
                    Integer.class, chave)).as(tabela).isZero();
        }
        assertThat(caminhos.produtoDir(produto.id())).doesNotExist();
    }

    @Test
    void imagensSalvasListadasEUmaRemovida() {
        var produto = salvarComoOFormulario("Porta-lápis " + UUID.randomUUID()).produto();

        // A png and a jpg are saved in that order, and the listing is expected to keep the same
        // order.
        List<ArquivoSalvo> salvas = salvarImagens(produto.id(), "png", "jpg");

        List<ArquivoSalvo> listadas = listarImagens.listar(produto.id());
        assertThat(listadas).extracting(ArquivoSalvo::nomeArmazenado)
                .containsExactlyElementsOf(salvas.stream().map(ArquivoSalvo::nomeArmazenado).toList());
        // The content types follow the extensions: png gives image/png and jpg gives image/jpeg.
        assertThat(listadas).extracting(ArquivoSalvo::contentType).containsExactly("image/png", "image/jpeg");
        Path png = listadas.get(0).pathAbsoluto();
        Path jpg = listadas.get(1).pathAbsoluto();
        // The file sits directly in the product's images folder and holds the helper's text bytes.
        assertThat(png).hasParent(caminhos.imagensDir(produto.id()).toAbsolutePath()).hasContent("imagem-png");
        assertThat(jpg).exists();

        // An image is removed by product id and stored name, here the png.
        excluirImagem.excluir(produto.id(), listadas.get(0).nomeArmazenado());

        assertThat(listarImagens.listar(produto.id())).extracting(ArquivoSalvo::pathAbsoluto).containsExactly(jpg);
        assertThat(png).doesNotExist();
        assertThat(jpg).exists();
        // The view lists images too, and after the removal it shows only the jpg path.
        assertThat(visualizacao.buscar(produto.id()).imagens()).extracting(i -> i.path()).containsExactly(jpg);
    }
}
