/*
 * Shows filaments in a sortable, filterable JavaFX table, with a "new" button and per-row edit and
 * delete buttons whose actions the owner plugs in. Data comes from FilamentoGateway.findAll on a
 * background thread and is applied on the FX thread into master. It then flows through filtered
 * (the text query) and sorted (the table's header sort) before the table displays it. Requested
 * selections are held in pendingSelectIds until rows exist, and a list with a single filament
 * selects it automatically. Toggling contentNovoProduto switches to a compact layout: it rebuilds
 * the columns and the new button and hides the filter for short lists.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.filamento;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.FilamentosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own pane, so the list, filter and selection state are
 * never shared between screens.
 */
@Component
@Scope("prototype")
public class FilamentosTablePane extends VBox {

    /**
     * Shared by every cell renderer and created once, so the locale read from I18n when the class
     * loads stays fixed for the whole run.
     */
    private static final NumberFormat CURRENCY = currencyFormat();
    /**
     * Applies only in compact mode: with 4 filaments the filter is hidden, and with 5 it appears.
     */
    private static final int MAX_ITEMS_WITHOUT_FILTER = 4;

    private final FilamentoGateway filamentoGateway;

    private final SearchFilterBox filterBox;
    private final TextField filtro;
    private final Button btnLimparFiltro;

    private final TableView<FilamentoRef> table = new TableView<>();
    /**
     * Only master is ever mutated. filtered and sorted are live views over it, and the table
     * always shows sorted.
     */
    private final ObservableList<FilamentoRef> master = FXCollections.observableArrayList();
    /** Incremented by each refreshAsync; only the result of the latest load is applied. */
    private final AtomicLong refreshGeneration = new AtomicLong();
    private final FilteredList<FilamentoRef> filtered = new FilteredList<>(master, f -> true);
    private final SortedList<FilamentoRef> sorted = new SortedList<>(filtered);

    /**
     * Ids asked for before the matching rows exist; they are applied and then reset to empty by
     * applyPendingSelectionIfPossible.
     */
    private Set<UUID> pendingSelectIds = Set.of();
    /**
     * When true, applyFromDomain re-selects by id the rows that were selected before a reload,
     * because reloaded rows are new objects.
     */
    private boolean keepSelectionOnRefresh = true;

    private Runnable onNovoAction;
    /**
     * Compact-mode flag; its listener in bindContextListeners rebuilds the columns and the new
     * button and updates the filter visibility.
     */
    private final BooleanProperty contentNovoProduto = new SimpleBooleanProperty(false);
    private Button btnNovo;
    private HBox topBar;
    private final TabelaAcaoButtonFactory tabelaAcaoButtonFactory;

    private Consumer<FilamentoRef> onEditarAction;
    private Consumer<FilamentoRef> onExcluirAction;

    public FilamentosTablePane(FilamentoGateway filamentoGateway,
                               TabelaAcaoButtonFactory tabelaAcaoButtonFactory) {
        this.filamentoGateway = Objects.requireNonNull(filamentoGateway);
        this.tabelaAcaoButtonFactory = tabelaAcaoButtonFactory;

        setSpacing(10);
        setPadding(new Insets(0));

        table.getStyleClass().addAll("app-table", "app-table-alinhada");
        filterBox = new SearchFilterBox(I18n.get("filamentosTablePane.searchPlaceholder"));
        filtro = filterBox.getTextField();
        btnLimparFiltro = ButtonFactory.criarLimparFiltro(filtro);

        configureFilterBar();
        configureTable();

        // Header clicks change the table's comparator, and this binding makes sorted reorder to
        // match; without it, clicking a header would not reorder the rows.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);

        btnNovo = configureBotaoNovo();
        btnNovo.getStyleClass().setAll("app-button-new");

        topBar = new HBox(10, filterBox, btnLimparFiltro, btnNovo);
        topBar.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(filterBox, Priority.ALWAYS);
        // Runs before any data arrives, with contentNovoProduto still false, so the filter and
        // clear button start visible.
        updateFilterVisibility();

        getChildren().addAll(topBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        // Must come after topBar and btnNovo are assigned, because the listener's
        // recreateBotaoNovo depends on both.
        bindContextListeners();

        // The first load starts as soon as the pane is built; until it completes, the table shows
        // its "no data" placeholder.
        refreshAsync();
    }

    @EventListener
    public void onFilamentosChanged(FilamentosChangedEvent ev) {
        // The refresh is posted to the FX thread, whatever thread published the event.
        Platform.runLater(this::refreshAsync);
    }

    /**
     * findAll runs on the common fork-join pool, and the result is applied on the FX thread. A
     * failure clears the rows and selection and shows an error, so stale rows never stay on screen
     * beside the message.
     */
    public void refreshAsync() {
        final long geracao = refreshGeneration.incrementAndGet();
        CompletableFuture
                .supplyAsync(filamentoGateway::findAll)
                .thenAccept(list -> Platform.runLater(() -> {
                    if (geracao == refreshGeneration.get()) {
                        applyFromDomain(list);
                    }
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (geracao != refreshGeneration.get()) {
                            return;
                        }
                        master.clear();
                        updateFilterVisibility();
                        table.getSelectionModel().clearSelection();
                        table.refresh();

                        // A failure in findAll normally arrives wrapped in a CompletionException,
                        // which is an Exception and is passed on unchanged; only non-Exception
                        // throwables get wrapped in a RuntimeException for Alerts.
                        Exception exception = (ex instanceof Exception cause)
                                ? cause
                                : new RuntimeException(ex);

                        Alerts.showError(this, I18n.get("filamentosTablePane.loadError"), exception);
                    });
                    return null;
                });
    }

    /**
     * Null or empty clears both the selection and any pending ids. Otherwise the non-null ids
     * become pending and are applied now if rows exist, or else on the next applyFromDomain.
     */
    public void setSelectedIds(Collection<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            pendingSelectIds = Set.of();
            table.getSelectionModel().clearSelection();
            return;
        }
        pendingSelectIds = ids.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableSet());
        applyPendingSelectionIfPossible();
    }


    public void setOnNovoAction(Runnable action) {
        this.onNovoAction = action;
    }

    public void setOnEditarAction(Consumer<FilamentoRef> action) {
        this.onEditarAction = action;
    }

    public void setOnExcluirAction(Consumer<FilamentoRef> action) {
        this.onExcluirAction = action;
    }

    /**
     * Replaces the rows with freshly mapped filaments and then restores a selection. A single
     * filament wins, then pending ids, then the previous selection.
     */
    private void applyFromDomain(List<Filamento> filamentos) {
        // Captured before master.clear(), because clearing the rows also empties the table's
        // selection.
        Set<UUID> previousSelected = keepSelectionOnRefresh ? currentSelectedIds() : Set.of();

        master.clear();
        if (filamentos != null) {
            for (Filamento f : filamentos) {
                master.add(toRef(f));
            }
        }
        updateFilterVisibility();

        // Sorting before selecting matters, because applyPendingSelectionIfPossible selects by
        // index in the displayed sorted view.
        table.sort();
        table.refresh();

        if (master.size() == 1) {
            pendingSelectIds = Set.of();
            selectOnlyFilament();
            return;
        }

        if (pendingSelectIds != null && !pendingSelectIds.isEmpty()) {
            applyPendingSelectionIfPossible();
            return;
        }

        if (keepSelectionOnRefresh && !previousSelected.isEmpty()) {
            // Goes through the pending path, so the new objects are matched by id rather than by
            // identity.
            setSelectedIds(previousSelected);
        }
    }

    /**
     * Null marca and corHexadecimal become empty strings; the other fields pass through unchanged,
     * with valor as the fourth component.
     */
    private FilamentoRef toRef(Filamento f) {
        return new FilamentoRef(
                f.id(),
                safeStr(f.marca()),
                safeStr(f.corHexadecimal()),
                f.valor(),
                f.filamentoTipo(),
                f.corDescricao()
        );
    }

    /**
     * q must already be normalized (trimmed, lower case). Every field is normalized and matched by
     * substring, so "pla" matches a type shown as "PLA". Prices use toPlainString, so 120.50
     * becomes "120.50": "120.5" matches it, but "120,50" does not.
     */
    static boolean matches(FilamentoRef f, String q) {
        String marca = normalize(f.marca());
        String cor = normalize(f.corHexadecimal());
        String descricao = normalize(f.corDescricao());
        String tipo = normalize(f.tipo() == null ? "" : f.tipo().displayName());
        String kg = normalize(f.valorKg() == null ? "" : f.valorKg().toPlainString());
        String g = normalize(f.valorGrama() == null ? "" : f.valorGrama().toPlainString());

        return marca.contains(q)
                || cor.contains(q)
                || descricao.contains(q)
                || tipo.contains(q)
                || kg.contains(q)
                || g.contains(q);
    }

    private void configureTable() {
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.setPlaceholder(new Label(I18n.get("filamentosTablePane.noData")));

        rebuildColumns();
    }

    /**
     * The cell value is the whole row. A blank hex leaves the cell empty even when a description
     * exists. "ff0000" is shown as the swatch color "#FF0000". Cells are reused, so every update
     * rewrites the swatch style and the label.
     */
    private static void colCorCorETextoFactory(TableColumn<FilamentoRef, FilamentoRef> colCor) {
        colCor.setCellFactory(col -> new TableCell<>() {
            private final Label swatch = new Label();
            private final Label descLabel = new Label();
            private final HBox box = new HBox(8, swatch, descLabel);

            {
                box.setAlignment(Pos.CENTER_LEFT);
                swatch.setMinSize(18, 18);
                swatch.setPrefSize(18, 18);
                swatch.setMaxSize(18, 18);
            }

            @Override
            protected void updateItem(FilamentoRef ref, boolean empty) {
                super.updateItem(ref, empty);
                if (empty || ref == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }

                String hex = safe(ref.corHexadecimal()).trim();
                String desc = safe(ref.corDescricao()).trim();

                if (hex.isBlank()) {
                    setGraphic(null);
                    setText(null);
                    return;
                }

                String h = hex.toUpperCase();
                if (!h.startsWith("#")) h = "#" + h;

                swatch.setStyle("-fx-background-color: " + h
                        + ";-fx-border-color: rgba(255,255,255,0.25);"
                        + "-fx-border-radius: 4;"
                        + "-fx-background-radius: 4;");

                descLabel.setText(desc.isBlank() ? "" : desc);
                // An unmanaged label is left out of the HBox layout, so a swatch with no
                // description has no spacing gap after it.
                descLabel.setManaged(!desc.isBlank());
                descLabel.setVisible(!desc.isBlank());

                setGraphic(box);
                setText(null);
            }
        });
    }

    /**
     * A fixed 48 px column whose value is the row itself. Each cell creates its button once and
     * reads getItem() when clicked, so a reused cell always acts on the row it currently shows.
     */
    private TableColumn<FilamentoRef, FilamentoRef> criarColunaEditar() {
        TableColumn<FilamentoRef, FilamentoRef> colEditar = new TableColumn<>("");
        colEditar.setPrefWidth(48);
        colEditar.setMaxWidth(48);
        colEditar.setMinWidth(48);
        colEditar.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));

        colEditar.setCellFactory(col -> new TableCell<>() {
            private final Button btn = tabelaAcaoButtonFactory.criarEditar(
                    I18n.get("filamentosTablePane.editTooltip"),
                    () -> {
                        FilamentoRef item = getItem();
                        if (item != null && onEditarAction != null) {
                            onEditarAction.accept(item);
                        }
                    }
            );

            {
                btn.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }

            @Override
            protected void updateItem(FilamentoRef item, boolean empty) {
                super.updateItem(item, empty);
                // Empty filler rows below the data get no button.
                setGraphic(empty ? null : btn);
                setText(null);
            }
        });
        return colEditar;
    }

    /**
     * Mirrors criarColunaEditar, but fires onExcluirAction. A null action makes the click do
     * nothing.
     */
    private TableColumn<FilamentoRef, FilamentoRef> criarColunaExcluir() {
        TableColumn<FilamentoRef, FilamentoRef> colExcluir = new TableColumn<>("");
        colExcluir.setPrefWidth(48);
        colExcluir.setMaxWidth(48);
        colExcluir.setMinWidth(48);
        colExcluir.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));

        colExcluir.setCellFactory(col -> new TableCell<>() {
            private final Button btn = tabelaAcaoButtonFactory.criarExcluir(
                    I18n.get("filamentosTablePane.deleteTooltip"),
                    () -> {
                        FilamentoRef item = getItem();
                        if (item != null && onExcluirAction != null) {
                            onExcluirAction.accept(item);
                        }
                    }
            );

            {
                btn.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }

            @Override
            protected void updateItem(FilamentoRef item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : btn);
                setText(null);
            }
        });
        return colExcluir;
    }

    /**
     * Builds new columns each call, reading contentNovoProduto at that moment for the header
     * variants and for whether the action columns appear. setAll replaces the previous column set.
     */
    private void rebuildColumns() {
        TableColumn<FilamentoRef, String> colMarca = new TableColumn<>(I18n.get("filamentosTablePane.marcaColumn"));
        colMarca.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(safe(cd.getValue().marca())));

        TableColumn<FilamentoRef, FilamentoRef> colCor = new TableColumn<>(I18n.get("filamentosTablePane.corColumn"));
        colCor.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));
        colCorCorETextoFactory(colCor);

        TableColumn<FilamentoRef, String> colTipo = new TableColumn<>(I18n.get("filamentosTablePane.tipoColumn"));
        colTipo.setCellValueFactory(cd ->
                new SimpleStringProperty(cd.getValue().tipo() == null ? "" : cd.getValue().tipo().displayName()));

        TableColumn<FilamentoRef, BigDecimal> colKg =
                new TableColumn<>(!contentNovoProduto.get()
                        ? I18n.get("filamentosTablePane.precoKgColumn")
                        : I18n.get("filamentosTablePane.precoKgShortColumn"));
        colKg.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue().valorKg()));
        colKg.setCellFactory(cell -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal v, boolean empty) {
                super.updateItem(v, empty);
                // Null prices render blank; others use CURRENCY.
                setText(empty || v == null ? null : CURRENCY.format(v));
            }
        });

        TableColumn<FilamentoRef, BigDecimal> colG = new TableColumn<>(
                !contentNovoProduto.get()
                        ? I18n.get("filamentosTablePane.precoGramaColumn")
                        : I18n.get("filamentosTablePane.precoGramaShortColumn")
        );
        colG.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue().valorGrama()));
        colG.setCellFactory(cell -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal v, boolean empty) {
                super.updateItem(v, empty);
                // Both branches set the style, because a reused cell would otherwise keep the
                // highlight from a previous price.
                if (empty || v == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(CURRENCY.format(v));
                    setStyle("-fx-text-fill: #2DD4BF; -fx-font-weight: bold;");
                }
            }
        });

        colKg.getStyleClass().add("coluna-numerica");
        colG.getStyleClass().add("coluna-numerica");

        // Compact mode drops the edit and delete columns.
        if (!contentNovoProduto.get()) {
            TableColumn<FilamentoRef, FilamentoRef> colEditar = criarColunaEditar();
            TableColumn<FilamentoRef, FilamentoRef> colExcluir = criarColunaExcluir();
            table.getColumns().setAll(colEditar, colExcluir, colTipo, colMarca, colCor, colKg, colG);
        } else {
            table.getColumns().setAll(colTipo, colMarca, colCor, colKg, colG);
        }
    }

    /**
     * Replaces the rows directly, without the gateway. Only the single-item auto-select runs here;
     * pending ids and the previous selection are not applied, and the next refreshAsync overwrites
     * these rows.
     */
    public void setData(List<FilamentoRef> itens) {
        master.setAll(itens == null ? List.of() : itens);
        updateFilterVisibility();

        if (master.size() == 1) {
            pendingSelectIds = Set.of();
            selectOnlyFilament();
        }
    }

    /**
     * Live view of the table selection, so it changes as the user selects rows.
     */
    public ObservableList<FilamentoRef> getSelectedItems() {
        return table.getSelectionModel().getSelectedItems();
    }

    /**
     * Selects at once by scanning master, without touching pendingSelectIds. Unlike
     * setSelectedIds, null or empty leaves the current selection untouched.
     */
    public void selectByIds(Collection<UUID> ids) {
        if (ids == null || ids.isEmpty()) return;

        TableView.TableViewSelectionModel<FilamentoRef> selection = table.getSelectionModel();
        selection.clearSelection();

        for (FilamentoRef f : master) {
            if (f == null) continue;
            if (ids.contains(f.id())) selection.select(f);
        }
    }

    public TextField getFiltroField() {
        return filtro;
    }

    public TableView<FilamentoRef> getTable() {
        return table;
    }

    /**
     * Clearing the text fires the filter listener, which brings back all rows before the
     * single-item check.
     */
    public void reset() {
        filtro.clear();
        pendingSelectIds = Set.of();
        table.getSelectionModel().clearSelection();

        if (master.size() == 1) {
            selectOnlyFilament();
        }
    }

    public void setContentNovoProduto(boolean value) {
        this.contentNovoProduto.set(value);
    }

    public BooleanProperty contentNovoProdutoProperty() {
        return contentNovoProduto;
    }

    private void configureFilterBar() {
        // The query is normalized once per text change and captured by the predicate; a blank
        // query shows every row.
        filtro.textProperty().addListener((obs, old, text) -> {
            String q = normalize(text);
            filtered.setPredicate(f -> q.isBlank() || matches(f, q));
        });
    }

    /**
     * Swaps the new button in at the old one's index, so its position in the bar is kept. It does
     * nothing before the bar exists.
     */
    private void recreateBotaoNovo() {
        if (topBar == null || btnNovo == null) return;

        int index = topBar.getChildren().indexOf(btnNovo);
        if (index < 0) return;

        Button novoBotao = configureBotaoNovo();
        novoBotao.getStyleClass().setAll("app-button-new");
        topBar.getChildren().set(index, novoBotao);
        btnNovo = novoBotao;
    }

    private void bindContextListeners() {
        // Runs on every change of the flag, after construction; setting the same value again does
        // not fire it.
        contentNovoProdutoProperty().addListener((obs, oldValue, newValue) -> {
            recreateBotaoNovo();
            rebuildColumns();
            updateFilterVisibility();
        });
    }

    private static String normalize(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    /**
     * Gives the same result as safeStr: null becomes "", and any other string is returned
     * unchanged.
     */
    private static String safe(String s) {
        return Objects.toString(s, "");
    }

    private static String safeStr(String s) {
        return s == null ? "" : s;
    }

    /**
     * Matches ids against the displayed, filtered and sorted view. Ids hidden by the current
     * filter are not selected, yet the pending set is still cleared. If there are no rows at all,
     * the pending ids are kept for a later load.
     */
    private void applyPendingSelectionIfPossible() {
        if (pendingSelectIds == null || pendingSelectIds.isEmpty()) return;

        ObservableList<FilamentoRef> items = table.getItems();
        if (items == null || items.isEmpty()) return;

        TableView.TableViewSelectionModel<FilamentoRef> selection = table.getSelectionModel();
        selection.clearSelection();

        for (int i = 0; i < items.size(); i++) {
            FilamentoRef ref = items.get(i);
            if (ref == null) continue;

            if (pendingSelectIds.contains(ref.id())) {
                selection.select(i);
            }
        }

        // Indices were selected in ascending order, so this scrolls to the topmost selected row.
        Optional<Integer> first = selection.getSelectedIndices().stream().findFirst();
        first.ifPresent(table::scrollTo);

        pendingSelectIds = Set.of();
    }

    /**
     * LinkedHashSet keeps the selection order; null rows and null ids are skipped.
     */
    private Set<UUID> currentSelectedIds() {
        ObservableList<FilamentoRef> sel = table.getSelectionModel().getSelectedItems();
        if (sel == null || sel.isEmpty()) return Set.of();

        LinkedHashSet<UUID> out = new LinkedHashSet<>();
        for (FilamentoRef r : sel) {
            if (r == null) continue;
            if (r.id() != null) out.add(r.id());
        }
        return out;
    }

    /**
     * Example: compact mode with 3 rows hides the filter and clears any text in it, so a hidden
     * query cannot keep rows out of view. In normal mode the filter always shows. The clear button
     * shows only in normal mode.
     */
    private void updateFilterVisibility() {
        boolean compacta = contentNovoProduto.get();
        boolean showFilter = !compacta || master.size() > MAX_ITEMS_WITHOUT_FILTER;

        if (!showFilter && !filtro.getText().isBlank()) {
            filtro.clear();
        }

        filterBox.setVisible(showFilter);
        filterBox.setManaged(showFilter);

        btnLimparFiltro.setVisible(!compacta);
        btnLimparFiltro.setManaged(!compacta);
    }

    /**
     * Callers check that master holds exactly one element first; on an empty list, get(0) would
     * throw.
     */
    private void selectOnlyFilament() {
        FilamentoRef onlyFilament = master.get(0);
        table.getSelectionModel().clearSelection();
        table.getSelectionModel().select(onlyFilament);
        table.scrollTo(onlyFilament);
    }

    /**
     * Compact mode uses the icon-only variant. onNovoAction is read at click time, so setting it
     * after construction still takes effect.
     */
    private Button configureBotaoNovo() {
        return ButtonFactory.criar(new ButtonSpec(
                contentNovoProduto.get()
                        ? ButtonSpec.Variante.SOMENTE_ICONE
                        : ButtonSpec.Variante.TEXTO_COM_ICONE,
                () -> {
                    if (onNovoAction != null) onNovoAction.run();
                },
                I18n.get("filamentosTablePane.newFilamentTooltip")
        ));
    }

    /**
     * Formats with the I18n locale's number style but always as BRL, whatever currency that locale
     * would use by default.
     */
    private static NumberFormat currencyFormat() {
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        format.setCurrency(java.util.Currency.getInstance("BRL"));
        return format;
    }
}
