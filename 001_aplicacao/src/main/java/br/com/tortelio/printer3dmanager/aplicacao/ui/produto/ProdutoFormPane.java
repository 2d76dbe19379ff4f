/*
 * Builds and drives the product create/edit screen: a JavaFX BorderPane that combines text fields
 * with injected selector panes for printers, filaments, parameters, accessories and packaging,
 * recomputes a price summary through CalculoValoresUseCase whenever an input changes, and persists
 * the product together with its image and 3MF changes. init resets everything and puts the form in
 * new mode (editingId null) or edit mode, and rebuilds the scene graph, so it belongs on the FX
 * thread. A plain save runs on the FX thread, while a save with a pending 3MF file or a
 * save-as-copy runs on a daemon thread and applies its result through Task callbacks. A
 * scene-level key filter lets a screenshot pasted onto the product-data card be read by the slicer
 * OCR extractor on a dedicated executor to fill time and weight.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.AcessoriosSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.NovoAcessorioModalFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.categoriaproduto.CategoriasSelector;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ProdutoArquivo3mfModalFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.dispositivo.DispositivosTableSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem.EmbalagensSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentoRef;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentosTablePane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.NovoFilamentoModalFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.helper.CalculoHelper;
import br.com.tortelio.printer3dmanager.aplicacao.ui.helper.MaskedTextField;
import br.com.tortelio.printer3dmanager.aplicacao.ui.helper.SvgIconLoader;
import br.com.tortelio.printer3dmanager.aplicacao.ui.parametros.ParametrosTableSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.mapper.NovoArquivoImagemMapper;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoCriadoEvent;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresInput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.CopiarProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.SalvarProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ExcluirImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ListarImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.SalvarImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AssociarArquivo3mfProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.ObterArquivo3mfProdutoUseCase;
import br.com.tortelio.slicerocr.ExtractionProfile;
import br.com.tortelio.slicerocr.SlicerOcrExtractor;
import br.com.tortelio.slicerocr.exception.SlicerExtractorException;
import br.com.tortelio.slicerocr.model.SlicerExtractedData;
import br.com.tortelio.slicerocr.model.SlicerExtractionPartialData;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Spring component; every collaborator arrives through the single constructor, and the selector
 * panes it receives are reused across every init call rather than recreated.
 */
@Component
public class ProdutoFormPane extends BorderPane {
    /**
     * Pseudo-class switched on the product-data card while it is the paste target, so stylesheets
     * can style that state; the inline border set alongside it is what draws the highlight.
     */
    private static final PseudoClass OCR_PASTE_SELECTED = PseudoClass.getPseudoClass("ocr-paste-selected");

    private final SalvarProdutoUseCase salvarProdutoUseCase;
    private final CopiarProdutoUseCase copiarProdutoUseCase;
    private final SalvarImagemProdutoArquivoUseCase salvarImagemProdutoArquivoUseCase;
    private final ExcluirImagemProdutoArquivoUseCase excluirImagemProdutoArquivoUseCase;
    /**
     * Used after every successful persist, including the partial cases where the product saved but
     * the 3MF or copy step failed, to publish ProdutoCriadoEvent with the saved id.
     */
    private final ApplicationEventPublisher publisher;

    private final TextField modelo = new TextField();
    /**
     * Starts at "1" so a fresh form has a usable quantity; recalc clamps any empty or lower value
     * up to 1 on its own.
     */
    private final TextField quantidadePorBandeja = new TextField("1");

    /**
     * Masked to "##:##"; validateForm treats any remaining "_" in its text as an incomplete time
     * and reports it as missing.
     */
    private final TextField tempoHHMM = new MaskedTextField("##:##");
    /**
     * Restricted to digits by the TextFormatter installed in configureInputs, so an empty string
     * is the only non-number it can hold.
     */
    private final TextField pesoGramas = new TextField();

    /**
     * Consumer markup and, below it, retail markup; both formatters accept digits with at most one
     * decimal digit after either '.' or ','.
     */
    private final TextField markup = new TextField();
    private final TextField markupAtacado = new TextField();
    /**
     * Injected panes shared for the whole lifetime of this form: limparFormulario resets them and
     * buildBody places them into fresh cards on every init.
     */
    private final FilamentosTablePane filamentosTablePane;
    private final DispositivosTableSelectorPane dispositivosPane;
    private final AcessoriosSelectorPane acessoriosTablePane;
    private final ParametrosTableSelectorPane parametrosTablePane;
    private final ProdutosTablePane produtosTablePane;
    private final CategoriasSelector categoriasSelector;
    private final EmbalagensSelectorPane embalagensSelectorPane;
    private final BotaoImagensProduto botaoImagensProduto;

    private final ObterArquivo3mfProdutoUseCase obterArquivo3mfProdutoUseCase;
    private final AssociarArquivo3mfProdutoUseCase associarArquivo3mfProdutoUseCase;
    private final ProdutoArquivo3mfModalFactory produtoArquivo3mfModalFactory;
    /**
     * Resolved lazily: getObject is called inside the OCR task, so the extractor is obtained on
     * the worker thread each time a screenshot is processed.
     */
    private final org.springframework.beans.factory.ObjectProvider<SlicerOcrExtractor> slicerOcrExtractorProvider;
    /**
     * Executor named slicerOcrUiExecutor that runs OCR tasks; the Task success and failure
     * callbacks still come back on the FX thread.
     */
    private final ExecutorService slicerOcrUiExecutor;

    /**
     * Assigned by cardDadosProduto on every buildBody; the selection handlers compare event
     * targets against this exact instance.
     */
    private VBox dadosProdutoCard;
    private Label tituloFormulario;

    /**
     * Indicator nodes stay null until the first build, which is why atualizarIndicadorOcr checks
     * each one before touching it.
     */
    private StackPane dadosProdutoPasteIndicator;
    private ProgressIndicator dadosProdutoOcrLoader;
    private SVGPath dadosProdutoPasteIcon;

    /**
     * True while the product-data card is selected; the Ctrl/Cmd+V filter does nothing unless this
     * is set.
     */
    private boolean dadosProdutoCardSelecionado;
    /**
     * Set when an OCR task starts and cleared in both its success and failure callbacks, so a
     * second paste is ignored while one is running.
     */
    private boolean ocrColagemEmAndamento;
    /**
     * Set once configureInputs has attached its listeners, so later init calls do not add them
     * again.
     */
    private boolean inputsConfigurados;

    /**
     * Kept in final fields because removeEventFilter needs the same handler object that was added;
     * a fresh method reference is not guaranteed to be that object.
     */
    private final EventHandler<MouseEvent> filtroCliqueForaDoCard = this::desativarSelecaoAoClicarForaDoCard;
    private final EventHandler<KeyEvent> filtroAtalhoColarImagem = this::tratarAtalhoColarImagem;
    /**
     * Image draft shared with the images button built in cardBotoesArquivos; that button edits it,
     * and the save paths read its pending additions and removals, then reconcile it with what was
     * stored.
     */
    ImagensDraft imagensDraft = new ImagensDraft(null, List.of());

    /**
     * Recreated by each buildBody and null before the first one, hence the null check in
     * limparFormulario, which init calls before building.
     */
    private CalculoResumoPane calculoResumoPane;
    private final CalculoValoresUseCase calculoValoresUseCase;
    private final ListarImagemProdutoArquivoUseCase listaImagemUseCase;

    /**
     * Buttons live as fields across init calls; buildActions checks their style classes before
     * adding so repeated builds do not stack duplicates.
     */
    private final Button salvar = new Button(I18n.get("produtoFormPane.saveButton"));
    private final Button salvarCopia = new Button(I18n.get("produtoFormPane.saveCopyButton"));
    private final Button cancelar = new Button(I18n.get("btn.cancel"));
    /**
     * Re-entry guard for save-as-copy; onSalvarCopia returns at once while it is true.
     */
    private boolean salvandoCopia;
    /**
     * Re-entry guard for the plain save, set only on the asynchronous 3MF path through
     * definirSalvandoProduto.
     */
    private boolean salvandoProduto;
    /**
     * 3MF file chosen while the product has no id yet; onSalvar sees it and associates it right
     * after the product is persisted, then clears it.
     */
    private Arquivo3mfNovoProdutoDraft arquivo3mfPendente;
    /**
     * Replaced by configureCancel during every init with the confirm-then-return handler.
     */
    private Runnable onCancel = () -> {
    };
    /**
     * No-op by default; setOnBackToConsulta also substitutes a no-op for null, so callers can run
     * it unchecked.
     */
    private Runnable onBackToConsulta = () -> {
    };

    /**
     * Chooses Produto.editar over Produto.novo in getProduto, enables save-as-copy, and switches
     * the 3MF button to the persisted-product modal; any successful persist sets it.
     */
    private UUID editingId; // null = criando
    private Instant criadoEmEdicao; // preservado em edição

    private final NovoFilamentoModalFactory novoFilamentoModalFactory;
    private final NovoAcessorioModalFactory novoAcessorioModalFactory;

    /**
     * Stores the collaborators, wires the filament "+" action and a scene listener, then calls
     * init(null) so the bean is ready to show as an empty new-product form.
     */
    public ProdutoFormPane(
            SalvarProdutoUseCase salvarProdutoUseCase,
            CopiarProdutoUseCase copiarProdutoUseCase,
            SalvarImagemProdutoArquivoUseCase salvarImagemProdutoArquivoUseCase,
            ExcluirImagemProdutoArquivoUseCase excluirImagemProdutoArquivoUseCase,
            ApplicationEventPublisher publisher,
            FilamentosTablePane filamentosTablePane,
            AcessoriosSelectorPane acessoriosTablePane,
            DispositivosTableSelectorPane dispositivosPane,
            ParametrosTableSelectorPane parametrosTablePane,
            ProdutosTablePane produtosTablePane,
            CategoriasSelector categoriasSelector,
            EmbalagensSelectorPane embalagensSelectorPane,
            BotaoImagensProduto botaoImagensProduto,
            ObterArquivo3mfProdutoUseCase obterArquivo3mfProdutoUseCase,
            ProdutoArquivo3mfModalFactory produtoArquivo3mfModalFactory,
            AssociarArquivo3mfProdutoUseCase associarArquivo3mfProdutoUseCase,
            CalculoValoresUseCase calculoValoresUseCase,
            ListarImagemProdutoArquivoUseCase listaImagemUseCase,
            NovoFilamentoModalFactory novoFilamentoModalFactory,
            NovoAcessorioModalFactory novoAcessorioModalFactory,
            org.springframework.beans.factory.ObjectProvider<SlicerOcrExtractor> slicerOcrExtractorProvider,
            @org.springframework.beans.factory.annotation.Qualifier("slicerOcrUiExecutor") ExecutorService slicerOcrUiExecutor
    ) {
        this.salvarProdutoUseCase = salvarProdutoUseCase;
        this.copiarProdutoUseCase = copiarProdutoUseCase;
        this.salvarImagemProdutoArquivoUseCase = salvarImagemProdutoArquivoUseCase;
        this.excluirImagemProdutoArquivoUseCase = excluirImagemProdutoArquivoUseCase;
        // Only these collaborators are checked; a null one fails bean creation with a
        // NullPointerException instead of failing later at first use.
        this.publisher = Objects.requireNonNull(publisher);
        this.filamentosTablePane = Objects.requireNonNull(filamentosTablePane);
        this.acessoriosTablePane = Objects.requireNonNull(acessoriosTablePane);
        this.dispositivosPane = Objects.requireNonNull(dispositivosPane);
        this.parametrosTablePane = Objects.requireNonNull(parametrosTablePane);
        this.produtosTablePane = produtosTablePane;
        this.categoriasSelector = categoriasSelector;
        this.embalagensSelectorPane = Objects.requireNonNull(embalagensSelectorPane);
        this.botaoImagensProduto = botaoImagensProduto;
        this.obterArquivo3mfProdutoUseCase = obterArquivo3mfProdutoUseCase;
        this.associarArquivo3mfProdutoUseCase = associarArquivo3mfProdutoUseCase;
        this.produtoArquivo3mfModalFactory = produtoArquivo3mfModalFactory;
        this.calculoValoresUseCase = calculoValoresUseCase;
        this.listaImagemUseCase = listaImagemUseCase;
        this.novoFilamentoModalFactory = novoFilamentoModalFactory;
        this.novoAcessorioModalFactory = novoAcessorioModalFactory;
        this.slicerOcrExtractorProvider = Objects.requireNonNull(slicerOcrExtractorProvider);
        this.slicerOcrUiExecutor = Objects.requireNonNull(slicerOcrUiExecutor);

        this.filamentosTablePane.setContentNovoProduto(true);

        // Clicar no “+” da tabela de filamentos abre o modal de cadastro
        this.filamentosTablePane.setOnNovoAction(this::abrirModalNovoFilamento);
        this.dispositivosPane.setContentNovoProduto(true);
        // The pane has no scene while being constructed, so the paste and click-outside filters
        // are attached when it is placed into one and moved if it changes scene.
        sceneProperty().addListener((observable, cenaAnterior, novaCena) ->
                atualizarFiltrosSelecaoNaCena(cenaAnterior, novaCena));

        // Platform.runLater inside init requires the JavaFX toolkit to be running when the bean is
        // created.
        init(null); // inicia em modo "novo"
    }

    // ===== Ciclo de vida =====
    public void init(Produto produtoParaEditarOrNull) {
        //Resetar o grid
        limparFormulario();
        // Drops any paste selection and OCR indicator left from the previous product before the
        // card that shows them is replaced.
        desativarSelecaoCardDadosProduto();
        ocultarIndicadorOcr();
        // Detaching top, center and bottom lets the body built below replace the old one entirely,
        // discarding the previous dadosProdutoCard and CalculoResumoPane.
        setTop(null);
        setCenter(null);
        setBottom(null);
        // CSS
        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        // setAll keeps exactly one root style class no matter how many times init runs.
        getStyleClass().setAll("produto-form-root");
        setPadding(Insets.EMPTY);


        // Monta a UI
        setCenter(buildBody(produtoParaEditarOrNull != null));


        // Binds
        configureInputs();
        // Reinstalls the cancel handler that buildActions wires to the Cancel button.
        configureCancel();


        // Liga os callbacks — UI -> Controller
        acessoriosTablePane.setOnChange(this::recalc);
        // Opens the new-accessory modal owned by this form's window and blocks until it closes; it
        // needs the pane to be inside a scene with a window.
        acessoriosTablePane.setOnNovo(() -> {
            var modal = novoAcessorioModalFactory.create(getScene().getWindow());
            modal.showAndWait();
        });
        parametrosTablePane.setOnChange(this::recalc);
        embalagensSelectorPane.setOnChange(this::recalc);

        // Carregar produto, se edição
        if (produtoParaEditarOrNull != null) {
            // Edit mode anchors the draft to the product id and seeds it with the stored images,
            // so later additions and removals are tracked against that persisted set.
            imagensDraft.clear();                               // garante dataset limpo
            imagensDraft.setProdutoUuid(produtoParaEditarOrNull.id()); // anchor do produto
            var imagens = listaImagemUseCase.listar(produtoParaEditarOrNull.id());
            imagensDraft.syncPersistidos(imagens);
            // Quantities are written here and again in loadIfEditing with the same map.
            acessoriosTablePane.setQuantidades(produtoParaEditarOrNull.acessorioQuantidade());
        } else {
            // NOVO: zera draft e acessórios também
            imagensDraft.clear();
            imagensDraft.setProdutoUuid(null);                  // deixa explícito: ainda não persistido
            // Empty map clears any quantities left by a previously edited product.
            acessoriosTablePane.setQuantidades(Map.of());
        }

        // Carregar as listas
        filamentosTablePane.refreshAsync();
        // Both lists reload asynchronously, so the UI is not blocked while they fetch.
        dispositivosPane.refreshAsync();

        if (produtoParaEditarOrNull == null) {
            // Only a new product gets the parameter pane's new-product initialisation before its
            // refresh.
            parametrosTablePane.initForNewProduto();
        }
        parametrosTablePane.refreshAsync();


        // Seleções e UI que dependem das listas carregadas
        loadIfEditing(produtoParaEditarOrNull);


        // Recalcular no fim do próximo ciclo da UI (depois que tudo foi criado)
        Platform.runLater(this::recalc);
        // Computes now and again on the next FX pulse queued just above; until a positive markup
        // and a printer exist, recalc returns without touching the summary.
        recalc(); // calcula já
    }

    /**
     * Builds the Cancel behaviour: ask for confirmation, and only on confirm clear the form and
     * run onBackToConsulta; declining leaves everything as it was.
     */
    private void configureCancel() {
        this.onCancel = () -> {
            boolean confirmed = br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts.confirm(this,
                    I18n.get("produtoFormPane.cancelTitle"),
                    I18n.get("produtoFormPane.cancelMessage"),
                    I18n.get("produtoFormPane.cancelConfirmButton"));
            if (!confirmed) {
                return;
            }
            limparFormulario();
            if (this.onBackToConsulta != null) {
                this.onBackToConsulta.run();
            }
        };
    }

    /**
     * Puts the form back into new mode with defaults: quantity "1", markup "3" and retail markup
     * 1.5 formatted for the UI locale, e.g. "1,5" where comma is the decimal separator. Also
     * resets every injected pane, the image draft and the pending 3MF file. Called at the start of
     * init and from Cancel.
     */
    public void limparFormulario() {
        desativarSelecaoCardDadosProduto();
        ocultarIndicadorOcr();

        // Campos de texto principais
        if (calculoResumoPane != null) {
            calculoResumoPane.limpar();
        }
        modelo.setText(null);
        quantidadePorBandeja.setText("1");
        tempoHHMM.setText(null);
        pesoGramas.setText(null);
        markup.setText("3");
        // Formatting with the I18n locale produces the same separator the markup formatter and
        // parser accept.
        markupAtacado.setText(formatOneDecimal(1.5));

        // “Ambientes” com estado interno
        acessoriosTablePane.reset();
        dispositivosPane.reset();
        filamentosTablePane.reset();
        parametrosTablePane.reset();
        categoriasSelector.clearSelection();
        embalagensSelectorPane.reset();

        // Estado de edição / draft de imagens
        editingId = null;
        criadoEmEdicao = null;
        imagensDraft.clear();
        imagensDraft.setProdutoUuid(null);
        arquivo3mfPendente = null;

        // Foco inicial no Modelo
        Platform.runLater(() -> modelo.requestFocus());
    }

    /**
     * Null is replaced by a no-op so the cancel handler can run the callback directly.
     */
    public void setOnBackToConsulta(Runnable onBackToConsulta) {
        this.onBackToConsulta = onBackToConsulta != null ? onBackToConsulta : () -> {
        };
    }

    // ===== Construção de UI =====
    private Node buildHeader(boolean editing) {
        // Stored in a field so aplicarPersistenciaAoFormulario can switch the title to edit mode
        // after a new product's first save.
        tituloFormulario = new Label();
        tituloFormulario.getStyleClass().add("page-section-title");
        atualizarTituloFormulario(editing);
        Label subtitle = new Label(I18n.get("produtoFormPane.subtitle"));
        subtitle.getStyleClass().add("page-section-subtitle");

        VBox titleBox = new VBox(2, tituloFormulario, subtitle);
        BorderPane header = new BorderPane();
        header.getStyleClass().addAll("page-section-header", "page-section-header-default");
        header.setLeft(titleBox);
        return header;
    }

    /**
     * Null-guarded because it can be reached before the header exists.
     */
    private void atualizarTituloFormulario(boolean editing) {
        if (tituloFormulario != null) {
            tituloFormulario.setText(I18n.get(editing ? "produtoFormPane.editTitle" : "produtoFormPane.createTitle"));
        }
    }

    /**
     * Two-column layout: on the left the header, file buttons and product-data card above a
     * vertically scrolling stack of selector cards; on the right the price summary in its own
     * scroll with the action buttons pinned underneath. The right column sits between 420 and 560
     * px wide and never grows, so the left column absorbs extra width.
     */
    private Node buildBody(boolean editing) {
        // 1) CARDS
        VBox dadosProdutoCard = cardDadosProduto();

        VBox impressorasCard = card(I18n.get("produtoFormPane.printersCard"), dispositivosPane);
        VBox paramCard = card(I18n.get("produtoFormPane.parametersCard"), parametrosTablePane);
        VBox filCard = card(I18n.get("produtoFormPane.filamentsCard"), filamentosTablePane);
        VBox accCard = card(I18n.get("produtoFormPane.accessoriesCard"), acessoriosTablePane);
        VBox embCard = card(I18n.get("produtoFormPane.packagingCard"), embalagensSelectorPane);
        // Heights are fixed before the cards enter the scroll pane so the tables keep a set size
        // instead of stretching with the viewport.
        configurarAlturasTabelas();

        // Fresh summary pane for this build; recalc writes into it and getProduto reads the
        // suggested price back from it.
        calculoResumoPane = new CalculoResumoPane();

        // 3) COLUNA ESQUERDA (header + cards)
        VBox cardsRolaveis = new VBox(16, impressorasCard, filCard, paramCard, accCard, embCard);
        cardsRolaveis.setFillWidth(true);

        // Vertical scrolling only: fitToWidth makes the cards follow the column width, and
        // minHeight 0 lets the scroll shrink below its content so the VBox grow rule can size it.
        ScrollPane scrollFormulario = new ScrollPane(cardsRolaveis);
        scrollFormulario.setFitToWidth(true);
        scrollFormulario.setFitToHeight(false);
        scrollFormulario.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollFormulario.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollFormulario.setMinHeight(0);
        scrollFormulario.getStyleClass().add("edge-to-edge");
        scrollFormulario.setPadding(new Insets(0, 5, 0, 0));

        // File buttons and product-data card sit outside the scroll pane, so they stay in view
        // while the selector cards scroll.
        VBox conteudoFormulario = new VBox(16, cardBotoesArquivos(), dadosProdutoCard, scrollFormulario);
        conteudoFormulario.setFillWidth(true);
        conteudoFormulario.setPadding(new Insets(16, 0, 0, 0));
        // Gives the selector scroll all remaining vertical space in the column.
        VBox.setVgrow(scrollFormulario, Priority.ALWAYS);

        VBox colunaFormulario = new VBox(buildHeader(editing), conteudoFormulario);
        colunaFormulario.setFillWidth(true);
        VBox.setVgrow(conteudoFormulario, Priority.ALWAYS);

        ScrollPane scrollCalculo = new ScrollPane(calculoResumoPane);
        scrollCalculo.setFitToWidth(true);
        scrollCalculo.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollCalculo.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollCalculo.setMinHeight(0);
        scrollCalculo.getStyleClass().addAll("edge-to-edge", "produto-calculo-scroll");

        BorderPane colunaCalculo = new BorderPane();
        colunaCalculo.setCenter(scrollCalculo);
        // Actions sit in the bottom slot, outside the summary scroll, so Save and Cancel stay
        // visible however long the summary is.
        colunaCalculo.setBottom(buildActions(editing));
        colunaCalculo.getStyleClass().add("produto-calculo-column");
        colunaCalculo.setMinWidth(420);
        colunaCalculo.setPrefWidth(520);
        colunaCalculo.setMaxWidth(560);

        // 15 px between columns; the form column grows with the window while the calculation
        // column keeps its preferred width.
        HBox body = new HBox(15, colunaFormulario, colunaCalculo);
        body.setPadding(new Insets(0, 10, 18, 0));
        HBox.setMargin(colunaCalculo, new Insets(16, 0, 0, 0));
        body.setAlignment(Pos.TOP_LEFT);

        HBox.setHgrow(colunaFormulario, Priority.ALWAYS);
        HBox.setHgrow(colunaCalculo, Priority.NEVER);
        return body;
    }

    /**
     * Builds the product-data card: a header with the title and an OCR status badge, then the
     * model/quantity, time/weight and markup/category rows. The badge stacks a spinner and a paste
     * icon in one 24 px slot so at most one of them shows without the header changing height.
     */
    private VBox cardDadosProduto() {
        Label titulo = new Label(I18n.get("produtoFormPane.productDataCard"));
        titulo.getStyleClass().add("h5");

        // Loads the paste icon from a classpath SVG at 20 px and tints it with a fixed colour.
        dadosProdutoPasteIcon = SvgIconLoader.load("/images/svg/paste-svgrepo-com.svg", 20);
        dadosProdutoPasteIcon.getStyleClass().add("produto-dados-paste-icon");
        dadosProdutoPasteIcon.setFill(Color.web("#f59e0b"));
        // A negative progress value makes the indicator spin indeterminately.
        dadosProdutoOcrLoader = new ProgressIndicator(-1);
        dadosProdutoOcrLoader.getStyleClass().add("produto-dados-ocr-loader");
        dadosProdutoOcrLoader.setMinSize(18, 18);
        dadosProdutoOcrLoader.setPrefSize(18, 18);
        dadosProdutoOcrLoader.setMaxSize(18, 18);

        dadosProdutoPasteIndicator = new StackPane(dadosProdutoOcrLoader, dadosProdutoPasteIcon);
        dadosProdutoPasteIndicator.setMinSize(24, 24);
        dadosProdutoPasteIndicator.setPrefSize(24, 24);
        dadosProdutoPasteIndicator.setMaxSize(24, 24);
        // The badge never takes mouse input, so it cannot intercept presses meant for the card.
        dadosProdutoPasteIndicator.setMouseTransparent(true);
        // Hidden until a paste starts.
        ocultarIndicadorOcr();

        BorderPane header = new BorderPane();
        header.setLeft(titulo);
        header.setRight(dadosProdutoPasteIndicator);
        // Presses on the title pass through to the card itself, so they count as selecting it in
        // selecionarCardDadosProduto.
        header.setMouseTransparent(true);

        VBox conteudo = new VBox(14,
                buildLinhaModeloQtd(),
                buildLinhaTempoPeso(),
                buildLinhaMarkupCategoria()
        );

        dadosProdutoCard = new VBox(10, header, conteudo);
        dadosProdutoCard.getStyleClass().addAll("card", "produto-dados-card");
        dadosProdutoCard.setPadding(new Insets(8));
        VBox.setVgrow(conteudo, Priority.ALWAYS);

        // Presses from child fields bubble up here as well; selecionarCardDadosProduto filters
        // them out by target.
        dadosProdutoCard.setOnMousePressed(this::selecionarCardDadosProduto);
        return dadosProdutoCard;
    }

    /**
     * Selects only on a primary-button press whose target is the card itself, such as its padding,
     * gaps or the pass-through header; presses inside a text field target that field and leave
     * selection unchanged.
     */
    private void selecionarCardDadosProduto(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY || event.getTarget() != dadosProdutoCard) {
            return;
        }
        ativarSelecaoCardDadosProduto();
    }

    /**
     * Returns early when already selected; otherwise sets the flag, the pseudo-class and an inline
     * border that overrides any stylesheet border.
     */
    private void ativarSelecaoCardDadosProduto() {
        if (dadosProdutoCardSelecionado) {
            return;
        }

        dadosProdutoCardSelecionado = true;
        dadosProdutoCard.pseudoClassStateChanged(OCR_PASTE_SELECTED, true);
        dadosProdutoCard.setStyle("-fx-border-color: #f59e0b;"
                + "-fx-border-width: 2;"
                + "-fx-border-radius: 10;"
                + "-fx-background-radius: 10;");
    }

    /**
     * Runs as a scene filter, ahead of every node handler: while the card is selected, a press
     * whose target is not a Node or lies outside the card clears the selection; presses inside
     * keep it.
     */
    private void desativarSelecaoAoClicarForaDoCard(MouseEvent event) {
        if (!dadosProdutoCardSelecionado) {
            return;
        }
        if (!(event.getTarget() instanceof Node target) || !estaDentroDoCard(target)) {
            desativarSelecaoCardDadosProduto();
        }
    }

    /**
     * Walks up the parent chain from the target; e.g. a press in the model field climbs through
     * its labeled box, row and content box and reaches the card, returning true.
     */
    private boolean estaDentroDoCard(Node node) {
        for (Node atual = node; atual != null; atual = atual.getParent()) {
            if (atual == dadosProdutoCard) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the inline style with "" removes the highlight border; it also removes any other
     * inline style on the card, though nothing else here sets one.
     */
    private void desativarSelecaoCardDadosProduto() {
        dadosProdutoCardSelecionado = false;
        if (dadosProdutoCard != null) {
            dadosProdutoCard.pseudoClassStateChanged(OCR_PASTE_SELECTED, false);
            dadosProdutoCard.setStyle("");
        }
    }

    /**
     * Moves both filters from the old scene to the new one and deselects in between, so the paste
     * shortcut is not left armed when the pane leaves a window.
     */
    private void atualizarFiltrosSelecaoNaCena(Scene cenaAnterior, Scene novaCena) {
        if (cenaAnterior != null) {
            cenaAnterior.removeEventFilter(MouseEvent.MOUSE_PRESSED, filtroCliqueForaDoCard);
            cenaAnterior.removeEventFilter(KeyEvent.KEY_PRESSED, filtroAtalhoColarImagem);
        }
        desativarSelecaoCardDadosProduto();
        if (novaCena != null) {
            novaCena.addEventFilter(MouseEvent.MOUSE_PRESSED, filtroCliqueForaDoCard);
            novaCena.addEventFilter(KeyEvent.KEY_PRESSED, filtroAtalhoColarImagem);
        }
    }

    /**
     * Reacts to Ctrl+V, or Cmd+V, only while the card is selected and no OCR is running. As a
     * scene filter it sees the key before any focused text field, and consuming it stops that
     * field from also pasting text.
     */
    private void tratarAtalhoColarImagem(KeyEvent event) {
        if (!dadosProdutoCardSelecionado || ocrColagemEmAndamento) {
            return;
        }
        boolean colar = event.getCode() == KeyCode.V && (event.isControlDown() || event.isMetaDown());
        if (!colar) {
            return;
        }

        event.consume();
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // Without an image on the clipboard the user gets a warning; the key press stays consumed
        // either way.
        if (!clipboard.hasImage() || clipboard.getImage() == null) {
            Alerts.showWarning(this,
                    I18n.get("printFatiadorFormModal.clipboardTitle"),
                    I18n.get("printFatiadorFormModal.clipboardEmpty"));
            return;
        }

        // Converted to an AWT BufferedImage because the extractor works on that type.
        BufferedImage imagem = SwingFXUtils.fromFXImage(clipboard.getImage(), null);
        if (imagem != null) {
            processarImagemColada(imagem);
        }
    }

    /**
     * Marks OCR as busy, shows the spinner and runs extraction with the FAST_TEXT profile on the
     * OCR executor. Success shows the paste icon and fills time and weight; failure hides the
     * badge, reports the error and still applies any partial values the exception carries.
     */
    private void processarImagemColada(BufferedImage imagem) {
        this.ocrColagemEmAndamento = true;
        exibirLoaderOcr();

        Task<SlicerExtractedData> tarefa = new Task<>() {
            @Override
            protected SlicerExtractedData call() {
                // The extractor is fetched from the provider here, on the worker thread, each time
                // a task runs.
                return slicerOcrExtractorProvider.getObject().extract(imagem, ExtractionProfile.FAST_TEXT);
            }
        };

        // Task callbacks run on the FX thread, so fields can be written directly.
        tarefa.setOnSucceeded(event -> {
            this.ocrColagemEmAndamento = false;
            exibirSucessoOcr();
            preencherDadosDoPrintFatiador(tarefa.getValue());
        });

        tarefa.setOnFailed(event -> {
            this.ocrColagemEmAndamento = false;
            ocultarIndicadorOcr();
            Throwable falha = tarefa.getException();
            // Non-Exception throwables are wrapped because Alerts.showError takes an Exception.
            Exception erro = falha instanceof Exception ? (Exception) falha : new RuntimeException(falha);
            Alerts.showError(this, I18n.get("printFatiadorFormModal.ocrErrorTitle"), erro);

            // Partial data is applied after the error alert, and only when at least one value was
            // read.
            if (falha instanceof SlicerExtractorException extractionException) {
                extractionException.partialData()
                        .filter(SlicerExtractionPartialData::hasAnyValue)
                        .ifPresent(this::preencherDadosParciaisDoPrintFatiador);
            }
        });

        // Submitted to the shared OCR executor instead of a new thread.
        this.slicerOcrUiExecutor.execute(tarefa);
    }

    private void exibirLoaderOcr() {
        atualizarIndicadorOcr(true, false);
    }

    private void exibirSucessoOcr() {
        atualizarIndicadorOcr(false, true);
    }

    private void ocultarIndicadorOcr() {
        atualizarIndicadorOcr(false, false);
    }

    /**
     * Two flags give three states: spinner only (true, false), paste icon only (false, true) or
     * nothing (false, false); managed follows visibility so hidden nodes take no layout space.
     */
    private void atualizarIndicadorOcr(boolean processando, boolean sucesso) {
        if (dadosProdutoOcrLoader != null) {
            dadosProdutoOcrLoader.setVisible(processando);
            dadosProdutoOcrLoader.setManaged(processando);
        }
        if (dadosProdutoPasteIcon != null) {
            dadosProdutoPasteIcon.setVisible(sucesso);
            dadosProdutoPasteIcon.setManaged(sucesso);
        }
    }

    /**
     * Time and weight share the row equally because expandirCampo lets each labeled box grow.
     */
    private HBox buildLinhaTempoPeso() {
        HBox linha = new HBox(16,
                labeled(I18n.get("produtoFormPane.printTimeLabel"), tempoHHMM),
                labeled(I18n.get("produtoFormPane.weightLabel"), pesoGramas)
        );
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.getChildren().forEach(this::expandirCampo);
        return linha;
    }


    /**
     * Markup, retail markup and categories split the row width evenly, 16 px apart.
     */
    private HBox buildLinhaMarkupCategoria() {
        HBox linha = new HBox(16,
                labeled(I18n.get("produtoFormPane.markupLabel"), markup),
                labeled(I18n.get("produtoFormPane.retailerMarkupLabel"), markupAtacado),
                labeled(I18n.get("produtoFormPane.categoriesLabel"), categoriasSelector)
        );
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.getChildren().forEach(this::expandirCampo);
        return linha;
    }

    /**
     * Gives each selector a fixed height and stops the VBox from stretching it, so the scrolling
     * column stays predictable as tables load.
     */
    private void configurarAlturasTabelas() {
        dispositivosPane.setMinHeight(210);
        dispositivosPane.setPrefHeight(230);
        dispositivosPane.setMaxHeight(260);
        VBox.setVgrow(dispositivosPane, Priority.NEVER);

        parametrosTablePane.setMinHeight(220);
        parametrosTablePane.setPrefHeight(260);
        VBox.setVgrow(parametrosTablePane, Priority.NEVER);

        filamentosTablePane.getTable().setPrefHeight(260);
        VBox.setVgrow(filamentosTablePane, Priority.NEVER);

        acessoriosTablePane.getTable().setPrefHeight(260);
        VBox.setVgrow(acessoriosTablePane, Priority.NEVER);

        embalagensSelectorPane.getTable().setPrefHeight(220);
        VBox.setVgrow(embalagensSelectorPane, Priority.NEVER);
    }


    /**
     * Only Regions have a max width; unbounded max plus Hgrow ALWAYS makes siblings share spare
     * width equally.
     */
    private void expandirCampo(Node node) {
        if (node instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(region, Priority.ALWAYS);
        }
    }

    /**
     * The images button comes from BotaoImagensProduto bound to the shared imagensDraft; the 3MF
     * button opens abrirModalArquivo3mf. Both grow to split the bar width.
     */
    private VBox cardBotoesArquivos() {
        Button btnImagens = botaoImagensProduto.padrao(imagensDraft);

        org.kordamp.ikonli.javafx.FontIcon icon3mf = new org.kordamp.ikonli.javafx.FontIcon(
                org.kordamp.ikonli.bootstrapicons.BootstrapIcons.FILE_CODE);
        icon3mf.setIconSize(15);
        Button btn3mf = new Button(I18n.get("produtoFormPane.file3mfButton"), icon3mf);
        btn3mf.setOnAction(e -> abrirModalArquivo3mf());
        aplicarBotaoArquivo(btnImagens, "media", "#a78bfa");
        aplicarBotaoArquivo(btn3mf, "model", "#f59e0b");

        HBox arquivosBar = new HBox(12, btnImagens, btn3mf);
        arquivosBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(btnImagens, Priority.ALWAYS);
        HBox.setHgrow(btn3mf, Priority.ALWAYS);

        Label titulo = new Label(I18n.get("produtoFormPane.fileActionsTitle"));
        titulo.getStyleClass().add("produto-arquivos-title");
        Label descricao = new Label(I18n.get("produtoFormPane.fileActionsSubtitle"));
        descricao.getStyleClass().add("produto-arquivos-subtitle");

        VBox card = new VBox(10, new VBox(2, titulo, descricao), arquivosBar);
        card.getStyleClass().add("produto-arquivos-card");
        return card;
    }

    /**
     * Adds a purpose-suffixed class, e.g. "produto-arquivo-button-model", and tints the icon only
     * when the button's graphic is a FontIcon.
     */
    private void aplicarBotaoArquivo(Button button, String proposito, String corIcone) {
        button.getStyleClass().addAll("produto-arquivo-button", "produto-arquivo-button-" + proposito);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setPrefHeight(44);
        button.setContentDisplay(javafx.scene.control.ContentDisplay.LEFT);
        button.setGraphicTextGap(8);
        button.setAlignment(Pos.CENTER);
        if (button.getGraphic() instanceof org.kordamp.ikonli.javafx.FontIcon icon) {
            icon.setIconColor(javafx.scene.paint.Paint.valueOf(corIcone));
        }
    }


    /**
     * Binds preferred widths to 70% and 30% of the row, e.g. a 600 px row asks for 420 and 180 px,
     * which the HBox then fits together with its 10 px gap.
     */
    private HBox buildLinhaModeloQtd() {
        HBox linhaModeloQtd = new HBox(10,
                labeled(I18n.get("produtoFormPane.modelLabel"), modelo),                    // Modelo
                labeled(I18n.get("produtoFormPane.quantityPerTrayLabel"), quantidadePorBandeja)// Qtd./bandeja
        );

        HBox.setHgrow(modelo, Priority.ALWAYS);
        HBox.setHgrow(quantidadePorBandeja, Priority.ALWAYS);
        modelo.setMaxWidth(Double.MAX_VALUE);
        quantidadePorBandeja.setMaxWidth(Double.MAX_VALUE);
        quantidadePorBandeja.setAlignment(Pos.CENTER_RIGHT);

        modelo.prefWidthProperty().bind(linhaModeloQtd.widthProperty().multiply(0.70));
        quantidadePorBandeja.prefWidthProperty().bind(linhaModeloQtd.widthProperty().multiply(0.30));
        return linhaModeloQtd;
    }

    /**
     * Style classes are added once because the buttons outlive each build, while handlers and
     * icons are simply reassigned. Save-as-copy is shown and takes layout space only in edit mode
     * until aplicarPersistenciaAoFormulario reveals it.
     */
    private Node buildActions(boolean editing) {
        if (!salvar.getStyleClass().contains("btn-success")) {
            salvar.getStyleClass().addAll("btn", "btn-success", "produto-form-save-button");
        }
        if (!cancelar.getStyleClass().contains("btn-outline-secondary")) {
            cancelar.getStyleClass().addAll("btn", "btn-outline-secondary", "produto-form-cancel-button");
        }
        if (!salvarCopia.getStyleClass().contains("btn-outline-primary")) {
            salvarCopia.getStyleClass().addAll("btn", "btn-outline-primary", "produto-form-copy-button");
        }


        salvar.setGraphic(new FontIcon(BootstrapIcons.SAVE));
        salvarCopia.setGraphic(new FontIcon(BootstrapIcons.FILES));
        cancelar.setGraphic(new FontIcon(BootstrapIcons.X_CIRCLE));

        salvar.setMinWidth(150);
        salvarCopia.setMinWidth(150);
        cancelar.setMinWidth(120);

        salvar.setOnAction(e -> onSalvar());
        salvarCopia.setOnAction(e -> onSalvarCopia());
        salvarCopia.setTooltip(new Tooltip(I18n.get("produtoFormPane.saveCopyTooltip")));
        salvarCopia.setVisible(editing);
        salvarCopia.setManaged(editing);

        cancelar.setOnAction(e -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });

        HBox box = new HBox(10, cancelar, salvarCopia, salvar);
        box.setAlignment(Pos.CENTER_RIGHT);
        box.getStyleClass().add("produto-form-actions");
        return box;
    }

    /**
     * Wraps content in a titled card and lets the content take the card's extra height.
     */
    private VBox card(String titulo, Node content) {
        Label tituloLabel = new Label(titulo);
        tituloLabel.getStyleClass().add("h5");
        VBox box = new VBox(10, tituloLabel, content);
        box.getStyleClass().add("card");
        box.setPadding(new Insets(8));
        VBox.setVgrow(content, Priority.ALWAYS);
        return box;
    }

    /**
     * Stacks a muted caption 4 px above the field and lets the field fill the width.
     */
    private VBox labeled(String label, Node field) {
        Label l = new Label(label);
        l.getStyleClass().addAll("text-muted");
        VBox box = new VBox(4, l, field);
        box.setFillWidth(true);
        return box;
    }

    /**
     * Same caption layout for a read-only Label, adding the given style classes to that label.
     */
    private VBox labeledValue(String label, Label value, List<String> styleList) {
        Label l = new Label(label);
        l.getStyleClass().add("text-muted");
        value.getStyleClass().addAll(styleList);
        return new VBox(4, l, value);
    }

    // ===== Binds / Validações / Cálculos =====
    private void configureInputs() {
        if (inputsConfigurados) return;
        inputsConfigurados = true;

        // Choosing a different printer triggers a recalculation.
        this.dispositivosPane.selectedProperty()
                .addListener((obs, oldV, newV) -> recalc());

        // Rejects any edit whose resulting text is not all digits; empty text is allowed so the
        // field can be cleared.
        pesoGramas.setTextFormatter(
                new TextFormatter<>(c -> c.getControlNewText().matches("\\d*") ? c : null)
        );

        // Accepts e.g. "3", "2,5" or "1." and rejects "2.55" or "a", because at most one digit may
        // follow the separator.
        markup.setTextFormatter(
                new TextFormatter<>(c -> c.getControlNewText().matches("\\d*([\\.,]\\d{0,1})?") ? c : null)
        );
        markupAtacado.setTextFormatter(
                new TextFormatter<>(c -> c.getControlNewText().matches("\\d*([\\.,]\\d{0,1})?") ? c : null)
        );

        // Every text change in these inputs triggers a full recalculation, so each keystroke
        // recomputes the summary.
        quantidadePorBandeja.textProperty().addListener((obs, o, n) -> recalc());
        tempoHHMM.setPromptText("02:30");
        tempoHHMM.setAlignment(Pos.CENTER_RIGHT);
        tempoHHMM.textProperty().addListener((obs, o, n) -> recalc());
        pesoGramas.textProperty().addListener((obs, o, n) -> recalc());
        pesoGramas.setAlignment(Pos.CENTER_RIGHT);
        markup.textProperty().addListener((obs, o, n) -> recalc());
        // Set after the listener is attached, so the default value itself triggers a
        // recalculation.
        markup.setText("3");
        markup.setAlignment(Pos.CENTER_RIGHT);
        markupAtacado.textProperty().addListener((obs, o, n) -> recalc());
        markupAtacado.setText(formatOneDecimal(1.5));
        markupAtacado.setAlignment(Pos.CENTER_RIGHT);

        // Any change to the selected filament list triggers a recalculation.
        this.filamentosTablePane.getSelectedItems().addListener((ListChangeListener<FilamentoRef>) c -> recalc());
    }


    /**
     * New mode clears the printer and parameter selections. Edit mode copies the product into the
     * fields, e.g. a print time of 150 minutes shows as "02:30", then restores categories,
     * filaments, accessories, printer, parameters, packaging and the stored suggested price.
     */
    private void loadIfEditing(Produto produto) {
        if (produto == null) {
            editingId = null;
            dispositivosPane.clearSelection();
            parametrosTablePane.applySelection(java.util.Set.of(), java.util.Map.of());
            return;
        }

        editingId = produto.id();
        criadoEmEdicao = produto.criadoEm();

        modelo.setText(produto.modelo());
        quantidadePorBandeja.setText(String.valueOf(produto.quantidadePorBandeja()));
        tempoHHMM.setText(formatDuration(produto.tempoImpressao()));
        pesoGramas.setText(String.valueOf(produto.pesoGramas()));
        // floatValue then one-decimal formatting rounds extra decimals with NumberFormat's default
        // half-even rule, e.g. 2.25 shows as 2.2 (with the locale's separator).
        markup.setText(formatOneDecimal(produto.markup().floatValue()));
        markupAtacado.setText(formatOneDecimal(produto.markupAtacado().floatValue()));
        categoriasSelector.setSelectedIds(produto.categoriaIds());

        // filamentos
        filamentosTablePane.setSelectedIds(produto.filamentoIds());

        // acessórios (lista + quantidades)
        acessoriosTablePane.setQuantidades(produto.acessorioQuantidade());

        // dispositivo
        if (produto.dispositivoId() != null) {
            dispositivosPane.selectById(produto.dispositivoId());
        } else {
            dispositivosPane.clearSelection();
        }

        // aplica seleção + valores na tabela de parâmetros
        parametrosTablePane.applyFromProduto(produto.parametrosSelecionadosValor());

        // Packaging is only set when the product has one; otherwise the pane keeps the state from
        // reset.
        if (produto.embalagem() != null) {
            embalagensSelectorPane.setEmbalagemQuantidade(produto.embalagem().id(), produto.quantidadeEmbalagem());
        }

        // Writes the stored suggested price into the summary; getProduto later reads the price
        // back from there.
        calculoResumoPane.definirPrecoSugerido(produto.precoSugeridoVenda());
    }

    /**
     * Validates and builds the product, snapshots the pending image changes, then either hands off
     * to the asynchronous 3MF path or persists synchronously on the FX thread. Returns at once
     * while an asynchronous save is running or validation fails.
     */
    private void onSalvar() {
        if (salvandoProduto) {
            return;
        }

        Produto produto = capturarProdutoValido();
        if (produto == null) {
            return;
        }
        // Copies fix the pending lists so later draft edits cannot change what this save
        // processes.
        List<ImagensDraft.Novo> imagensAdicionar = List.copyOf(imagensDraft.pendentesParaAdicionar());
        List<ImagensDraft.PendenteRemover> imagensRemover = List.copyOf(imagensDraft.pendentesParaRemover());

        // Only a product saved with no id yet can have a pending 3MF, since the modal sets it only
        // in new mode.
        if (arquivo3mfPendente != null) {
            salvarNovoProdutoComArquivo3mf(produto, imagensAdicionar, imagensRemover, arquivo3mfPendente);
            return;
        }

        // On success the form switches to edit mode for the saved id; ValidacaoDominioException
        // gets its localized validation message and anything else the generic save error.
        try {
            PersistenciaProduto persistencia = persistirProduto(produto, imagensAdicionar, imagensRemover);
            aplicarPersistenciaAoFormulario(persistencia);
            publisher.publishEvent(new ProdutoCriadoEvent(persistencia.produto().id()));
            produtosTablePane.refreshAsync();
            Alerts.showSuccess(this, I18n.get("produtoFormPane.saveSuccessTitle"), I18n.get("produtoFormPane.saveSuccessMessage"));
        } catch (ValidacaoDominioException ex) {
            Alerts.showWarningValidacao(this, I18n.message(ex));
        } catch (Exception ex) {
            Alerts.showErrorSalvar(this, ex);
        }
    }

    private void salvarNovoProdutoComArquivo3mf(
            Produto produto,
            List<ImagensDraft.Novo> imagensAdicionar,
            List<ImagensDraft.PendenteRemover> imagensRemover,
            Arquivo3mfNovoProdutoDraft arquivoPendente
    ) {
        // Blocks re-entry and disables the whole body, buttons included, until one of the
        // callbacks runs.
        definirSalvandoProduto(true);

        Task<PersistenciaProduto> tarefa = new Task<>() {
            @Override
            protected PersistenciaProduto call() {
                // Declared outside the try so a failure during 3MF association still reports the
                // product that was already persisted.
                PersistenciaProduto persistencia = null;
                try {
                    persistencia = persistirProduto(produto, imagensAdicionar, imagensRemover);
                    associarArquivo3mfProdutoUseCase.executar(new AssociarArquivo3mfProdutoUseCase.Input(
                            persistencia.produto().id(),
                            arquivoPendente.origem(),
                            true,
                            false
                    ));
                    return persistencia;
                } catch (RuntimeException ex) {
                    // Only RuntimeExceptions are wrapped; the wrapper carries the persisted state,
                    // or null if the product save itself failed.
                    throw new FalhaSalvarComArquivo3mfException(ex, persistencia);
                }
            }
        };

        // On the FX thread: clears the pending file, switches the form to edit mode, re-enables
        // it, announces and refreshes the list.
        tarefa.setOnSucceeded(e -> {
            PersistenciaProduto persistencia = tarefa.getValue();
            arquivo3mfPendente = null;
            aplicarPersistenciaAoFormulario(persistencia);
            definirSalvandoProduto(false);
            publisher.publishEvent(new ProdutoCriadoEvent(persistencia.produto().id()));
            produtosTablePane.refreshAsync();
            Alerts.showSuccess(this, I18n.get("produtoFormPane.saveSuccessTitle"), I18n.get("produtoFormPane.saveSuccessMessage"));
        });

        // Two outcomes: with no persisted state, only the save error is shown and the form,
        // including the pending 3MF, stays as it was. With a persisted product, the form moves to
        // edit mode, the pending file is dropped, the event is published, and a 3MF-specific error
        // is shown.
        tarefa.setOnFailed(e -> {
            Throwable falha = tarefa.getException();
            PersistenciaProduto persistencia = falha instanceof FalhaSalvarComArquivo3mfException erro ? erro.persistencia() : null;
            Throwable causa = falha instanceof FalhaSalvarComArquivo3mfException && falha.getCause() != null
                    ? falha.getCause()
                    : falha;
            definirSalvandoProduto(false);
            Exception exception = causa instanceof Exception ex ? ex : new RuntimeException(causa);
            if (persistencia == null) {
                Alerts.showErrorSalvar(this, exception);
                return;
            }
            arquivo3mfPendente = null;
            aplicarPersistenciaAoFormulario(persistencia);
            publisher.publishEvent(new ProdutoCriadoEvent(persistencia.produto().id()));
            produtosTablePane.refreshAsync();
            Alerts.showError(this, I18n.get("produtoFormPane.file3mfAfterSaveError"), exception);
        });

        // A daemon thread does not keep the JVM alive, so closing the application does not wait
        // for the save to finish.
        Thread thread = new Thread(tarefa, "produto-salvar-com-arquivo-3mf");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The center holds both columns, so disabling it also disables every action button.
     */
    private void definirSalvandoProduto(boolean salvando) {
        this.salvandoProduto = salvando;
        if (getCenter() != null) {
            getCenter().setDisable(salvando);
        }
    }

    /**
     * Returns null after showing a warning when validateForm reports a message or the parameter
     * pane rejects its values; otherwise gathers the selections and builds the product.
     */
    private Produto capturarProdutoValido() {
        String error = validateForm();
        if (error != null) {
            Alerts.showWarningValidacao(this, error);
            return null;
        }

        if (!parametrosTablePane.validate()) {
            Alerts.showWarningValidacao(this, I18n.get("produtoFormPane.invalidOptionalParameters"));
            return null;
        }

        // Filament ids keep the selection order of the table.
        List<UUID> filIds = filamentosTablePane.getSelectedItems()
                .stream()
                .map(FilamentoRef::id)
                .collect(Collectors.toList());
        Map<UUID, BigDecimal> paramsSelecionadosValor = parametrosTablePane.getMarcados();
        Map<UUID, Integer> accQtd = acessoriosTablePane.getQuantidades();
        Dispositivo disp = dispositivosPane.getSelected();
        return getProduto(filIds, paramsSelecionadosValor, accQtd, disp);
    }

    /**
     * Saves the product first so a new product has an id, then stores added images and deletes
     * removed ones by stored name under that id. It runs on the caller's thread. An exception from
     * the image steps propagates after the product save, and no PersistenciaProduto reaches the
     * caller.
     */
    private PersistenciaProduto persistirProduto(
            Produto produto,
            List<ImagensDraft.Novo> imagensAdicionar,
            List<ImagensDraft.PendenteRemover> imagensRemover
    ) {
        Produto salvo = salvarProdutoUseCase.salvar(produto);
        List<br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo> imagensSalvas = List.of();

        if (!imagensAdicionar.isEmpty()) {
            List<br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway.NovoArquivo> novosArquivos =
                    NovoArquivoImagemMapper.mapList(imagensAdicionar);
            // The stored file records are returned so the draft can be reconciled with them.
            imagensSalvas = salvarImagemProdutoArquivoUseCase.salvar(salvo.id(), novosArquivos);
        }

        for (var imagem : imagensRemover) {
            excluirImagemProdutoArquivoUseCase.excluir(salvo.id(), imagem.storedName());
        }

        return new PersistenciaProduto(salvo, imagensSalvas);
    }

    /**
     * Anchors the draft to the saved id, reconciles and commits it, and moves the form into edit
     * mode: title, editingId, creation instant and a visible save-as-copy button. This is how a
     * new product becomes an edit after its first save.
     */
    private void aplicarPersistenciaAoFormulario(PersistenciaProduto persistencia) {
        imagensDraft.setProdutoUuid(persistencia.produto().id());
        imagensDraft.reconcileSaved(persistencia.imagensSalvas());
        imagensDraft.markCommitted();
        editingId = persistencia.produto().id();
        criadoEmEdicao = persistencia.produto().criadoEm();
        atualizarTituloFormulario(true);
        salvarCopia.setVisible(true);
        salvarCopia.setManaged(true);
    }

    /**
     * Edit mode only: saves the current edits, then copies the persisted original on a daemon
     * thread. Success reopens the form on the copy; failure tells whether the original or the copy
     * failed.
     */
    private void onSalvarCopia() {
        if (editingId == null || salvandoCopia) return;
        Produto estadoEditado = capturarProdutoValido();
        if (estadoEditado == null) return;
        List<ImagensDraft.Novo> imagensAdicionar = List.copyOf(imagensDraft.pendentesParaAdicionar());
        List<ImagensDraft.PendenteRemover> imagensRemover = List.copyOf(imagensDraft.pendentesParaRemover());

        definirSalvandoCopia(true);
        Task<ResultadoSalvarCopia> tarefa = new Task<>() {
            @Override
            protected ResultadoSalvarCopia call() {
                PersistenciaProduto originalPersistido = null;
                try {
                    originalPersistido = persistirProduto(estadoEditado, imagensAdicionar, imagensRemover);
                    // Copies from the id just persisted, so the copy reflects the edits saved a
                    // line earlier.
                    Produto copia = copiarProdutoUseCase.copiar(originalPersistido.produto().id());
                    return new ResultadoSalvarCopia(originalPersistido, copia);
                } catch (RuntimeException ex) {
                    throw new FalhaSalvarCopiaException(ex, originalPersistido);
                }
            }
        };

        tarefa.setOnSucceeded(e -> {
            ResultadoSalvarCopia resultado = tarefa.getValue();
            aplicarPersistenciaAoFormulario(resultado.originalPersistido());
            definirSalvandoCopia(false);
            publisher.publishEvent(new ProdutoCriadoEvent(resultado.copia().id()));
            produtosTablePane.refreshAsync();
            // Runs after the original's state is applied; init then rebuilds the whole form in
            // edit mode on the copy.
            init(resultado.copia());
            Alerts.showSuccess(this, I18n.get("produtoFormPane.copySuccessTitle"), I18n.get("produtoFormPane.copySuccessMessage", resultado.copia().modelo()));
        });

        // With no original persisted, the form stays unchanged and the title blames the original's
        // save. Otherwise the form takes the saved original, the event and refresh go out, and the
        // title blames the copy.
        tarefa.setOnFailed(e -> {
            Throwable falha = tarefa.getException();
            PersistenciaProduto originalPersistido = falha instanceof FalhaSalvarCopiaException erro ? erro.originalPersistido() : null;
            Throwable causa = falha instanceof FalhaSalvarCopiaException && falha.getCause() != null
                    ? falha.getCause()
                    : falha;
            if (originalPersistido != null) {
                aplicarPersistenciaAoFormulario(originalPersistido);
                publisher.publishEvent(new ProdutoCriadoEvent(originalPersistido.produto().id()));
                produtosTablePane.refreshAsync();
            }
            definirSalvandoCopia(false);
            String titulo = I18n.get(originalPersistido == null
                    ? "produtoFormPane.copyOriginalSaveErrorTitle"
                    : "produtoFormPane.copyCreateErrorTitle");
            Exception exception = causa instanceof Exception ex ? ex : new RuntimeException(causa);
            Alerts.showError(this, titulo, exception);
        });

        Thread thread = new Thread(tarefa, "produto-salvar-copia");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Swaps the button text to its in-progress label and disables the body while the copy runs.
     */
    private void definirSalvandoCopia(boolean salvando) {
        this.salvandoCopia = salvando;
        salvarCopia.setText(I18n.get(salvando ? "produtoFormPane.savingCopy" : "produtoFormPane.saveCopyButton"));
        if (getCenter() != null) {
            getCenter().setDisable(salvando);
        }
    }

    /**
     * Builds Produto.novo when editingId is null, otherwise Produto.editar with the preserved
     * creation instant. Text is trimmed and parsed here, relying on validateForm for time, weight,
     * markups and a selected printer; the suggested price comes from the last recalculation shown
     * in the summary.
     */
    private Produto getProduto(List<UUID> filIds, Map<UUID, BigDecimal> paramsSelecionadosValor, Map<UUID, Integer> accQtd, Dispositivo disp) {
        // Packaging is optional and passed as null when none is selected.
        Embalagem embalagem = embalagensSelectorPane.getSelectedEmbalagem().orElse(null);
        int quantidadeEmbalagem = embalagensSelectorPane.getQuantidade();
        return (editingId == null)
                ? Produto.novo(
                modelo.getText().trim(),
                CalculoHelper.parseDuration(tempoHHMM.getText().trim()),
                Integer.parseInt(pesoGramas.getText().trim()),
                categoriasSelector.getSelectedIds(),
                filIds,
                accQtd,
                paramsSelecionadosValor,
                CalculoHelper.parseMarkup(markup.getText().trim()),
                CalculoHelper.parseMarkup(markupAtacado.getText().trim()),
                disp.id(),
                Math.max(1, CalculoHelper.parseIntOrDefault(quantidadePorBandeja.getText(), 1)),
                embalagem,
                quantidadeEmbalagem,
                calculoResumoPane.getPrecoSugeridoVenda()
        )
                : Produto.editar(
                editingId,
                modelo.getText().trim(),
                CalculoHelper.parseDuration(tempoHHMM.getText().trim()),
                Integer.parseInt(pesoGramas.getText().trim()),
                criadoEmEdicao,
                categoriasSelector.getSelectedIds(),
                filIds,
                accQtd,
                paramsSelecionadosValor,
                CalculoHelper.parseMarkup(markup.getText().trim()),
                CalculoHelper.parseMarkup(markupAtacado.getText().trim()),
                disp.id(),
                Math.max(1, CalculoHelper.parseIntOrDefault(quantidadePorBandeja.getText(), 1)),
                List.of(),
                embalagem,
                quantidadeEmbalagem,
                calculoResumoPane.getPrecoSugeridoVenda()
        );
    }

    /**
     * Returns the message for the first failing rule, or null. Order: model, time complete and
     * parseable, weight, at least one filament, a printer, markup positive, retail markup
     * parseable. E.g. "02:__" gives printTimeRequired; consumer markup "0" gives
     * markupGreaterThanZero, while retail markup may be zero.
     */
    private String validateForm() {
        if (modelo.getText() == null || modelo.getText().trim().isEmpty()) return I18n.get("produtoFormPane.modelRequired");
        // Null-safe read; the mask placeholder check below needs a string.
        String tempo = tempoHHMM.getText() == null ? "" : tempoHHMM.getText().trim();
        if (tempo.isBlank() || tempo.contains("_")) return I18n.get("produtoFormPane.printTimeRequired");
        try {
            CalculoHelper.parseDuration(tempo);
        } catch (Exception e) {
            return I18n.get("produtoFormPane.printTimeInvalid");
        }
        if (pesoGramas.getText() == null || pesoGramas.getText().trim().isEmpty()) return I18n.get("produtoFormPane.weightRequired");
        if (filamentosTablePane.getSelectedItems().isEmpty()) {
            return I18n.get("produtoFormPane.filamentRequired");
        }
        if (dispositivosPane.getSelected() == null) {
            return I18n.get("produtoFormPane.printerRequired");
        }

        if (markup.getText().trim().isEmpty()) return I18n.get("produtoFormPane.markupRequired");
        try {
            float m = CalculoHelper.parseMarkup(markup.getText().trim());
            if (m <= 0) return I18n.get("produtoFormPane.markupGreaterThanZero");
        } catch (Exception e) {
            return I18n.get("produtoFormPane.markupInvalid");
        }
        if (markupAtacado.getText().trim().isEmpty()) return I18n.get("produtoFormPane.retailerMarkupRequired");
        try {
            CalculoHelper.parseMarkup(markupAtacado.getText().trim());
        } catch (Exception e) {
            return I18n.get("produtoFormPane.markupInvalid");
        }
        return null;
    }

    /**
     * Seconds are truncated to whole minutes, e.g. 2 h 35 min 50 s gives "02:35"; hours are not
     * capped, so 125 h gives "125:00".
     */
    private String formatDuration(Duration d) {
        long totalMin = d.toMinutes();
        long h = totalMin / 60, m = totalMin % 60;
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Parses leniently so half-typed input still produces a summary; returns without updating when
     * the consumer markup is not positive, no printer is selected, or the parameter pane throws.
     * Any other exception is printed and the summary keeps its previous values.
     */
    private void recalc() {
        try {
            int peso = CalculoHelper.parseIntOrZero(pesoGramas.getText());
            Float markupConsumidor = CalculoHelper.parseMarkupPositivoOrNull(markup.getText());
            if (markupConsumidor == null) return;
            float markupAtacado = CalculoHelper.parseMarkupOrZero(this.markupAtacado.getText());
            Duration dur = CalculoHelper.parseDurationOrZero(tempoHHMM.getText());
            // Clamped to at least 1, e.g. "" or "0" both become 1.
            int qtd = Math.max(1, CalculoHelper.parseIntOrDefault(quantidadePorBandeja.getText(), 1));
            Dispositivo dispositivo = dispositivosPane.getSelected();
            if (dispositivo == null) return;

            List<UUID> filamentoIds = filamentosTablePane.getSelectedItems().stream()
                    .map(FilamentoRef::id)
                    .toList();
            // Map.copyOf takes a snapshot and throws on null keys or values, which the outer catch
            // then prints.
            Map<UUID, Integer> accQtd = Map.copyOf(acessoriosTablePane.getQuantidades());

            Map<UUID, BigDecimal> parametrosSelecionadosValor;
            try {
                // Invalid parameter values make getMarcados throw; the update is skipped without a
                // message.
                parametrosSelecionadosValor = Map.copyOf(parametrosTablePane.getMarcados());
            } catch (Exception ex) {
                return;
            }

            Embalagem embalagem = embalagensSelectorPane.getSelectedEmbalagem().orElse(null);
            CalculoValoresInput input = new CalculoValoresInput(
                    peso,
                    markupConsumidor,
                    markupAtacado,
                    dur,
                    qtd,
                    filamentoIds,
                    accQtd,
                    parametrosSelecionadosValor,
                    dispositivo,
                    embalagem,
                    embalagensSelectorPane.getQuantidade()
            );
            // The use-case result is converted to the summary model before display.
            calculoResumoPane.exibir(CalculoHelper.toCalculoResumoModel(calculoValoresUseCase.calcular(input)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New products open a modal that returns a chosen origin plus metadata: a null origin drops
     * the pending file; otherwise the file is prepared, its product name fills the model, and
     * empty fields are filled from the metadata. Persisted products open the modal bound to their
     * id and current file, and no result is read back.
     */
    private void abrirModalArquivo3mf() {
        if (editingId == null) {
            var modal = this.produtoArquivo3mfModalFactory.createParaNovoProduto(
                    getScene().getWindow(),
                    arquivo3mfPendente == null ? null : arquivo3mfPendente.origem()
            );
            modal.showAndWait();
            modal.resultAs(ProdutoArquivo3mfModal.ResultadoNovoProduto.class).ifPresent(resultado -> {
                if (resultado.origem() == null) {
                    arquivo3mfPendente = null;
                    return;
                }
                try {
                    // If preparar throws, arquivo3mfPendente keeps its previous value and the read
                    // error is shown.
                    arquivo3mfPendente = Arquivo3mfNovoProdutoDraft.preparar(resultado.origem());
                    // Overwrites any model name already typed with the one from the file.
                    modelo.setText(arquivo3mfPendente.nomeProduto());
                    preencherFormularioNovoCom3mf(resultado.metadata());
                } catch (Exception ex) {
                    Alerts.showError(this, I18n.get("produtoArquivo3mfModal.readError"), ex);
                }
            });
            return;
        }

        var arquivoAtual = this.obterArquivo3mfProdutoUseCase.executar(editingId).orElse(null);
        var modal = this.produtoArquivo3mfModalFactory.create(getScene().getWindow(), editingId, arquivoAtual);
        modal.showAndWait();
    }

    /**
     * Only for unsaved products, and only fills time and weight when those fields are still blank;
     * printer and filaments follow the same keep-the-user's-choice rule.
     */
    private void preencherFormularioNovoCom3mf(br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata metadata) {
        if (editingId != null || metadata == null) {
            return;
        }
        if ((tempoHHMM.getText() == null || tempoHHMM.getText().isBlank())
                && metadata.metrics() != null
                && metadata.metrics().estimatedTime() != null) {
            tempoHHMM.setText(formatDuration(metadata.metrics().estimatedTime()));
        }
        if ((pesoGramas.getText() == null || pesoGramas.getText().isBlank())
                && metadata.metrics() != null
                && metadata.metrics().totalWeightG() != null) {
            // Half-up to whole grams, e.g. 12.5 becomes 13; a positive weight that rounds to 0,
            // e.g. 0.3, becomes 1 so it is never shown as zero.
            BigDecimal rounded = metadata.metrics().totalWeightG().setScale(0, RoundingMode.HALF_UP);
            if (metadata.metrics().totalWeightG().signum() > 0 && rounded.signum() == 0) {
                rounded = BigDecimal.ONE;
            }
            pesoGramas.setText(rounded.toPlainString());
        }
        preencherImpressoraExata(metadata);
        preencherFilamentosExatos(metadata);
    }

    /**
     * Selects a printer only when none is chosen and exactly one loaded device matches the
     * normalized model and, when the import has one, the brand; zero or several matches leave the
     * selection empty.
     */
    private void preencherImpressoraExata(br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata metadata) {
        if (dispositivosPane.getSelected() != null || metadata.printer() == null) {
            return;
        }
        String importedModel = br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer
                .text(metadata.printer().model());
        if (importedModel == null) {
            return;
        }
        String importedBrand = br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer
                .text(metadata.printer().manufacturer());
        List<Dispositivo> matches = dispositivosPane.getTable().getItems().stream()
                .filter(value -> importedModel.equals(br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer.text(value.modelo())))
                .filter(value -> importedBrand == null || importedBrand.equals(br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer.text(value.marca())))
                .toList();
        if (matches.size() == 1) {
            dispositivosPane.selectById(matches.get(0).id());
        }
    }

    /**
     * Runs only when no filament is selected. Each imported filament needs a normalized material
     * and colour; a missing or "generic" vendor matches any brand. Only unique matches are kept,
     * and the LinkedHashSet drops repeats while keeping import order, e.g. two imported slots
     * resolving to one spool select it once.
     */
    private void preencherFilamentosExatos(br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata metadata) {
        if (!filamentosTablePane.getSelectedItems().isEmpty() || metadata.filaments().isEmpty()) {
            return;
        }
        LinkedHashSet<UUID> selected = new LinkedHashSet<>();
        for (br.com.tortelio.printer3dmanager.domain.produto.slicer.FilamentMetadata imported : metadata.filaments()) {
            String material = br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer.material(imported.material());
            String color = br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer.color(imported.colorHex());
            String vendor = br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer.text(imported.vendor());
            boolean generic = vendor == null || "generic".equals(vendor);
            if (material == null || color == null) {
                continue;
            }
            List<FilamentoRef> matches = filamentosTablePane.getTable().getItems().stream()
                    .filter(value -> material.equals(value.tipo().name()))
                    .filter(value -> color.equals(br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer.color(value.corHexadecimal())))
                    .filter(value -> generic || vendor.equals(br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer.text(value.marca())))
                    .toList();
            if (matches.size() == 1) {
                selected.add(matches.get(0).id());
            }
        }
        if (!selected.isEmpty()) {
            filamentosTablePane.setSelectedIds(selected);
        }
    }

    /**
     * Opens the OCR modal with a supplier of the extractor and the OCR executor, then applies the
     * full result or the partial result, whichever the modal produced.
     */
    private void abrirModalPrintFatiador() {
        PrintFatiadorFormModal modal = new PrintFatiadorFormModal(
                getScene().getWindow(),
                slicerOcrExtractorProvider::getObject,
                slicerOcrUiExecutor
        );
        modal.showAndWait();

        modal.resultAs(SlicerExtractedData.class).ifPresent(this::preencherDadosDoPrintFatiador);
        modal.resultAs(SlicerExtractionPartialData.class).ifPresent(this::preencherDadosParciaisDoPrintFatiador);
    }

    /**
     * Hours become rounded seconds, e.g. 2.5 h gives 9000 s and "02:30"; weight uses the same
     * half-up rounding with the zero-to-one rule.
     */
    private void preencherDadosDoPrintFatiador(SlicerExtractedData dados) {
        Duration tempo = Duration.ofSeconds(Math.round(dados.totalTimeHours() * 3600.0));
        tempoHHMM.setText(formatDuration(tempo));

        BigDecimal pesoOcr = BigDecimal.valueOf(dados.totalWeightGrams());
        BigDecimal pesoInteiro = pesoOcr.setScale(0, RoundingMode.HALF_UP);
        if (pesoOcr.signum() > 0 && pesoInteiro.signum() == 0) {
            pesoInteiro = BigDecimal.ONE;
        }
        pesoGramas.setText(pesoInteiro.toPlainString());

        recalc();
    }

    /**
     * Applies only the values that were read, leaving the other field untouched, then
     * recalculates.
     */
    private void preencherDadosParciaisDoPrintFatiador(SlicerExtractionPartialData dados) {
        dados.totalTimeHours().ifPresent(valor -> {
            Duration tempo = Duration.ofSeconds(Math.round(valor * 3600.0));
            tempoHHMM.setText(formatDuration(tempo));
        });

        dados.totalWeightGrams().ifPresent(valor -> {
            BigDecimal pesoOcr = BigDecimal.valueOf(valor);
            BigDecimal pesoInteiro = pesoOcr.setScale(0, RoundingMode.HALF_UP);
            if (pesoOcr.signum() > 0 && pesoInteiro.signum() == 0) {
                pesoInteiro = BigDecimal.ONE;
            }
            pesoGramas.setText(pesoInteiro.toPlainString());
        });

        recalc();
    }

    /**
     * Always one decimal in the UI locale, e.g. 3 gives "3,0" and 1.5 gives "1,5" where comma is
     * the decimal separator.
     */
    private static String formatOneDecimal(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(I18n.getLocale());
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        return format.format(value);
    }

    /**
     * Needs the filament pane to be in a window; the list reloads both from the modal's callback,
     * which also clears the filter, and again after the modal closes.
     */
    private void abrirModalNovoFilamento() {
        Scene scene = filamentosTablePane.getScene();
        if (scene == null || scene.getWindow() == null) return;

        var modal = novoFilamentoModalFactory.create(scene.getWindow(), () -> {
            filamentosTablePane.refreshAsync();
            filamentosTablePane.getFiltroField().clear();
        });
        modal.showAndWait();
        filamentosTablePane.refreshAsync();
    }

    /**
     * Result of persistirProduto: the saved product plus the image records stored during that
     * save.
     */
    private record PersistenciaProduto(
            Produto produto,
            List<br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo> imagensSalvas
    ) {
    }

    /**
     * Pairs the persisted original with the copy created from it.
     */
    private record ResultadoSalvarCopia(PersistenciaProduto originalPersistido, Produto copia) {
    }

    /**
     * Carries the original's persisted state out of a failed copy task, or null when the
     * original's save failed.
     */
    private static final class FalhaSalvarCopiaException extends RuntimeException {
        private final PersistenciaProduto originalPersistido;

        private FalhaSalvarCopiaException(RuntimeException cause, PersistenciaProduto originalPersistido) {
            super(cause);
            this.originalPersistido = originalPersistido;
        }

        private PersistenciaProduto originalPersistido() {
            return originalPersistido;
        }
    }

    /**
     * Carries the persisted product out of a failed 3MF association, or null when the product save
     * failed.
     */
    private static final class FalhaSalvarComArquivo3mfException extends RuntimeException {
        private final PersistenciaProduto persistencia;

        private FalhaSalvarComArquivo3mfException(RuntimeException cause, PersistenciaProduto persistencia) {
            super(cause);
            this.persistencia = persistencia;
        }

        private PersistenciaProduto persistencia() {
            return persistencia;
        }
    }

}
