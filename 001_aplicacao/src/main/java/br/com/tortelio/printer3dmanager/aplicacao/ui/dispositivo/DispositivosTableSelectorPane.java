/*
 * Shows the enabled devices from DispositivoGateway in a filterable, sortable, single-selection
 * table, with a search box and an icon button that runs onNovoAction when it is set. refreshAsync
 * loads the list off the JavaFX thread and passes it to applyFromDomain. That method fills
 * masterData, sizes the table to the row count, hides the search box when exactly one device
 * exists, and restores or auto-selects a row. Rows flow from masterData to filtered (search
 * predicate) to sorted (header comparator) to the table, and the table's selection is mirrored
 * into the selected property that callers observe. A request to select a device that is not yet
 * shown is parked in pendingSelectId until a later refresh finds it.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.dispositivo;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.DispositivosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new pane each time this bean is requested.
 */
@Slf4j
@Component
@Scope("prototype")
public class DispositivosTableSelectorPane extends VBox {

    /**
     * Built once when the class loads, so it keeps the locale I18n reports at that moment; the
     * integer column instead reads the locale on every cell update.
     */
    private static final NumberFormat CURRENCY = currencyFormat();
    /**
     * Row-height arithmetic used by atualizarAlturaTabela: table height = cell height × visible
     * rows + header + insets, with visible rows capped at MAX_VISIBLE_ROWS.
     */
    private static final double TABLE_HEADER_HEIGHT = 38;
    private static final double TABLE_VERTICAL_INSETS = 4;
    private static final double SINGLE_ITEM_CELL_HEIGHT = 43;
    private static final int MAX_VISIBLE_ROWS = 4;
    private static final String SINGLE_ITEM_STYLE_CLASS = "single-item-table";

    private final DispositivoGateway dispositivoGateway;

    private final SearchFilterBox filterBox;
    private final TextField filtro;
    private final TableView<Dispositivo> table = new TableView<>();

    /**
     * Source list that applyFromDomain replaces wholesale. filtered wraps it with the search
     * predicate and sorted wraps that with the header comparator, and the table only ever shows
     * sorted.
     */
    private final ObservableList<Dispositivo> masterData = FXCollections.observableArrayList();
    private final FilteredList<Dispositivo> filtered = new FilteredList<>(masterData, d -> true);
    private final SortedList<Dispositivo> sorted = new SortedList<>(filtered);

    /**
     * Mirror of the table's selected item, also set directly by the selection helpers, and exposed
     * read-only to callers.
     */
    private final ObjectProperty<Dispositivo> selected = new SimpleObjectProperty<>();
    /**
     * Number of enabled devices loaded, counted before any search filter; it is zero after a
     * failed load.
     */
    private final IntegerProperty totalItems = new SimpleIntegerProperty(0);

    /**
     * Run by the icon button only when non-null; otherwise a click does nothing.
     */
    private Runnable onNovoAction;
    /**
     * When true, the icon button is hidden and removed from layout; every change rebuilds the
     * button and the table columns.
     */
    private final BooleanProperty contentNovoProduto = new SimpleBooleanProperty(false);

    /**
     * Guard so the selection listener is attached only once.
     */
    private boolean selectionWired = false;

    private Button btnNovo;
    private HBox topBar;

    /**
     * Device id requested before it appeared among the table's visible rows. applyFromDomain
     * retries it after each multi-row load and discards it when exactly one device loads.
     */
    private UUID pendingSelectId;

    /**
     * When false, a refresh with no pending id clears the selection instead of reselecting the
     * previous device.
     */
    private boolean keepSelectionOnRefresh = true;

    /**
     * Incremented by each refreshAsync; only the result of the latest load is applied.
     */
    private final AtomicLong refreshGeneration = new AtomicLong();

    // Sizes captured before the table height is adapted to the item count, restored when the list empties
    private boolean dynamicTableHeightApplied;
    private double expandedMinHeight;
    private double expandedPrefHeight;
    private double expandedMaxHeight;
    private double expandedTableMinHeight;
    private double expandedTablePrefHeight;
    private double expandedTableMaxHeight;
    private double expandedTableFixedCellSize;

    /**
     * Order matters here. The table and its columns exist before the selection listener is
     * attached and before sorted is bound to the table comparator. The first load starts only
     * after the layout is assembled, because applyFromDomain touches filterBox and the table
     * heights.
     */
    public DispositivosTableSelectorPane(DispositivoGateway gateway) {
        this.dispositivoGateway = Objects.requireNonNull(gateway);

        setSpacing(10);
        setPadding(new Insets(0));

        this.filterBox = new SearchFilterBox(I18n.get("dispositivosTableSelectorPane.searchPlaceholder"));
        this.filtro = this.filterBox.getTextField();
        this.filterBox.getStyleClass().add("app-search-box");

        configureFilterBar();
        configureTable();
        wireSelection();

        // Binding the comparator makes header clicks reorder sorted. Using sorted rather than
        // masterData as the items keeps filtering and sorting in one view.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);

        btnNovo = configureBotaoNovo();

        topBar = new HBox(8, filterBox, btnNovo);
        topBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(filterBox, Priority.ALWAYS);

        getChildren().addAll(topBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        bindContextListeners();

        refreshAsync();
    }

    public BooleanProperty contentNovoProdutoProperty() {
        return contentNovoProduto;
    }

    public void setContentNovoProduto(boolean value) {
        contentNovoProduto.set(value);
    }

    /**
     * Each change event schedules a reload on the JavaFX thread; the load itself then runs in the
     * background.
     */
    @EventListener
    public void onDispositivosChanged(DispositivosChangedEvent ev) {
        Platform.runLater(this::refreshAsync);
    }

    public TableView<Dispositivo> getTable() {
        return table;
    }

    public Dispositivo getSelected() {
        return selected.get();
    }

    public ReadOnlyObjectProperty<Dispositivo> selectedProperty() {
        return selected;
    }

    public ReadOnlyIntegerProperty totalItemsProperty() {
        return totalItems;
    }

    /**
     * Clears both because selected can also be set directly and would otherwise keep a stale
     * device.
     */
    public void clearSelection() {
        table.getSelectionModel().clearSelection();
        selected.set(null);
    }

    /**
     * Selects the device with this id among the rows currently shown, after filter and sort. A
     * null id clears everything. An id that is not found, for instance because the search text
     * hides it, goes to pendingSelectId. A successful selection drops any earlier pending id.
     */
    public void setSelectedId(UUID id) {
        if (id == null) {
            clearSelection();
            pendingSelectId = null;
            return;
        }

        // Not loaded yet: remember the id and select it on the next refresh
        if (!selectByIdInternal(id)) {
            pendingSelectId = id;
            return;
        }

        pendingSelectId = null;
    }

    public void selectById(UUID id) { setSelectedId(id); }

    /**
     * Clears the search text first so every loaded device is visible again, then clears the
     * pending id and the selection. With exactly one device loaded, that device is selected again
     * right away.
     */
    public void reset() {
        filtro.clear();
        pendingSelectId = null;
        clearSelection();
        if (masterData.size() == 1) {
            selecionarDispositivoUnico();
        }
    }

    public void setKeepSelectionOnRefresh(boolean keep) {
        this.keepSelectionOnRefresh = keep;
    }

    /**
     * Fetches on the common ForkJoinPool, the default for supplyAsync, and hands the list to
     * applyFromDomain on the JavaFX thread. On any failure the pane resets data, count, filter
     * visibility, heights and selection as for an empty result.
     */
    public void refreshAsync() {
        final long geracao = refreshGeneration.incrementAndGet();
        CompletableFuture
                .supplyAsync(dispositivoGateway::findAll)
                .thenAccept(list -> Platform.runLater(() -> {
                    if (geracao == refreshGeneration.get()) {
                        applyFromDomain(list);
                    }
                }))
                .exceptionally(ex -> {
                    log.error("Falha ao carregar dispositivos", ex);
                    Platform.runLater(() -> {
                        if (geracao != refreshGeneration.get()) {
                            return;
                        }
                        masterData.clear();
                        totalItems.set(0);
                        atualizarVisibilidadeFiltro();
                        atualizarAlturaTabela();
                        clearSelection();
                        table.refresh();
                    });
                    return null;
                });
    }

    /**
     * Builds the icon-only button. Its visibility is the inverse of contentNovoProduto and managed
     * follows visible, so a hidden button leaves no gap in topBar.
     */
    private Button configureBotaoNovo() {
        Button botao = ButtonFactory.criar(
                new ButtonSpec(
                        ButtonSpec.Variante.SOMENTE_ICONE,
                        () -> {
                            if (onNovoAction != null) {
                                onNovoAction.run();
                            }
                        },
                        I18n.get("dispositivosTableSelectorPane.newPrinterTooltip")
                )
        );

        botao.visibleProperty().bind(contentNovoProduto.not());
        botao.managedProperty().bind(botao.visibleProperty());

        return botao;
    }

    /**
     * Each toggle of contentNovoProduto replaces the button and rebuilds the table columns.
     */
    private void bindContextListeners() {
        contentNovoProdutoProperty().addListener((obs, oldValue, newValue) -> {
            recreateBotaoNovo();
            configureTable();
            atualizarAlturaTabela();
        });
    }

    /**
     * Puts a freshly built button at the same index so it stays right of the search box. Does
     * nothing before topBar exists or if the current button is no longer in it.
     */
    private void recreateBotaoNovo() {
        if (topBar == null || btnNovo == null) {
            return;
        }

        int index = topBar.getChildren().indexOf(btnNovo);
        if (index < 0) {
            return;
        }

        Button novo = configureBotaoNovo();
        topBar.getChildren().set(index, novo);
        btnNovo = novo;
    }

    /**
     * Replaces the predicate on every text change. The query and each field are normalized, giving
     * case- and accent-insensitive substring matching over name, brand (which has no column),
     * model and power. For example, " IMPRESSÃO " becomes "impressao" and matches a model
     * "Impressão X", and "200" matches a power of 200. A blank query shows every row.
     */
    private void configureFilterBar() {
        filtro.textProperty().addListener((obs, oldV, newV) -> {
            final String q = norm(newV);
            filtered.setPredicate(d -> {
                if (q.isBlank()) return true;
                String nome = safe(d.nome());
                String marca = safe(d.marca());
                String modelo = safe(d.modelo());
                String potencia = d.potenciaW() == null ? "" : String.valueOf(d.potenciaW());
                return norm(nome).contains(q)
                        || norm(marca).contains(q)
                        || norm(modelo).contains(q)
                        || norm(potencia).contains(q);
            });
        });
    }

    /**
     * Replaces all columns with setAll, so calling it again does not duplicate them. It also sets
     * the 39-pixel fixed row height that atualizarAlturaTabela later saves as the multi-row cell
     * height.
     */
    private void configureTable() {
        if (!table.getStyleClass().contains("app-table")) {
            table.getStyleClass().add("app-table");
        }
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(I18n.get("dispositivosTableSelectorPane.noData")));
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        table.setFixedCellSize(39);

        TableColumn<Dispositivo, String> colNome = colText(I18n.get("dispositivosTableSelectorPane.nomeColumn"), d -> safe(d.nome()));
        TableColumn<Dispositivo, String> colModelo = colText(I18n.get("dispositivosTableSelectorPane.modeloColumn"), d -> safe(d.modelo()));
        // A null power or lifetime shows as 0 rather than an empty cell, and a null value shows as
        // zero currency.
        TableColumn<Dispositivo, Integer> colPotencia = colInt(I18n.get("dispositivosTableSelectorPane.potenciaColumn"), d -> d.potenciaW() == null ? 0 : d.potenciaW().intValue());
        TableColumn<Dispositivo, Integer> colVidaUtil = colInt(I18n.get("dispositivosTableSelectorPane.vidaUtilColumn"), d -> d.vidaUtil() == null ? 0 : d.vidaUtil().intValue());
        TableColumn<Dispositivo, BigDecimal> colValor = colMoney(I18n.get("dispositivosTableSelectorPane.valorColumn"), d -> nvl(d.valor()));

        colNome.setPrefWidth(240);
        colModelo.setPrefWidth(200);
        colPotencia.setPrefWidth(120);
        colVidaUtil.setPrefWidth(120);
        colValor.setPrefWidth(140);

        table.getColumns().setAll(colHabilitado(), colNome, colModelo, colPotencia, colVidaUtil, colValor);
    }

    /**
     * Fixed 42-pixel, unsortable column that shows a check icon when habilitadoParaCalculo is
     * TRUE. Because applyFromDomain loads only such devices, every filled row shows the icon.
     */
    private static TableColumn<Dispositivo, Boolean> colHabilitado() {
        TableColumn<Dispositivo, Boolean> col = new TableColumn<>("");
        col.setPrefWidth(42);
        col.setMaxWidth(42);
        col.setMinWidth(42);
        col.setSortable(false);
        col.setResizable(false);

        col.setCellValueFactory(cd -> new SimpleBooleanProperty(
                Boolean.TRUE.equals(cd.getValue().habilitadoParaCalculo())
        ));

        // Each cell reuses one icon instance. The graphic and tooltip are removed for empty rows so
        // recycled cells do not keep them.
        col.setCellFactory(column -> new TableCell<>() {
            private final FontIcon icon = new FontIcon(BootstrapIcons.CHECK2_CIRCLE);

            {
                icon.setIconSize(16);
                icon.getStyleClass().add("device-enabled-icon");
            }

            @Override
            protected void updateItem(Boolean value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || !Boolean.TRUE.equals(value)) {
                    setGraphic(null);
                    setTooltip(null);
                    return;
                }

                setGraphic(icon);
                setTooltip(new Tooltip(I18n.get("dispositivosTableSelectorPane.enabledTooltip")));
                setAlignment(Pos.CENTER);
            }
        });

        return col;
    }

    private void wireSelection() {
        if (selectionWired) return;
        selectionWired = true;
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> selected.set(newV));
    }

    /**
     * Searches table.getItems() by index, which is the filtered and sorted view, so a device
     * hidden by the search text counts as not found. On a match it selects the row, updates
     * selected and scrolls the row into view.
     */
    private boolean selectByIdInternal(UUID id) {
        if (id == null) return false;

        ObservableList<Dispositivo> items = table.getItems();
        if (items == null || items.isEmpty()) return false;

        for (int i = 0; i < items.size(); i++) {
            Dispositivo d = items.get(i);
            if (d != null && id.equals(d.id())) {
                table.getSelectionModel().select(i);
                selected.set(d);
                table.scrollTo(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the JavaFX thread. Selection rules, in order: no devices clears the selection; one
     * device selects it and drops any pending id. Otherwise a pending id is tried, staying pending
     * if still absent and leaving the selection untouched. Failing that, the previous device is
     * reselected when keepSelectionOnRefresh is set, else the selection is cleared.
     */
    private void applyFromDomain(List<Dispositivo> dispositivos) {
        // Captured before masterData is replaced, because replacing the items can clear the table
        // selection and the listener would then set selected to null.
        UUID previouslySelectedId = selected.get() != null ? selected.get().id() : null;

        // Null entries and devices not enabled for calculation are dropped; a null list counts as
        // empty.
        List<Dispositivo> habilitados = dispositivos == null
                ? List.of()
                : dispositivos.stream()
                .filter(Objects::nonNull)
                .filter(d -> Boolean.TRUE.equals(d.habilitadoParaCalculo()))
                .toList();

        masterData.setAll(habilitados);
        totalItems.set(masterData.size());
        atualizarVisibilidadeFiltro();
        atualizarAlturaTabela();
        // Reapplies the current header sort to the new rows and redraws the cells.
        table.sort();
        table.refresh();

        if (masterData.isEmpty()) {
            clearSelection();
            return;
        }

        if (masterData.size() == 1) {
            pendingSelectId = null;
            selecionarDispositivoUnico();
            return;
        }

        if (pendingSelectId != null) {
            boolean ok = selectByIdInternal(pendingSelectId);
            if (ok) pendingSelectId = null;
            return;
        }

        if (keepSelectionOnRefresh && previouslySelectedId != null) {
            boolean ok = selectByIdInternal(previouslySelectedId);
            if (!ok) clearSelection();
        } else {
            clearSelection();
        }
    }

    private void atualizarVisibilidadeFiltro() {
        // The search box is hidden only when exactly one device exists. Any leftover query is
        // cleared first so a hidden filter cannot hide that device. Zero devices still shows the
        // box.
        boolean exibirFiltro = masterData.size() != 1;

        if (!exibirFiltro && !filtro.getText().isBlank()) {
            filtro.clear();
        }

        filterBox.setVisible(exibirFiltro);
        filterBox.setManaged(exibirFiltro);
    }

    /**
     * Sizes the table to fit its rows. With 3 devices and the 39-pixel cell, 39 × 3 + 38 + 4 =
     * 159. Ten devices are capped at 4 rows, 39 × 4 + 42 = 198. A single device uses the 43-pixel
     * cell and the single-item style class, 43 + 42 = 85. Setting min, pref and max locks the
     * table height. Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the pane's max height
     * follows its pref.
     */
    private void atualizarAlturaTabela() {
        int totalDispositivos = masterData.size();

        // Saved only on the change from empty to non-empty, so the stored values are the sizes
        // from before adaptation, not sizes this method has already set.
        if (totalDispositivos > 0 && !dynamicTableHeightApplied) {
            expandedMinHeight = getMinHeight();
            expandedPrefHeight = getPrefHeight();
            expandedMaxHeight = getMaxHeight();
            expandedTableMinHeight = table.getMinHeight();
            expandedTablePrefHeight = table.getPrefHeight();
            expandedTableMaxHeight = table.getMaxHeight();
            expandedTableFixedCellSize = table.getFixedCellSize();
        }

        if (totalDispositivos > 0) {
            boolean itemUnico = totalDispositivos == 1;
            double alturaCelula = itemUnico ? SINGLE_ITEM_CELL_HEIGHT : expandedTableFixedCellSize;

            table.setFixedCellSize(alturaCelula);
            if (itemUnico && !table.getStyleClass().contains(SINGLE_ITEM_STYLE_CLASS)) {
                table.getStyleClass().add(SINGLE_ITEM_STYLE_CLASS);
            } else if (!itemUnico) {
                table.getStyleClass().remove(SINGLE_ITEM_STYLE_CLASS);
            }

            int linhasVisiveis = Math.min(totalDispositivos, MAX_VISIBLE_ROWS);
            double alturaTabela = alturaCelula * linhasVisiveis + TABLE_HEADER_HEIGHT + TABLE_VERTICAL_INSETS;

            table.setMinHeight(alturaTabela);
            table.setPrefHeight(alturaTabela);
            table.setMaxHeight(alturaTabela);

            setMinHeight(USE_COMPUTED_SIZE);
            setPrefHeight(USE_COMPUTED_SIZE);
            setMaxHeight(Double.NEGATIVE_INFINITY);
        } else if (dynamicTableHeightApplied) {
            table.setMinHeight(expandedTableMinHeight);
            table.setPrefHeight(expandedTablePrefHeight);
            table.setMaxHeight(expandedTableMaxHeight);
            table.setFixedCellSize(expandedTableFixedCellSize);
            table.getStyleClass().remove(SINGLE_ITEM_STYLE_CLASS);

            setMinHeight(expandedMinHeight);
            setPrefHeight(expandedPrefHeight);
            setMaxHeight(expandedMaxHeight);
        }

        dynamicTableHeightApplied = totalDispositivos > 0;
    }

    /**
     * Callers call this only when masterData holds exactly one device, so index 0 exists.
     */
    private void selecionarDispositivoUnico() {
        Dispositivo unico = masterData.get(0);
        table.getSelectionModel().select(unico);
        selected.set(unico);
        table.scrollTo(unico);
    }

    /**
     * Left-aligned text column; empty rows show no text.
     */
    private static TableColumn<Dispositivo, String> colText(String title, Function<Dispositivo, String> getter) {
        TableColumn<Dispositivo, String> col = new TableColumn<>(title);
        col.setCellValueFactory(cd -> new SimpleStringProperty(getter.apply(cd.getValue())));
        col.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                setAlignment(Pos.CENTER_LEFT);
            }
        });
        return col;
    }

    /**
     * Centered integer column with grouping for the current I18n locale, so 1500 shows as 1,500 or
     * 1.500 depending on that locale.
     */
    private static TableColumn<Dispositivo, Integer> colInt(String title, Function<Dispositivo, Integer> getter) {
        TableColumn<Dispositivo, Integer> col = new TableColumn<>(title);
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(getter.apply(cd.getValue())));
        col.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Integer value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    return;
                }
                setText(NumberFormat.getIntegerInstance(I18n.getLocale()).format(value));
                setAlignment(Pos.CENTER);
            }
        });
        return col;
    }

    /**
     * Right-aligned currency column using CURRENCY; a null value would show a dash.
     */
    private static TableColumn<Dispositivo, BigDecimal> colMoney(String title, Function<Dispositivo, BigDecimal> getter) {
        TableColumn<Dispositivo, BigDecimal> col = new TableColumn<>(title);
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(getter.apply(cd.getValue())));
        col.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal value, boolean empty) {
                super.updateItem(value, empty);
                if (empty) {
                    setText(null);
                    return;
                }
                setText(value == null ? "\u2014" : CURRENCY.format(value));
                setAlignment(Pos.CENTER_RIGHT);
            }
        });
        return col;
    }

    private static BigDecimal nvl(BigDecimal v) {
        return Optional.ofNullable(v).orElse(BigDecimal.ZERO);
    }

    /**
     * The locale sets the symbol position and separators, while the currency is fixed by its code.
     */
    private static NumberFormat currencyFormat() {
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        format.setCurrency(Currency.getInstance("BRL"));
        return format;
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    // Lower-cased, trimmed and stripped of diacritics for accent-insensitive search
    private static String norm(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which the next step
        // removes, so "ç" becomes "c".
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{M}+", "");
        return normalized.toLowerCase(Locale.ROOT).trim();
    }
}
