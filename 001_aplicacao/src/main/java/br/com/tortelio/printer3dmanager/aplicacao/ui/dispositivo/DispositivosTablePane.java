/*
 * Shows the configured devices in a searchable, sortable single-selection table with edit and
 * delete buttons on each row and a button for adding a new device. Data flows from the gateway's
 * findAll, run off the FX thread by refreshAsync, into masterData, then through a text-filtered
 * view and a sorted view into the table. Callers supply the new, edit and delete callbacks and can
 * track the selection and the item count through read-only properties. A selection requested by id
 * before its row is loaded is held as pending and applied by the next refresh. A
 * DispositivosChangedEvent triggers a reload.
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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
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

@Slf4j
@Component
@Scope("prototype")
public class DispositivosTablePane extends VBox {

    /**
     * Built once when the class loads, using the I18n locale of that moment, and always set to
     * BRL. The locale only picks separators and symbol placement, so a later locale change does
     * not reach this formatter.
     */
    private static final NumberFormat CURRENCY = currencyFormat();

    private final DispositivoGateway dispositivoGateway;

    private final TextField filtro;
    private final TableView<Dispositivo> table = new TableView<>();

    /**
     * masterData is the only list that gets written. The filtered list wraps it, the sorted list
     * wraps the filtered list, and the table shows the sorted list, so each reload passes through
     * the filter and the sort.
     */
    private final ObservableList<Dispositivo> masterData = FXCollections.observableArrayList();
    /** Incremented by each refreshAsync; only the result of the latest load is applied. */
    private final AtomicLong refreshGeneration = new AtomicLong();
    private final FilteredList<Dispositivo> filtered = new FilteredList<>(masterData, d -> true);
    private final SortedList<Dispositivo> sorted = new SortedList<>(filtered);

    /**
     * Mirrors the table's selected item through the listener in wireSelection, and is also set
     * directly by selectByIdInternal and clearSelection.
     */
    private final ObjectProperty<Dispositivo> selected = new SimpleObjectProperty<>();
    /**
     * Counts every loaded device, not just the rows that pass the current filter.
     */
    private final IntegerProperty totalItems = new SimpleIntegerProperty(0);

    private Runnable onNovoAction;
    private Consumer<Dispositivo> onEditarAction;
    private Consumer<Dispositivo> onExcluirAction;
    /**
     * Picks the look of the new button: icon only when true, text with icon when false. The
     * listener in bindContextListeners rebuilds the button when this changes.
     */
    private final BooleanProperty contentNovoProduto = new SimpleBooleanProperty(false);

    /**
     * Guards wireSelection so the selection listener is added only once.
     */
    private boolean selectionWired = false;

    private Button btnNovo;
    private HBox topBar;

    // Id to select once it shows up in the loaded data
    private UUID pendingSelectId;

    /**
     * When true, applyFromDomain selects the previously selected device again after a reload, or
     * clears the selection if that device is gone.
     */
    private boolean keepSelectionOnRefresh = true;

    /**
     * The order matters here. filtro must be assigned before configureFilterBar attaches its
     * listener, and topBar and btnNovo must exist before bindContextListeners can make
     * recreateBotaoNovo do anything. The first load starts only after all wiring is done.
     */
    public DispositivosTablePane(DispositivoGateway gateway) {
        this.dispositivoGateway = Objects.requireNonNull(gateway);

        setSpacing(10);
        setPadding(new Insets(0));
        getStyleClass().add("app-card");

        SearchFilterBox filterBox = new SearchFilterBox(I18n.get("dispositivosTablePane.searchPlaceholder"));
        this.filtro = filterBox.getTextField();
        filterBox.getStyleClass().add("app-search-box");

        configureFilterBar();
        configureTable();
        wireSelection();

        // The table cannot reorder a SortedList itself. Binding the comparator makes a click on a
        // column header re-sort the sorted view instead.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);

        btnNovo = configureBotaoNovo();

        // recreateBotaoNovo swaps the new button in place by finding its index among these
        // children.
        topBar = new HBox(10, filterBox, ButtonFactory.criarLimparFiltro(filtro), btnNovo);
        topBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(filterBox, Priority.ALWAYS);

        getChildren().addAll(topBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        bindContextListeners();
        refreshAsync();
    }

    public void setOnNovoAction(Runnable action) {
        this.onNovoAction = action;
    }

    public void setOnEditarAction(Consumer<Dispositivo> action) {
        this.onEditarAction = action;
    }

    public void setOnExcluirAction(Consumer<Dispositivo> action) {
        this.onExcluirAction = action;
    }

    public void setContentNovoProduto(boolean value) {
        contentNovoProduto.set(value);
    }

    public BooleanProperty contentNovoProdutoProperty() {
        return contentNovoProduto;
    }

    @EventListener
    public void onDispositivosChanged(DispositivosChangedEvent ev) {
        // The event may arrive on a non-FX thread, so the reload is started on the FX thread.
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

    public void clearSelection() {
        table.getSelectionModel().clearSelection();
        // Also set directly because selected can be non-null without a matching table selection,
        // and then clearing the table fires no change.
        selected.set(null);
    }

    /**
     * A null id clears the selection and drops any pending id. Otherwise the row is selected now
     * if it is visible, or the id is kept until applyFromDomain finds it in a later load.
     */
    public void setSelectedId(UUID id) {
        if (id == null) {
            clearSelection();
            pendingSelectId = null;
            return;
        }
        boolean ok = selectByIdInternal(id);
        if (!ok) pendingSelectId = id;
        else pendingSelectId = null;
    }

    public void selectById(UUID id) {
        setSelectedId(id);
    }

    /**
     * Clearing the text makes the filter predicate accept every row again before the selection is
     * dropped.
     */
    public void reset() {
        filtro.clear();
        pendingSelectId = null;
        clearSelection();
    }

    public void setKeepSelectionOnRefresh(boolean keep) {
        this.keepSelectionOnRefresh = keep;
    }

    /**
     * findAll runs on the common fork-join pool, and the result is applied on the FX thread. If
     * the load fails, the table is emptied rather than left with old rows. When refreshes overlap,
     * only the most recently started one is applied.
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
                        table.refresh();
                    });
                    return null;
                });
    }

    /**
     * The variant is read only when the button is built, so a later change to contentNovoProduto
     * needs recreateBotaoNovo. The action reads onNovoAction at click time, so a callback set
     * after construction still takes effect.
     */
    private Button configureBotaoNovo() {
        return ButtonFactory.criar(
                new ButtonSpec(
                        contentNovoProduto.get()
                                ? ButtonSpec.Variante.SOMENTE_ICONE
                                : ButtonSpec.Variante.TEXTO_COM_ICONE,
                        () -> {
                            if (onNovoAction != null) {
                                onNovoAction.run();
                            }
                        },
                        I18n.get("dispositivosTablePane.newPrinterTooltip")
                )
        );
    }

    private void bindContextListeners() {
        // Also re-runs configureTable, which replaces every column with fresh ones.
        contentNovoProdutoProperty().addListener((obs, oldValue, newValue) -> {
            recreateBotaoNovo();
            configureTable();
        });
    }

    private void recreateBotaoNovo() {
        // Returns quietly if construction has not finished or the button is no longer in the top
        // bar.
        if (topBar == null || btnNovo == null) return;

        int index = topBar.getChildren().indexOf(btnNovo);
        if (index < 0) return;

        Button novo = configureBotaoNovo();
        topBar.getChildren().set(index, novo);
        btnNovo = novo;
    }

    private void configureFilterBar() {
        filtro.textProperty().addListener((obs, oldV, newV) -> {
            // The query is normalized once per text change, not once for each row tested by the
            // predicate.
            String q = norm(newV);
            filtered.setPredicate(d -> {
                if (q.isBlank()) return true;

                String nome = safe(d.nome());
                String marca = safe(d.marca());
                String modelo = safe(d.modelo());
                // Power is matched as text, so a device with 250 W matches the query "25". A null
                // power never matches a non-blank query.
                String potencia = (d.potenciaW() == null) ? "" : String.valueOf(d.potenciaW());
                return norm(nome).contains(q)
                        || norm(marca).contains(q)
                        || norm(modelo).contains(q)
                        || norm(potencia).contains(q);
            });
        });
    }

    /**
     * Header-less fixed 42 px column that shows a check icon only for devices with
     * habilitadoParaCalculo equal to TRUE. A null value counts as false.
     */
    private static TableColumn<Dispositivo, Boolean> colHabilitado() {
        TableColumn<Dispositivo, Boolean> col = new TableColumn<>("");
        col.setPrefWidth(42);
        col.setMaxWidth(42);
        col.setMinWidth(42);
        col.getStyleClass().add("coluna-central");
        col.setSortable(false);
        col.setResizable(false);
        col.setCellValueFactory(cd -> new SimpleBooleanProperty(Boolean.TRUE.equals(cd.getValue().habilitadoParaCalculo())));
        col.setCellFactory(c -> new TableCell<>() {
            // Each cell keeps one icon and reuses it on every update.
            private final FontIcon icon = new FontIcon(BootstrapIcons.CHECK2_CIRCLE);

            {
                icon.setIconSize(16);
                icon.getStyleClass().add("device-enabled-icon");
            }

            @Override
            protected void updateItem(Boolean value, boolean empty) {
                super.updateItem(value, empty);
                // Recycled cells must drop the graphic and the tooltip, or a disabled row would
                // keep a stale check icon.
                if (empty || !Boolean.TRUE.equals(value)) {
                    setGraphic(null);
                    setTooltip(null);
                    return;
                }
                setGraphic(icon);
                setTooltip(new Tooltip(I18n.get("dispositivosTablePane.enabledTooltip")));
                setAlignment(Pos.CENTER);
            }
        });
        return col;
    }

    private void configureTable() {
        // configureTable can run more than once, so the style classes are removed before being
        // added to avoid duplicates.
        table.getStyleClass().removeAll("app-table", "app-table-alinhada", "app-table-lista");
        table.getStyleClass().addAll("app-table", "app-table-alinhada", "app-table-lista");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(I18n.get("dispositivosTablePane.noData")));
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // A fixed row height of 38 px lets the table skip measuring each row.
        table.setFixedCellSize(38);

        TableColumn<Dispositivo, String> colNome =
                colText(I18n.get("dispositivosTablePane.nomeColumn"), d -> safe(d.nome()));

        TableColumn<Dispositivo, String> colModelo =
                colText(I18n.get("dispositivosTablePane.modeloColumn"), d -> safe(d.modelo()));

        TableColumn<Dispositivo, Integer> colPotencia =
                colInt(I18n.get("dispositivosTablePane.potenciaColumn"), d -> d.potenciaW() == null ? 0 : d.potenciaW().intValue());

        TableColumn<Dispositivo, Integer> colVidaUtil =
                colInt(I18n.get("dispositivosTablePane.vidaUtilColumn"), d -> d.vidaUtil() == null ? 0 : d.vidaUtil().intValue());

        TableColumn<Dispositivo, BigDecimal> colValor =
                colMoney(I18n.get("dispositivosTablePane.valorColumn"), d -> nvl(d.valor()));

        TableColumn<Dispositivo, Dispositivo> colEditar = colAction(
                I18n.get("dispositivosTablePane.editTooltip"),
                BootstrapIcons.PENCIL_SQUARE,
                d -> {
                    if (onEditarAction != null) {
                        onEditarAction.accept(d);
                    }
                }
        );
        colEditar.setPrefWidth(48);
        colEditar.setMaxWidth(48);
        colEditar.setMinWidth(48);

        TableColumn<Dispositivo, Dispositivo> colExcluir = colAction(
                I18n.get("dispositivosTablePane.deleteTooltip"),
                BootstrapIcons.TRASH,
                d -> {
                    if (onExcluirAction != null) {
                        onExcluirAction.accept(d);
                    }
                }
        );
        colExcluir.setPrefWidth(48);
        colExcluir.setMaxWidth(48);
        colExcluir.setMinWidth(48);

        colNome.setPrefWidth(240);
        colModelo.setPrefWidth(200);

        colPotencia.setPrefWidth(120);
        colVidaUtil.setPrefWidth(120);
        colValor.setPrefWidth(140);

        colPotencia.getStyleClass().add("coluna-numerica");
        colVidaUtil.getStyleClass().add("coluna-numerica");
        colValor.getStyleClass().addAll("coluna-numerica", "coluna-destaque");

        // setAll replaces the columns, so repeated calls do not stack duplicates. The two action
        // columns come first.
        table.getColumns().setAll(
                colEditar,
                colExcluir,
                colHabilitado(),
                colNome,
                colModelo,
                colPotencia,
                colVidaUtil,
                colValor
        );
    }

    private void wireSelection() {
        if (selectionWired) return;
        selectionWired = true;

        table.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> selected.set(newV));
    }

    /**
     * Searches table.getItems(), which is the sorted and filtered view. A device hidden by the
     * filter is not found, and the call returns false. The row is found by a linear scan, then
     * selected and scrolled into view.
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

    private void applyFromDomain(List<Dispositivo> dispositivos) {
        // The id is captured before the items are replaced, since replacing them can clear or
        // shift the table selection and update selected through the listener.
        UUID previouslySelectedId = (selected.get() != null) ? selected.get().id() : null;

        // A null result from the gateway is treated as an empty list.
        masterData.setAll(dispositivos == null ? List.of() : dispositivos);
        totalItems.set(masterData.size());

        // Re-applies the current column sort to the new data, then redraws cells so updated values
        // are shown.
        table.sort();
        table.refresh();

        // A pending id takes precedence over keeping the old selection. If it is still not visible
        // it stays pending, and the previous selection is not restored on this pass.
        if (pendingSelectId != null) {
            boolean ok = selectByIdInternal(pendingSelectId);
            if (ok) pendingSelectId = null;
            return;
        }

        if (keepSelectionOnRefresh && previouslySelectedId != null) {
            boolean ok = selectByIdInternal(previouslySelectedId);
            if (!ok) clearSelection();
        }
    }

    private static TableColumn<Dispositivo, String> colText(String title, Function<Dispositivo, String> getter) {
        TableColumn<Dispositivo, String> col = new TableColumn<>(title);
        col.setCellValueFactory(cd -> new SimpleStringProperty(getter.apply(cd.getValue())));
        return col;
    }

    private static TableColumn<Dispositivo, Integer> colInt(String title, Function<Dispositivo, Integer> getter) {
        TableColumn<Dispositivo, Integer> col = new TableColumn<>(title);
        // Unlike CURRENCY, this formatter is created on each update, so it follows the current
        // I18n locale.
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(getter.apply(cd.getValue())));
        col.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(Integer value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    return;
                }
                setText(NumberFormat.getIntegerInstance(I18n.getLocale()).format(value));
            }
        });
        return col;
    }

    private static TableColumn<Dispositivo, BigDecimal> colMoney(String title, Function<Dispositivo, BigDecimal> getter) {
        TableColumn<Dispositivo, BigDecimal> col = new TableColumn<>(title);
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(getter.apply(cd.getValue())));
        col.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal value, boolean empty) {
                super.updateItem(value, empty);
                if (empty) {
                    setText(null);
                    return;
                }
                // A null amount is shown as a dash, while an empty row shows nothing.
                setText((value == null) ? "—" : CURRENCY.format(value));
            }
        });
        return col;
    }

    private static TableColumn<Dispositivo, Dispositivo> colAction(
            String title,
            BootstrapIcons iconCode,
            Consumer<Dispositivo> action
    ) {
        TableColumn<Dispositivo, Dispositivo> col = new TableColumn<>();
        col.setSortable(false);
        col.setResizable(false);
        // The cell value is the whole row object, which the button hands to the action.
        col.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        col.setCellFactory(c -> new TableCell<>() {
            private final Button button = actionButton(iconCode, title);

            {
                // The item is read when the button is clicked, not when the cell is built, so a
                // recycled cell acts on the row it currently shows.
                button.setOnAction(e -> {
                    Dispositivo item = getItem();
                    if (item != null) {
                        action.accept(item);
                    }
                });
            }

            @Override
            protected void updateItem(Dispositivo item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                setGraphic(button);
                setAlignment(Pos.CENTER);
            }
        });
        return col;
    }

    /**
     * Builds a 14 px icon button with the given tooltip and the shared action-button style class.
     */
    private static Button actionButton(BootstrapIcons iconCode, String tooltip) {
        FontIcon icon = new FontIcon(iconCode);
        icon.setIconSize(14);

        Button button = new Button();
        button.setGraphic(icon);
        button.setTooltip(new Tooltip(tooltip));
        button.getStyleClass().add("app-table-action-button");
        return button;
    }

    private static BigDecimal nvl(BigDecimal v) {
        return (v == null) ? BigDecimal.ZERO : v;
    }

    private static NumberFormat currencyFormat() {
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        format.setCurrency(Currency.getInstance("BRL"));
        return format;
    }

    private static String safe(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Decomposes accented letters and removes the combining marks, then lowercases and trims. For
     * example, "  Impressão " becomes "impressao". A null string gives "".
     */
    private static String norm(String s) {
        if (s == null) return "";
        // Strip diacritics so the search ignores accents
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return normalized.toLowerCase(Locale.ROOT).trim();
    }
}
