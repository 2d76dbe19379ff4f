/*
 * Shows the product catalogue as a filtered, sorted and paginated JavaFX table with multi-select
 * actions, and does the loading on background threads. refreshAsync runs prepararDadosTabela on a
 * two-thread daemon pool. That method reads categories and products, works out cost and prices per
 * product, and passes an immutable snapshot back to the FX thread, where aplicarDadosPreparados
 * rebuilds the rows in data. data feeds filteredData, which holds the predicate from the four
 * filter controls, and then sortedData; atualizarPagina copies one page of sortedData into
 * itensPagina, the list the TableView actually shows. A version counter and the encerrando flag
 * drop stale or post-shutdown results, and destroy cancels tracked futures and stops the pool. The
 * selected ids in produtosSelecionados drive the toolbar buttons, the summary pane and the
 * selection callback.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ProdutosResumoGeralPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;
import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoCriadoEvent;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoEditRequestedEvent;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoExcluidoEvent;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresInput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.BuscarProdutoVisualizacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.ExcluirProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.ProdutoVisualizacaoOutput;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ProdutosTablePane extends BorderPane implements DisposableBean {

    private static final Logger LOG = Logger.getLogger(ProdutosTablePane.class.getName());

    private final ProdutoGateway produtoGateway;
    private final DispositivoGateway dispositivoGateway;
    private final CategoriaProdutoGateway categoriaProdutoGateway;
    private final CalculoValoresUseCase calculoValoresUseCase;
    private final BotaoImagensProduto botaoImagensProduto;
    private final ExcluirProdutoUseCase excluirProdutoUseCase;
    private final BuscarProdutoVisualizacaoUseCase buscarProdutoVisualizacaoUseCase;
    private final ExportarProdutosSelecionadosAction exportarProdutosSelecionadosAction;

    /**
     * Master list of every loaded row. aplicarDadosPreparados only ever replaces it as a whole,
     * and the filter, sort and page lists are views or copies derived from it.
     */
    private final ObservableList<ProdutoRow> data = FXCollections.observableArrayList();
    private final TableView<ProdutoRow> table = new TableView<ProdutoRow>();
    private final ApplicationEventPublisher publisher;
    /**
     * Keyed by product id and shared with the columns configurator; after each reload it is pruned
     * to the ids still present, and an entry is removed as soon as its product is deleted.
     */
    private final Map<UUID, ImagensDraft> draftsByProduto = new HashMap<UUID, ImagensDraft>();
    private final TabelaAcaoButtonFactory tabelaAcaoButtonFactory;

    /**
     * Starts with an always-true predicate, so every row is visible until applyFilters installs a
     * real one.
     */
    private final FilteredList<ProdutoRow> filteredData = new FilteredList<ProdutoRow>(data, p -> true);
    /**
     * The pager reads its slices from this sorted view, so page contents follow its order rather
     * than any order held by the table.
     */
    private final SortedList<ProdutoRow> sortedData = new SortedList<ProdutoRow>(filteredData);

    /**
     * The only list the TableView displays; atualizarPagina overwrites it with at most one page of
     * rows.
     */
    private final ObservableList<ProdutoRow> itensPagina = FXCollections.observableArrayList();
    /**
     * Allowed page sizes. buildPaginacao sets the default of 25, and the value must stay non-null
     * because atualizarPagina unboxes it and divides by it.
     */
    private final ComboBox<Integer> cbTamanhoPagina = new ComboBox<Integer>(FXCollections.observableArrayList(25, 50, 100));
    private final Label lblPagina = new Label();
    private Button btnPaginaAnterior;
    private Button btnProximaPagina;
    /**
     * Zero-based page index; irParaPagina keeps it at 0 or above and atualizarPagina caps it at
     * the last page.
     */
    private int paginaAtual;

    private final TextField tfFiltroModelo = new TextField();
    private final TextField tfFiltroCategoria = new TextField();
    private final DatePicker dpDataInicial = new DatePicker();
    private final DatePicker dpDataFinal = new DatePicker();
    /**
     * Switches the table placeholder between the spinner and the empty-list message.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);

    /**
     * Two daemon threads shared by the refresh, delete and view tasks; because they are daemon
     * threads, a still-running query does not keep the JVM alive.
     */
    private final ExecutorService executorDados = Executors.newFixedThreadPool(2, new ProdutosDaemonThreadFactory());
    /**
     * Concurrent set, because futures remove themselves from pool threads while destroy may be
     * iterating it.
     */
    private final Set<CompletableFuture<?>> tarefasPendentes = ConcurrentHashMap.newKeySet();
    /**
     * Set once by destroy. Callbacks check it both before and after hopping to the FX thread, so
     * nothing touches the UI after shutdown.
     */
    private final AtomicBoolean encerrando = new AtomicBoolean(false);
    /**
     * Every refresh increments this counter, and a refresh result is applied only if its version
     * is still the current one; destroy also increments it to invalidate refreshes in flight.
     */
    private final AtomicLong versaoRefresh = new AtomicLong();
    /**
     * Latest refresh future, volatile because refreshAsync reads and replaces it; a newer refresh
     * cancels it.
     */
    private volatile CompletableFuture<?> refreshPendente;
    private final VBox placeholderLoading = new VBox(10);
    private final VBox placeholderEmpty = new VBox(10);
    /**
     * Selected product ids in the order they were picked; the columns configurator mutates it.
     * Outside callbacks get Set.copyOf snapshots, except the export action, which receives the
     * live set.
     */
    private final Set<UUID> produtosSelecionados = new LinkedHashSet<UUID>();
    /**
     * A no-op default lets notificarProdutosSelecionadosChanged call it without a null check.
     */
    private BiConsumer<FilteredList<ProdutoRow>, Set<UUID>> onProdutosSelecionadosChanged = (produtos, selecionados) -> {
    };
    private final Button btnLimparSelecao = new Button(I18n.get("produtosTablePane.clearSelectionButton"));
    private final Button btnExportarSelecionados = new Button(I18n.get("produtosTablePane.exportButton"));
    private final Button btnCriarOrcamento = new Button(I18n.get("orcamento.createFromSelection"));
    private final Button btnCriarConsignacao = new Button(I18n.get("consignacao.createFromSelection"));
    private final ProdutosResumoGeralPane produtosResumoGeralPane;
    /**
     * No-op defaults; the setters below also replace null with a no-op, so the button handlers
     * never hit null.
     */
    private Runnable onNovoProduto = () -> {
    };
    private Consumer<Set<UUID>> onCriarOrcamento = ids -> {
    };
    private Consumer<Set<UUID>> onCriarConsignacao = ids -> {
    };

    /**
     * Build order matters. buildContent creates the pager buttons before buildTableCard calls
     * atualizarPagina, and the configure methods expect the controls to exist. The first load
     * starts only after the filter and selection listeners are attached.
     */
    public ProdutosTablePane(ProdutoGateway produtoGateway,
            DispositivoGateway dispositivoGateway,
            CategoriaProdutoGateway categoriaProdutoGateway,
            CalculoValoresUseCase calculoValoresUseCase,
            BotaoImagensProduto botaoImagensProduto,
            ExcluirProdutoUseCase excluirProdutoUseCase,
            BuscarProdutoVisualizacaoUseCase buscarProdutoVisualizacaoUseCase,
            ExportarProdutosSelecionadosAction exportarProdutosSelecionadosAction,
            org.springframework.context.ApplicationEventPublisher publisher,
            TabelaAcaoButtonFactory tabelaAcaoButtonFactory,
            ProdutosResumoGeralPane produtosResumoGeralPane) {
        this.produtoGateway = produtoGateway;
        this.dispositivoGateway = dispositivoGateway;
        this.categoriaProdutoGateway = categoriaProdutoGateway;
        this.calculoValoresUseCase = calculoValoresUseCase;
        this.botaoImagensProduto = botaoImagensProduto;
        this.excluirProdutoUseCase = excluirProdutoUseCase;
        this.buscarProdutoVisualizacaoUseCase = buscarProdutoVisualizacaoUseCase;
        this.exportarProdutosSelecionadosAction = exportarProdutosSelecionadosAction;
        this.publisher = publisher;
        this.tabelaAcaoButtonFactory = tabelaAcaoButtonFactory;
        this.produtosResumoGeralPane = produtosResumoGeralPane;

        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().add("page-root-dark");
        setPadding(new Insets(0));

        setTop(buildHeader());
        setCenter(buildContent());

        configurePlaceholders();
        configureFilters();
        configureStatusBar();
        configureExportButton();
        configureQuoteButton();
        configureConsignmentButton();
        configureClearSelectionButton();

        // Returns at once; the rows appear later, when the background task completes on the FX
        // thread.
        refreshAsync();
    }

    /**
     * Any product creation reloads the whole table rather than inserting a single row.
     */
    @EventListener
    public void onProdutosChanged(ProdutoCriadoEvent ev) {
        refreshAsync();
    }

    /**
     * onExcluir publishes this event from the FX thread after a successful delete, which is how
     * the reload and the success message follow a deletion.
     */
    @EventListener
    public void onProdutoExcluido(ProdutoExcluidoEvent e) {
        refreshAsync();
        Alerts.showSuccess(this, I18n.get("produtosTablePane.deleteSuccessTitle"), I18n.get("produtosTablePane.deleteSuccessMessage"));
    }

    /**
     * A null list gives an empty map, and null entries or null ids are skipped; if an id appears
     * twice, the later name wins.
     */
    private static Map<UUID, String> indexarNomesCategorias(List<CategoriaProduto> categorias) {
        Map<UUID, String> nomes = new HashMap<UUID, String>();
        if (categorias == null) {
            return nomes;
        }
        categorias.stream()
                .filter(Objects::nonNull)
                .filter(categoria -> categoria.id() != null)
                .forEach(categoria -> nomes.put(categoria.id(), categoria.nome()));
        return nomes;
    }

    /**
     * The handler is read when the button is clicked, so setting it after construction still takes
     * effect.
     */
    public void setOnNovoProduto(final Runnable onNovoProduto) {
        this.onNovoProduto = onNovoProduto == null ? () -> {
        } : onNovoProduto;
    }

    /**
     * Returns the live master list; a reload replaces its contents, and any change made through it
     * flows into the filter, sort and page views.
     */
    public ObservableList<ProdutoRow> getProdutos() {
        return data;
    }

    public void setOnCriarOrcamento(final Consumer<Set<UUID>> listener) {
        this.onCriarOrcamento = listener == null ? ids -> {
        } : listener;
    }

    public void setOnCriarConsignacao(final Consumer<Set<UUID>> listener) {
        this.onCriarConsignacao = listener == null ? ids -> {
        } : listener;
    }

    /**
     * Calls the new listener at once with the current state, so it starts in sync without waiting
     * for the next change.
     */
    public void setOnProdutosSelecionadosChanged(final BiConsumer<FilteredList<ProdutoRow>, Set<UUID>> listener) {
        this.onProdutosSelecionadosChanged = listener == null ? (produtos, selecionados) -> {
        } : listener;
        notificarProdutosSelecionadosChanged();
    }

    private Node buildHeader() {
        final Label title = new Label(I18n.get("produtosTablePane.title"));
        title.getStyleClass().add("page-section-title");

        final Label subtitle = new Label(I18n.get("produtosTablePane.subtitle"));
        subtitle.getStyleClass().add("page-section-subtitle");

        final VBox titleBox = new VBox(2, title, subtitle);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        final BorderPane header = new BorderPane();
        header.getStyleClass().addAll("page-section-header", "page-section-header-default");
        header.setLeft(titleBox);

        final Button btnNovoProduto = new Button(I18n.get("produtosTablePane.newProductButton"), new FontIcon(BootstrapIcons.PLUS));
        btnNovoProduto.getStyleClass().add("app-button-new");
        // Reads the field at click time instead of capturing the initial no-op.
        btnNovoProduto.setOnAction(event -> onNovoProduto.run());
        header.setRight(btnNovoProduto);

        BorderPane.setAlignment(btnNovoProduto, Pos.CENTER_RIGHT);

        return header;
    }

    /**
     * VBox arguments are evaluated left to right, so buildToolbar creates the pager buttons before
     * buildTableCard calls atualizarPagina, which disables them.
     */
    private Node buildContent() {
        final VBox content = new VBox(12, buildToolbar(), buildTableCard());
        content.setPadding(new Insets(16, 10, 18, 0));
        // Child 1 is the table card; growing it lets the table take the leftover height.
        VBox.setVgrow(content.getChildren().get(1), Priority.ALWAYS);
        return content;
    }

    // ===================== Barra de ferramentas (filtros + ações) =====================

    private Region buildToolbar() {
        // Filters on top, a divider, then the selection actions and pager.
        final VBox card = new VBox(12, buildFiltros(), buildToolbarDivider(), buildActionBar());
        card.setPadding(new Insets(18));
        card.getStyleClass().add("app-card");
        return card;
    }

    private Region buildFiltros() {
        configureSearchField(tfFiltroModelo, I18n.get("produtosTablePane.modelFilterPrompt"), BootstrapIcons.SEARCH);
        configureSearchField(tfFiltroCategoria, I18n.get("produtosTablePane.categoryFilterPrompt"), BootstrapIcons.SEARCH);
        dpDataInicial.setPromptText("dd/mm/aaaa");
        dpDataFinal.setPromptText("dd/mm/aaaa");
        dpDataInicial.getStyleClass().add("app-date-picker");
        dpDataFinal.getStyleClass().add("app-date-picker");

        final VBox colModelo = filterColumn(I18n.get("produtosTablePane.modelFilterLabel"), tfFiltroModelo);
        final VBox colCategoria = filterColumn(I18n.get("produtosTablePane.categoryFilterLabel"), tfFiltroCategoria);
        final VBox colDataInicial = filterColumn(I18n.get("produtosTablePane.startDateLabel"), dpDataInicial);
        final VBox colDataFinal = filterColumn(I18n.get("produtosTablePane.endDateLabel"), dpDataFinal);

        final Button btnLimpar = ButtonFactory.criar(
                new ButtonSpec(
                        ButtonSpec.Variante.SOMENTE_ICONE,
                        this::limparFiltros,
                        I18n.get("produtosTablePane.clearFiltersTooltip")),
                new FontIcon(BootstrapIcons.ERASER));
        // Disables the clear button while all four filters are empty; the binding recomputes
        // whenever any of the four listed properties changes.
        btnLimpar.disableProperty().bind(Bindings.createBooleanBinding(
                this::isFiltroVazio,
                tfFiltroModelo.textProperty(), tfFiltroCategoria.textProperty(),
                dpDataInicial.valueProperty(), dpDataFinal.valueProperty()));
        // A single-space label gives this column the same label height as the others, so the
        // button lines up with the fields at the bottom.
        final VBox colAcoes = filterColumn(" ", btnLimpar);

        HBox.setHgrow(colModelo, Priority.ALWAYS);
        HBox.setHgrow(colCategoria, Priority.ALWAYS);
        HBox.setHgrow(colDataInicial, Priority.NEVER);
        HBox.setHgrow(colDataFinal, Priority.NEVER);
        HBox.setHgrow(colAcoes, Priority.NEVER);

        // The two text filters share extra width equally, while the date and action columns keep
        // fixed preferred widths.
        colModelo.setPrefWidth(390);
        colCategoria.setPrefWidth(390);
        colDataInicial.setPrefWidth(250);
        colDataFinal.setPrefWidth(250);
        colAcoes.setPrefWidth(250);

        final HBox row = new HBox(12, colModelo, colCategoria, colDataInicial, colDataFinal, colAcoes);
        row.setAlignment(Pos.BOTTOM_LEFT);
        return row;
    }

    /**
     * Stretches the control to the column width and puts it under its label in a form-group box.
     */
    private VBox filterColumn(final String label, final Control field) {
        final Label lbl = new Label(label);
        lbl.getStyleClass().add("form-label");

        field.setMaxWidth(Double.MAX_VALUE);
        field.getStyleClass().add("form-field");

        final VBox box = new VBox(8, lbl, field);
        box.getStyleClass().add("form-group");
        box.setAlignment(Pos.BOTTOM_LEFT);
        return box;
    }

    private void configureSearchField(final TextField field, final String prompt, final BootstrapIcons iconType) {
        field.setPromptText(prompt);
        field.getStyleClass().add("produtos-search-field");
        final FontIcon icon = new FontIcon(iconType);
        icon.setIconSize(14);
    }

    private Region buildToolbarDivider() {
        final Region divider = new Region();
        divider.getStyleClass().add("app-divider");
        divider.setMinHeight(1);
        divider.setPrefHeight(1);
        return divider;
    }

    private Region buildActionBar() {
        final Label countLabel = new Label();
        countLabel.getStyleClass().add("page-section-meta");
        // Counts every row that passes the filter, not just the current page, and recomputes
        // whenever filteredData changes.
        countLabel.textProperty().bind(Bindings.createStringBinding(
                () -> I18n.get("produtosTablePane.countLabel", filteredData.size()),
                filteredData));

        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        final HBox bar = new HBox(8, btnLimparSelecao, btnExportarSelecionados, btnCriarOrcamento, btnCriarConsignacao, spacer, countLabel, buildPaginacao());
        bar.setAlignment(Pos.CENTER_LEFT);
        return bar;
    }

    private Region buildPaginacao() {
        cbTamanhoPagina.setValue(25);
        cbTamanhoPagina.getStyleClass().add("form-field");
        cbTamanhoPagina.setTooltip(new Tooltip(I18n.get("produtosTablePane.pageSizeTooltip")));
        // fromString ignores the text and returns the current value, so converting text back never
        // changes the chosen size.
        cbTamanhoPagina.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(final Integer tamanho) {
                return tamanho == null ? "" : I18n.get("produtosTablePane.pageSize", tamanho);
            }

            @Override
            public Integer fromString(final String texto) {
                return cbTamanhoPagina.getValue();
            }
        });
        // Changing the page size always goes back to the first page.
        cbTamanhoPagina.valueProperty().addListener((obs, antigo, novo) -> irParaPagina(0));

        // The buttons pass paginaAtual minus or plus one; irParaPagina keeps the index at 0 or
        // above, and atualizarPagina caps it at the last page.
        btnPaginaAnterior = ButtonFactory.criar(
                new ButtonSpec(
                        ButtonSpec.Variante.SOMENTE_ICONE,
                        () -> irParaPagina(paginaAtual - 1),
                        I18n.get("produtosTablePane.previousPage")),
                new FontIcon(BootstrapIcons.CHEVRON_LEFT));
        btnProximaPagina = ButtonFactory.criar(
                new ButtonSpec(
                        ButtonSpec.Variante.SOMENTE_ICONE,
                        () -> irParaPagina(paginaAtual + 1),
                        I18n.get("produtosTablePane.nextPage")),
                new FontIcon(BootstrapIcons.CHEVRON_RIGHT));

        lblPagina.getStyleClass().add("page-section-meta");

        // Any reload, filter or reorder that changes the sorted view re-slices the current page,
        // keeping the index but clamping it.
        sortedData.addListener((javafx.collections.ListChangeListener<ProdutoRow>) change -> atualizarPagina());

        final HBox box = new HBox(8, cbTamanhoPagina, btnPaginaAnterior, lblPagina, btnProximaPagina);
        box.setAlignment(Pos.CENTER_RIGHT);
        HBox.setMargin(box, new Insets(0, 0, 0, 12));
        return box;
    }

    private void irParaPagina(final int pagina) {
        // Only the lower bound is applied here; atualizarPagina enforces the upper bound.
        paginaAtual = Math.max(0, pagina);
        atualizarPagina();
    }

    /**
     * Ceiling division gives the page count. With 51 rows and size 25, (51+24)/25 = 3 pages, and
     * page index 2 starts at 50 and shows one row, labelled 3 of 3, with Next disabled. With 0
     * rows there is still 1 page, showing an empty slice.
     */
    private void atualizarPagina() {
        final int total = sortedData.size();
        final int tamanho = cbTamanhoPagina.getValue();
        final int paginas = Math.max(1, (total + tamanho - 1) / tamanho);
        // Clamps the index when the list shrinks, for example after filtering, so the start offset
        // never passes the end of the list.
        paginaAtual = Math.min(paginaAtual, paginas - 1);
        final int inicio = paginaAtual * tamanho;
        // setAll copies the elements, so itensPagina does not keep a live subList view of
        // sortedData.
        itensPagina.setAll(sortedData.subList(inicio, Math.min(total, inicio + tamanho)));
        lblPagina.setText(I18n.get("produtosTablePane.pageLabel", paginaAtual + 1, paginas));
        btnPaginaAnterior.setDisable(paginaAtual == 0);
        btnProximaPagina.setDisable(paginaAtual >= paginas - 1);
    }

    private Region buildTableCard() {
        // The configurator receives the sorted view and the view callback; afterwards the table's
        // items are set to the page list, not to sortedData.
        new ProdutosTableConfigurator(table, sortedData, this::onVisualizar).configure();
        configureColumns();
        table.setItems(itensPagina);
        // A política de ordenação apenas aceita a ordenação solicitada.
        table.setSortPolicy(view -> true);
        // No data is loaded at this point, so this shows an empty page 1 of 1 and sets the pager
        // buttons' initial state.
        atualizarPagina();

        final VBox card = new VBox(table);
        card.getStyleClass().add("app-card");
        VBox.setVgrow(table, Priority.ALWAYS);
        VBox.setVgrow(card, Priority.ALWAYS);
        return card;
    }

    /**
     * Every edit to any filter re-runs applyFilters, which defers the actual work to the FX queue.
     */
    private void configureFilters() {
        tfFiltroModelo.textProperty().addListener((obs, oldV, newV) -> applyFilters());
        tfFiltroCategoria.textProperty().addListener((obs, oldV, newV) -> applyFilters());
        dpDataInicial.valueProperty().addListener((obs, oldV, newV) -> applyFilters());
        dpDataFinal.valueProperty().addListener((obs, oldV, newV) -> applyFilters());
    }

    /**
     * Unknown ids are dropped and the names are sorted case-insensitively; ids [a, b, c] with
     * names a="Vaso", c="anel" and b missing give "anel, Vaso". A null or empty list gives "".
     */
    private static String recuperarNomesCategorias(final List<UUID> categoriaIds,
            final Map<UUID, String> nomesCategorias) {
        if (categoriaIds == null || categoriaIds.isEmpty()) {
            return "";
        }

        return categoriaIds.stream()
                .map(nomesCategorias::get)
                .filter(Objects::nonNull)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .reduce((a, b) -> a + ", " + b)
                .orElse("");
    }

    /**
     * Whitespace-only text counts as empty, matching the state in which the clear button is
     * disabled.
     */
    private boolean isFiltroVazio() {
        return (tfFiltroModelo.getText() == null || tfFiltroModelo.getText().isBlank()) &&
                (tfFiltroCategoria.getText() == null || tfFiltroCategoria.getText().isBlank()) &&
                dpDataInicial.getValue() == null &&
                dpDataFinal.getValue() == null;
    }

    /**
     * Each clear also fires the field's listener, so applyFilters may be queued several times;
     * every run rebuilds the same predicate, so the repeats give the same result.
     */
    private void limparFiltros() {
        tfFiltroModelo.clear();
        tfFiltroCategoria.clear();
        dpDataInicial.setValue(null);
        dpDataFinal.setValue(null);
        applyFilters();
    }

    /**
     * The configurator calls the Runnable after changing the selection, which refreshes the button
     * states, the summary and the selection listener.
     */
    private void configureColumns() {
        new ProdutosTableColumnsConfigurator(
                table,
                produtosSelecionados,
                draftsByProduto,
                botaoImagensProduto,
                tabelaAcaoButtonFactory,
                () -> {
                    updateExportButtonState();
                    updateInformacoesWorkspace();
                },
                this::onVisualizar,
                this::onEditar,
                this::onExcluir).configure();
    }

    /**
     * Unwraps nested CompletionException or ExecutionException layers, stopping at a layer with no
     * cause. CompletionException(ExecutionException(IOException)) yields the IOException.
     */
    private static Throwable causaRaiz(final Throwable falha) {
        Throwable atual = falha;
        while ((atual instanceof CompletionException || atual instanceof ExecutionException)
                && atual.getCause() != null) {
            atual = atual.getCause();
        }
        return atual;
    }

    public void refreshAsync() {
        if (encerrando.get()) {
            return;
        }
        // The version is taken first, so this call's callbacks compare against it, and every older
        // callback sees a mismatch.
        final long versao = versaoRefresh.incrementAndGet();
        loading.set(true);

        final CompletableFuture<?> anterior = refreshPendente;
        if (anterior != null) {
            // CompletableFuture.cancel does not interrupt a task that is already running, so the
            // older task may still finish; the version check then discards its result.
            anterior.cancel(true);
        }

        // Registered in tarefasPendentes so destroy can cancel it.
        final CompletableFuture<DadosTabelaProdutos> tarefa = acompanhar(
                CompletableFuture.supplyAsync(this::prepararDadosTabela, executorDados));
        refreshPendente = tarefa;

        // Runs on the pool thread, or on the caller if the task is already done. The version is
        // checked again on the FX thread because a newer refresh may start between the two checks.
        tarefa.whenComplete((dados, falha) -> {
            if (!refreshValido(versao)) {
                return;
            }
            Platform.runLater(() -> {
                if (!refreshValido(versao)) {
                    return;
                }

                if (falha == null) {
                    // Rows are rebuilt first, then the current filters are applied to them and the
                    // page is reset.
                    aplicarDadosPreparados(dados);
                    applyFilters();
                    loading.set(false);
                    return;
                }

                loading.set(false);
                // On failure the old rows stay in place; the redraw only clears any stale visuals.
                table.refresh();
                final Throwable causa = causaRaiz(falha);

                // Cancellation from a superseded refresh or from an interrupted preparation stays
                // silent; only real failures are reported.
                if (!(causa instanceof CancellationException)) {
                    Alerts.showError(this, I18n.get("produtosTablePane.loadErrorTitle"),
                            new RuntimeException(I18n.get("produtosTablePane.loadErrorMessage"), causa));
                }
            });
        });
    }

    /**
     * The loading flag is set right away, but the predicate change runs later on the FX queue, so
     * several quick edits each queue one pass.
     */
    private void applyFilters() {
        if (encerrando.get()) {
            return;
        }
        loading.set(true);
        Platform.runLater(() -> {
            if (encerrando.get()) {
                return;
            }
            try {
                final ProdutoRowFilter filter = new ProdutoRowFilter(
                        tfFiltroModelo.getText(),
                        tfFiltroCategoria.getText(),
                        dpDataInicial.getValue(),
                        dpDataFinal.getValue());
                paginaAtual = 0;
                // Changing the predicate makes the sortedData listener re-slice the pages. The
                // explicit call below still applies the page reset when the filtered contents end
                // up unchanged.
                filteredData.setPredicate(filter.toPredicate());
                atualizarPagina();
                table.refresh();
                updateInformacoesWorkspace();
            } finally {
                // The finally block clears the spinner even if building the filter or predicate
                // throws.
                loading.set(false);
            }
        });
    }

    private void configureStatusBar() {
        // Keeps the summary pane and the selection listener in step with what the filter currently
        // shows.
        filteredData.addListener((javafx.collections.ListChangeListener<ProdutoRow>) change -> updateInformacoesWorkspace());
        updateInformacoesWorkspace();
    }

    private void onEditar(final ProdutoRow row) {
        // Rows without a product cannot be edited, so they are ignored; otherwise editing is
        // handed to whoever listens for the event.
        if (row == null || row.getProduto() == null) {
            return;
        }
        publisher.publishEvent(new ProdutoEditRequestedEvent(row.getProduto()));
    }

    /**
     * Runs on a pool thread and touches no UI state; everything it needs travels in the returned
     * record.
     */
    private DadosTabelaProdutos prepararDadosTabela() {
        final List<CategoriaProduto> categorias = categoriaProdutoGateway.findAll();
        final Map<UUID, String> nomesCategorias = indexarNomesCategorias(categorias);
        final List<Produto> produtos = new ArrayList<Produto>(produtoGateway.findAll());
        // Null products are removed before sorting, and a null modelo sorts as "", so it comes
        // first under the case-insensitive order.
        produtos.removeIf(Objects::isNull);
        produtos.sort(Comparator.comparing(
                produto -> Objects.toString(produto.modelo(), ""),
                String.CASE_INSENSITIVE_ORDER));

        final List<ProdutoPreparado> preparados = new ArrayList<ProdutoPreparado>(produtos.size());
        for (final Produto produto : produtos) {
            // Checked once per product, so a shutdownNow interrupt stops long loads early; the
            // CancellationException ends the refresh without an error dialog.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("refresh interrompido");
            }
            // Products without an id are skipped because the id keys selection, drafts and
            // deletion.
            if (produto.id() == null) {
                continue;
            }
            final CalculoValoresOutput calculo = calcularProduto(produto);
            preparados.add(new ProdutoPreparado(
                    produto,
                    recuperarNomesCategorias(produto.categoriaIds(), nomesCategorias),
                    calculo));
        }
        // An immutable snapshot passed from the pool thread to the FX thread.
        return new DadosTabelaProdutos(List.copyOf(preparados));
    }

    private CalculoValoresOutput calcularProduto(final Produto produto) {
        // Any RuntimeException, including a missing device, degrades to a null result for this
        // product alone, and that row then shows zero values.
        try {
            return calculoValoresUseCase.calcular(
                    new CalculoValoresInput(
                            produto.pesoGramas(),
                            produto.markup(),
                            produto.markupAtacado() == null ? 1.5f : produto.markupAtacado(),
                            produto.tempoImpressao(),
                            produto.quantidadePorBandeja(),
                            produto.filamentoIds(),
                            produto.acessorioQuantidade(),
                            produto.parametrosSelecionadosValor(),
                            dispositivoGateway.findById(produto.dispositivoId())
                                    .orElseThrow(() -> new IllegalArgumentException(
                                            "Dispositivo não encontrado: " + produto.dispositivoId())),
                            produto.embalagem(),
                            produto.quantidadeEmbalagem()));
        } catch (final RuntimeException falha) {
            // During shutdown or interruption the failure becomes a cancellation, so the whole
            // refresh aborts quietly instead of logging a warning per product.
            if (encerrando.get() || Thread.currentThread().isInterrupted()) {
                throw new CancellationException("cálculo interrompido");
            }
            LOG.log(
                    Level.WARNING,
                    "Falha ao calcular valores do produto " + produto.id(),
                    falha);
            return null;
        }
    }

    /**
     * Runs on the FX thread with a snapshot already computed, so it only copies fields into new
     * rows.
     */
    private void aplicarDadosPreparados(final DadosTabelaProdutos dados) {
        final List<ProdutoRow> rows = new ArrayList<ProdutoRow>(dados.produtos().size());
        final Set<UUID> ativos = new HashSet<UUID>();
        for (final ProdutoPreparado preparado : dados.produtos()) {
            final Produto produto = preparado.produto();
            ativos.add(produto.id());
            final ProdutoRow row = new ProdutoRow();
            row.setProduto(produto);
            row.setId(produto.id());
            row.setModelo(produto.modelo());
            row.setCategorias(preparado.categorias());
            row.setTempoImpressao(produto.tempoImpressao());
            row.setPesoGramas(produto.pesoGramas());
            row.setMarkup(produto.markup());
            // The registration date is converted using the machine's default zone, so the
            // displayed day can differ between time zones.
            row.setDataCadastro(produto.criadoEm() == null
                    ? null
                    : produto.criadoEm().atZone(ZoneId.systemDefault()).toLocalDate());
            final CalculoValoresOutput calculo = preparado.calculo();
            // A missing calculation shows as zero in all four value columns.
            row.setCustoUnitario(calculo == null ? BigDecimal.ZERO : calculo.custoUnitario());
            row.setPrecoConsumidor(calculo == null ? BigDecimal.ZERO : calculo.precoConsumidor());
            row.setLucroBruto(calculo == null ? BigDecimal.ZERO : calculo.lucroBrutoConsumidor());
            row.setPrecoLojista(calculo == null ? BigDecimal.ZERO : calculo.precoLojista());
            rows.add(row);
        }
        // Drafts and selections for products that no longer exist are discarded, so stale ids
        // never reach export or the quote actions.
        draftsByProduto.keySet().retainAll(ativos);
        produtosSelecionados.retainAll(ativos);
        // Refreshed after pruning, since the selection may have become empty.
        updateExportButtonState();
        // Replacing the contents fires the filter, sort and page listeners, so the page is rebuilt
        // from the new rows.
        data.setAll(rows);
        table.refresh();
        updateInformacoesWorkspace();
    }

    /**
     * Confirmation happens on the FX thread and the deletion on the pool. On success the published
     * event makes onProdutoExcluido reload the table and show the success message.
     */
    private void onExcluir(final ProdutoRow row) {
        if (row == null || row.getProduto() == null || row.getProduto().id() == null) {
            return;
        }

        final UUID produtoId = row.getProduto().id();
        final String modelo = Objects.toString(row.getProduto().modelo(), "");
        if (!Alerts.confirmDelete(this, I18n.get("produtosTablePane.deleteEntity", modelo))) {
            return;
        }

        final CompletableFuture<Void> tarefa = acompanhar(
                CompletableFuture.runAsync(
                        () -> excluirProdutoUseCase.excluir(produtoId),
                        executorDados));
        tarefa.whenComplete((ignorado, falha) -> {
            if (encerrando.get()) {
                return;
            }
            Platform.runLater(() -> {
                if (encerrando.get()) {
                    return;
                }
                if (falha == null) {
                    // The draft is dropped at once; the selection entry is pruned by the reload
                    // that the event triggers.
                    draftsByProduto.remove(produtoId);
                    publisher.publishEvent(new ProdutoExcluidoEvent(produtoId));
                } else {
                    Alerts.showError(
                            this,
                            I18n.get("produtosTablePane.deleteErrorTitle"),
                            new RuntimeException(
                                    I18n.get("produtosTablePane.deleteErrorMessage"),
                                    causaRaiz(falha)));
                }
            });
        });
    }

    private void configurePlaceholders() {
        final ProgressIndicator progress = new ProgressIndicator();
        progress.setMaxSize(40, 40);

        final Label lblLoading = new Label(I18n.get("produtosTablePane.loadingLabel"));
        placeholderLoading.getChildren().setAll(progress, lblLoading);
        placeholderLoading.setAlignment(Pos.CENTER);
        placeholderLoading.setPadding(new Insets(24));

        final Label lblEmpty = new Label(I18n.get("produtosTablePane.emptyLabel"));
        placeholderEmpty.getChildren().setAll(lblEmpty);
        placeholderEmpty.setAlignment(Pos.CENTER);
        placeholderEmpty.setPadding(new Insets(24));

        // The table shows the placeholder only when itensPagina is empty, so it appears for an
        // empty page or while loading with no rows yet.
        table.placeholderProperty().bind(
                Bindings.when(loading).then(placeholderLoading).otherwise(placeholderEmpty));
    }

    private void configureExportButton() {
        btnExportarSelecionados.setGraphic(new FontIcon(BootstrapIcons.FILE_EARMARK_SPREADSHEET));
        btnExportarSelecionados.getStyleClass().setAll("app-toolbar-button", "app-toolbar-button-primary");
        btnExportarSelecionados.setDisable(true);
        // The button starts disabled and is enabled only by updateExportButtonState once a
        // selection exists.
        btnExportarSelecionados.setOnAction(event -> exportarProdutosSelecionados());

        updateExportButtonState();
    }

    private void configureClearSelectionButton() {
        btnLimparSelecao.setGraphic(new FontIcon(BootstrapIcons.CHECK2_SQUARE));
        btnLimparSelecao.getStyleClass().setAll("app-toolbar-button", "app-toolbar-button-secondary");
        btnLimparSelecao.setDisable(true);
        btnLimparSelecao.setOnAction(event -> {
            // A redraw follows so the row cells reflect the emptied selection.
            produtosSelecionados.clear();
            table.refresh();
            updateExportButtonState();
            updateInformacoesWorkspace();
        });

        updateClearSelectionButtonState();
    }

    private void configureQuoteButton() {
        btnCriarOrcamento.setGraphic(new FontIcon(BootstrapIcons.CASH));
        btnCriarOrcamento.getStyleClass().setAll("app-toolbar-button", "app-toolbar-button-primary");
        btnCriarOrcamento.setDisable(true);
        // Set.copyOf gives an immutable snapshot with no guaranteed order, so the selection order
        // is not passed on.
        btnCriarOrcamento.setOnAction(event -> onCriarOrcamento.accept(Set.copyOf(produtosSelecionados)));
    }

    private void configureConsignmentButton() {
        btnCriarConsignacao.setGraphic(new FontIcon(BootstrapIcons.CLIPBOARD_CHECK));
        btnCriarConsignacao.getStyleClass().setAll("app-toolbar-button", "app-toolbar-button-primary");
        btnCriarConsignacao.setDisable(true);
        btnCriarConsignacao.setOnAction(event -> onCriarConsignacao.accept(Set.copyOf(produtosSelecionados)));
    }

    /**
     * All four selection actions are enabled or disabled together, based only on whether anything
     * is selected.
     */
    private void updateExportButtonState() {
        final boolean vazio = produtosSelecionados.isEmpty();
        btnExportarSelecionados.setDisable(vazio);
        btnLimparSelecao.setDisable(vazio);
        btnCriarOrcamento.setDisable(vazio);
        btnCriarConsignacao.setDisable(vazio);
    }

    private void updateClearSelectionButtonState() {
        btnLimparSelecao.setDisable(produtosSelecionados.isEmpty());
    }

    /**
     * Passes the whole filtered list and the live selection; the owner window is null when the
     * pane is not in a scene.
     */
    private void exportarProdutosSelecionados() {
        exportarProdutosSelecionadosAction.executar(
                getScene() == null ? null : getScene().getWindow(),
                filteredData,
                produtosSelecionados);
    }

    private void updateInformacoesWorkspace() {
        // The summary receives the filtered rows, not just the current page, along with the
        // current selection.
        produtosResumoGeralPane.updateResumoGeral(filteredData, produtosSelecionados);
        notificarProdutosSelecionadosChanged();
    }

    private void notificarProdutosSelecionadosChanged() {
        onProdutosSelecionadosChanged.accept(filteredData, Set.copyOf(produtosSelecionados));
    }

    /**
     * The details are fetched on the pool and the modal opens on the FX thread; a failure shows
     * the load-error dialog instead.
     */
    private void onVisualizar(final ProdutoRow row) {
        if (row == null || row.getProduto() == null || row.getProduto().id() == null) {
            return;
        }

        final UUID produtoId = row.getProduto().id();
        final CompletableFuture<ProdutoVisualizacaoOutput> tarefa = acompanhar(
                CompletableFuture.supplyAsync(
                        () -> buscarProdutoVisualizacaoUseCase.buscar(produtoId),
                        executorDados));
        tarefa.whenComplete((output, falha) -> {
            if (encerrando.get()) {
                return;
            }
            Platform.runLater(() -> {
                if (encerrando.get()) {
                    return;
                }
                if (falha != null) {
                    Alerts.showError(
                            this,
                            I18n.get("produtosTablePane.loadErrorTitle"),
                            new RuntimeException(
                                    I18n.get("produtosTablePane.loadErrorMessage"),
                                    causaRaiz(falha)));
                    return;
                }
                // showAndWait blocks inside a nested event loop until the modal closes, with the
                // current window as its owner.
                final ProdutoVisualizacaoModal modal = new ProdutoVisualizacaoModal(
                        getScene().getWindow(),
                        I18n.get("produtosTablePane.viewModalTitle"),
                        output);
                modal.showAndWait();
            });
        });
    }

    /**
     * Valid only if no shutdown has begun and no newer refresh has started.
     */
    private boolean refreshValido(final long versao) {
        return !encerrando.get() && versaoRefresh.get() == versao;
    }

    private <T> CompletableFuture<T> acompanhar(final CompletableFuture<T> tarefa) {
        tarefasPendentes.add(tarefa);
        // If the task is already complete, this callback runs immediately and removes it right
        // after it was added.
        tarefa.whenComplete((resultado, falha) -> tarefasPendentes.remove(tarefa));
        return tarefa;
    }

    @Override
    public void destroy() {
        // The flag is set first, so callbacks that race with shutdown bail out before touching the
        // UI.
        encerrando.set(true);
        // Bumping the version makes every in-flight refresh fail refreshValido.
        versaoRefresh.incrementAndGet();
        tarefasPendentes.forEach(tarefa -> tarefa.cancel(true));
        tarefasPendentes.clear();
        // shutdownNow interrupts the pool threads; that interrupt is what the checks in
        // prepararDadosTabela and calcularProduto detect.
        executorDados.shutdownNow();
        try {
            if (!executorDados.awaitTermination(5, TimeUnit.SECONDS)) {
                LOG.warning("Executor de produtos não encerrou dentro do prazo");
            }
        } catch (final InterruptedException interrupcao) {
            // Restores the interrupt flag so the caller can still see that the wait was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Carries the prepared products from the pool thread to the FX thread.
     */
    private record DadosTabelaProdutos(List<ProdutoPreparado> produtos) {
    }

    /**
     * A product with its joined category names and its calculation, which may be null.
     */
    private record ProdutoPreparado(
            Produto produto,
            String categorias,
            CalculoValoresOutput calculo) {
    }

    /**
     * Threads are named produtos-dados-1, produtos-dados-2 and so on, and are daemon threads so
     * they never hold the JVM open.
     */
    private static final class ProdutosDaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger sequencia = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable tarefa) {
            final Thread thread = new Thread(tarefa, "produtos-dados-" + sequencia.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
