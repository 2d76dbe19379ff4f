/*
 * Shows the available packagings in a table and lets the user pick at most one of them with a
 * quantity. refreshAsync calls the gateway on a background thread and passes the list to
 * applyFromDomain on the FX thread. applyFromDomain rebuilds the rows and the id map, resizes the
 * table, and then restores either a pending selection or the previous one. The selection state
 * lives in the pane's selectedEmbalagemId and quantidade fields. Radio and spinner cells read that
 * state in updateItem and change it only through applySelection and clearSelection, which redraw
 * the table and run the onChange callback.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.EmbalagensChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
public class EmbalagensSelectorPane extends VBox {

    /**
     * Formatting uses the application locale for separators and symbol placement, but the currency
     * is always BRL (see currencyFormat).
     */
    private static final NumberFormat CURRENCY = currencyFormat();
    /**
     * The header height and vertical insets are added to the row heights in
     * updateTableHeightAndScroll to get the table's fixed height.
     */
    private static final double TABLE_HEADER_HEIGHT = 38;
    private static final double TABLE_VERTICAL_INSETS = 4;
    /**
     * Used as the limit both for showing the search box and for allowing a vertical scrollbar, and
     * it caps the table at four visible rows.
     */
    private static final int MAX_ITEMS_WITHOUT_FILTER = 4;
    private static final String NO_VERTICAL_SCROLL_STYLE_CLASS = "no-vertical-scroll";

    private final EmbalagemGateway embalagemGateway;

    private final SearchFilterBox filterBox;
    private final TextField filtro;

    private final TableView<EmbalagemRow> table = new TableView<>();

    /**
     * Holds the same rows as rows, in load order; size and existence checks go through it so the
     * filter never affects them.
     */
    private final List<EmbalagemRow> rowsBacking = new ArrayList<>();
    private final ObservableList<EmbalagemRow> rows = FXCollections.observableArrayList();
    /** Incremented by each refreshAsync; only the result of the latest load is applied. */
    private final AtomicLong refreshGeneration = new AtomicLong();
    /**
     * Maps id to domain object for getSelectedEmbalagem; LinkedHashMap keeps load order.
     */
    private final Map<UUID, Embalagem> embalagensById = new LinkedHashMap<>();

    /**
     * Starts by accepting every row; the filter text listener replaces the predicate.
     */
    private final FilteredList<EmbalagemRow> filtered = new FilteredList<>(rows, r -> true);
    private final SortedList<EmbalagemRow> sorted = new SortedList<>(filtered);

    private final ObjectProperty<Runnable> onChange = new SimpleObjectProperty<>();

    /**
     * Only one packaging can be selected; null means none, and quantidade only counts while this
     * is non-null.
     */
    private UUID selectedEmbalagemId;
    private int quantidade = 0;
    /**
     * Filled when setEmbalagemQuantidade runs before any rows are loaded; applyFromDomain uses the
     * pair once and then clears it.
     */
    private UUID pendingEmbalagemId;
    private Integer pendingQuantidade;

    private boolean keepSelectionOnRefresh = true;
    private boolean columnsConfigured = false;

    /**
     * True while the row-count-based height is in force; the expanded* fields hold the sizes
     * captured before it was first applied, so they can be restored when the list empties.
     */
    private boolean dynamicTableHeightApplied;
    private double expandedMinHeight;
    private double expandedPrefHeight;
    private double expandedMaxHeight;
    private double expandedTableMinHeight;
    private double expandedTablePrefHeight;
    private double expandedTableMaxHeight;

    private Runnable onNovoAction;

    public EmbalagensSelectorPane(EmbalagemGateway embalagemGateway) {
        this.embalagemGateway = Objects.requireNonNull(embalagemGateway);

        setSpacing(10);
        setPadding(new Insets(0));

        filterBox = new SearchFilterBox(I18n.get("embalagensSelectorPane.searchPlaceholder"));
        filtro = filterBox.getTextField();
        Button btnNovo = ButtonFactory.criar(new ButtonSpec(
                ButtonSpec.Variante.SOMENTE_ICONE,
                () -> {
                    // The callback is read at click time, so setOnNovo may be called after
                    // construction.
                    if (onNovoAction != null) {
                        onNovoAction.run();
                    }
                },
                I18n.get("embalagensSelectorPane.newPackagingTooltip")
        ));
        HBox filterBar = new HBox(8, filterBox, btnNovo);
        filterBar.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(filterBox, Priority.ALWAYS);

        // Runs before any data arrives; with no rows the search box starts hidden.
        updateFilterVisibility();

        configureFilterBar();
        configureTable();

        // Sorting is handled by the SortedList bound to the table comparator
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);
        // The default policy would try to reorder the items list itself; returning true reports
        // success and leaves the ordering to the SortedList.
        table.sortPolicyProperty().set(tv -> true);

        getChildren().addAll(filterBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        // The first load starts here, so the table stays empty until the FX-thread task runs.
        refreshAsync();
    }

    @EventListener
    public void onEmbalagensChanged(EmbalagensChangedEvent ev) {
        // The event may arrive on any thread; refreshAsync does its UI work through
        // Platform.runLater.
        refreshAsync();
    }

    public void refreshAsync() {
        // findAll runs on the common ForkJoinPool; both success and failure are handed back to the
        // FX thread.
        final long geracao = refreshGeneration.incrementAndGet();
        CompletableFuture
                .supplyAsync(embalagemGateway::findAll)
                .thenAccept(list -> Platform.runLater(() -> {
                    if (geracao == refreshGeneration.get()) {
                        applyFromDomain(list);
                    }
                }))
                .exceptionally(ex -> {
                    log.error("Falha ao carregar embalagens", ex);
                    // On failure the table is emptied and the selection cleared, which also runs
                    // onChange; a pending selection is kept for the next load.
                    Platform.runLater(() -> {
                        if (geracao != refreshGeneration.get()) {
                            return;
                        }
                        rows.clear();
                        rowsBacking.clear();
                        embalagensById.clear();
                        updateFilterVisibility();
                        updateTableHeightAndScroll();
                        clearSelection();
                        table.refresh();
                    });
                    return null;
                });
    }

    public void setOnNovo(Runnable action) {
        this.onNovoAction = action;
    }

    public void setOnChange(Runnable r) {
        this.onChange.set(r);
    }

    public void setKeepSelectionOnRefresh(boolean keep) {
        this.keepSelectionOnRefresh = keep;
    }

    public TableView<EmbalagemRow> getTable() {
        return table;
    }

    public void setEmbalagemQuantidade(UUID embalagemId, Integer quantidade) {
        // A null quantity becomes 0, which clears the selection just like a null id.
        int qtd = quantidade == null ? 0 : quantidade;
        if (embalagemId == null || qtd <= 0) {
            clearSelection();
            return;
        }
        // Rows not loaded yet: keep the selection until applyFromDomain runs
        if (rows.isEmpty()) {
            pendingEmbalagemId = embalagemId;
            pendingQuantidade = qtd;
            return;
        }
        // applySelection clears instead if the id is not among the loaded rows.
        applySelection(embalagemId, qtd);
    }

    public Optional<UUID> getSelectedEmbalagemId() {
        return selectedEmbalagemId == null ? Optional.empty() : Optional.of(selectedEmbalagemId);
    }

    public int getQuantidade() {
        return selectedEmbalagemId == null ? 0 : quantidade;
    }

    /**
     * The map has at most one entry, and it is empty whenever nothing is selected.
     */
    public Map<UUID, Integer> getQuantidadePorEmbalagem() {
        if (selectedEmbalagemId == null || quantidade <= 0) {
            return Map.of();
        }
        return Map.of(selectedEmbalagemId, quantidade);
    }

    public void reset() {
        // Clearing the text fires the filter listener, which resets the predicate to show all
        // rows.
        filtro.clear();
        pendingEmbalagemId = null;
        pendingQuantidade = null;
        clearSelection();
    }

    public Optional<Embalagem> getSelectedEmbalagem() {
        if (selectedEmbalagemId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(embalagensById.get(selectedEmbalagemId));
    }

    private void applyFromDomain(List<Embalagem> embalagens) {
        // With keeping turned off these are null and 0, so no previous selection is restored
        // below.
        UUID beforeId = keepSelectionOnRefresh ? selectedEmbalagemId : null;
        int beforeQtd = keepSelectionOnRefresh ? quantidade : 0;

        rows.clear();
        rowsBacking.clear();
        embalagensById.clear();

        if (embalagens != null) {
            for (Embalagem embalagem : embalagens) {
                // Entries without an id are skipped; a repeated id replaces the map entry but
                // still adds another row.
                if (embalagem == null || embalagem.id() == null) {
                    continue;
                }
                embalagensById.put(embalagem.id(), embalagem);

                EmbalagemRow row = new EmbalagemRow();
                row.setId(embalagem.id());
                row.descricaoProperty().set(embalagem.descricao());
                row.valorProperty().set(embalagem.valor());
                row.larguraMilimetrosProperty().set(embalagem.larguraMilimetros());
                row.alturaMilimetrosProperty().set(embalagem.alturaMilimetros());
                row.comprimentoMilimetrosProperty().set(embalagem.comprimentoMilimetros());
                row.materialProperty().set(embalagem.material());
                row.situacaoProperty().set(embalagem.situacao());

                rows.add(row);
                rowsBacking.add(row);
            }
        }

        updateFilterVisibility();
        updateTableHeightAndScroll();

        // Applies the table's current sort order to the new rows.
        table.sort();

        // An empty list clears the selection but leaves any pending pair for a later load.
        if (rowsBacking.isEmpty()) {
            clearSelection();
            return;
        }

        // A pending selection takes priority over the one held before the reload.
        if (pendingEmbalagemId != null && pendingQuantidade != null) {
            applySelection(pendingEmbalagemId, pendingQuantidade);
            pendingEmbalagemId = null;
            pendingQuantidade = null;
            return;
        }

        if (beforeId != null && beforeQtd > 0) {
            // applySelection checks that the id still exists and clears the selection if it was
            // removed.
            applySelection(beforeId, beforeQtd);
        } else {
            // Redraws the cells so the radio and spinner states match the current fields.
            table.refresh();
        }
    }

    private void updateFilterVisibility() {
        // For example, 4 rows hide the box and 5 show it; the text is cleared when the box is
        // hidden so no invisible filter stays active.
        boolean showFilter = rowsBacking.size() > MAX_ITEMS_WITHOUT_FILTER;
        if (!showFilter && !filtro.getText().isBlank()) {
            filtro.clear();
        }
        filterBox.setVisible(showFilter);
        // Unmanaged, the box takes no space in the HBox.
        filterBox.setManaged(showFilter);
    }

    private void updateTableHeightAndScroll() {
        int totalItems = rowsBacking.size();
        boolean showVerticalScroll = totalItems > MAX_ITEMS_WITHOUT_FILTER;

        if (showVerticalScroll) {
            table.getStyleClass().remove(NO_VERTICAL_SCROLL_STYLE_CLASS);
        } else if (!table.getStyleClass().contains(NO_VERTICAL_SCROLL_STYLE_CLASS)) {
            table.getStyleClass().add(NO_VERTICAL_SCROLL_STYLE_CLASS);
        }

        // Remember the original sizes so they can be restored when the table becomes empty
        if (totalItems > 0 && !dynamicTableHeightApplied) {
            expandedMinHeight = getMinHeight();
            expandedPrefHeight = getPrefHeight();
            expandedMaxHeight = getMaxHeight();
            expandedTableMinHeight = table.getMinHeight();
            expandedTablePrefHeight = table.getPrefHeight();
            expandedTableMaxHeight = table.getMaxHeight();
        }

        if (totalItems > 0) {
            int visibleRows = Math.min(totalItems, MAX_ITEMS_WITHOUT_FILTER);
            // With the fixed cell size of 38: 3 rows give 38*3+38+4 = 156, and 10 rows are capped
            // at 4, giving 38*4+38+4 = 194.
            double tableHeight = table.getFixedCellSize() * visibleRows
                    + TABLE_HEADER_HEIGHT
                    + TABLE_VERTICAL_INSETS;
            table.setMinHeight(tableHeight);
            table.setPrefHeight(tableHeight);
            table.setMaxHeight(tableHeight);
            setMinHeight(USE_COMPUTED_SIZE);
            setPrefHeight(USE_COMPUTED_SIZE);
            // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the pane's max height follows its
            // computed preferred height.
            setMaxHeight(Double.NEGATIVE_INFINITY);
        } else if (dynamicTableHeightApplied) {
            table.setMinHeight(expandedTableMinHeight);
            table.setPrefHeight(expandedTablePrefHeight);
            table.setMaxHeight(expandedTableMaxHeight);
            setMinHeight(expandedMinHeight);
            setPrefHeight(expandedPrefHeight);
            setMaxHeight(expandedMaxHeight);
        }

        dynamicTableHeightApplied = totalItems > 0;
    }

    private void configureFilterBar() {
        filtro.textProperty().addListener((obs, oldV, newV) -> {
            // The query is normalized once per change, and each row matches if its normalized
            // description or material contains it.
            String q = norm(newV);
            filtered.setPredicate(row -> {
                if (q.isBlank()) return true;
                String desc = safe(row.descricaoProperty().get());
                String material = safe(row.materialProperty().get());
                return norm(desc).contains(q) || norm(material).contains(q);
            });
        });
    }

    private void configureTable() {
        // Guards against adding the columns twice.
        if (columnsConfigured) {
            return;
        }
        columnsConfigured = true;

        table.getStyleClass().add("app-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(I18n.get("embalagensSelectorPane.noData")));
        table.setPrefHeight(260);
        // updateTableHeightAndScroll multiplies this fixed cell size by the visible row count.
        table.setFixedCellSize(38);
        table.setFocusTraversable(false);

        TableColumn<EmbalagemRow, UUID> colSelecionar = new TableColumn<>("");
        colSelecionar.setMinWidth(54);
        colSelecionar.setMaxWidth(54);
        colSelecionar.setResizable(false);
        colSelecionar.setSortable(false);
        // Both control columns use the row id as their value; the cells take the selection state
        // from the pane's fields.
        colSelecionar.setCellValueFactory(c -> c.getValue().idProperty());
        colSelecionar.setCellFactory(tc -> new RadioSelectionCell());

        TableColumn<EmbalagemRow, UUID> colQtd = new TableColumn<>(I18n.get("embalagensSelectorPane.quantidadeColumn"));
        colQtd.setMinWidth(92);
        colQtd.setMaxWidth(92);
        colQtd.setResizable(false);
        colQtd.setSortable(false);
        colQtd.setCellValueFactory(c -> c.getValue().idProperty());
        colQtd.setCellFactory(tc -> new QtySpinnerCell());

        TableColumn<EmbalagemRow, String> colDesc = new TableColumn<>(I18n.get("embalagensSelectorPane.descricaoColumn"));
        colDesc.setMinWidth(240);
        colDesc.setCellValueFactory(c -> c.getValue().descricaoProperty());

        TableColumn<EmbalagemRow, String> colMaterial = new TableColumn<>(I18n.get("embalagensSelectorPane.materialColumn"));
        colMaterial.setMinWidth(120);
        colMaterial.setMaxWidth(180);
        colMaterial.setCellValueFactory(c -> c.getValue().materialProperty());

        TableColumn<EmbalagemRow, BigDecimal> colValor = new TableColumn<>(I18n.get("embalagensSelectorPane.valorColumn"));
        colValor.setMinWidth(120);
        colValor.setMaxWidth(150);
        colValor.setCellValueFactory(c -> c.getValue().valorProperty());
        colValor.setCellFactory(tc -> new MoneyCell());
        colValor.setStyle("-fx-alignment: CENTER-RIGHT;");

        table.getColumns().setAll(List.of(
                colSelecionar,
                colQtd,
                colDesc,
                colMaterial,
                colValor
        ));
    }

    private void applySelection(UUID id, int qtd) {
        if (id == null || qtd <= 0) {
            clearSelection();
            return;
        }
        // Checks the unfiltered rows, so a row hidden by the current filter can still be selected.
        boolean exists = rowsBacking.stream().anyMatch(row -> Objects.equals(row.idProperty().getValue(), id));
        if (!exists) {
            clearSelection();
            return;
        }
        selectedEmbalagemId = id;
        quantidade = qtd;
        // A full refresh is needed so the previously selected row's radio and spinner are redrawn
        // unset.
        table.refresh();
        notifyChange();
    }

    private void clearSelection() {
        selectedEmbalagemId = null;
        quantidade = 0;
        table.refresh();
        notifyChange();
    }

    private void notifyChange() {
        if (onChange.get() != null) {
            onChange.get().run();
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    private static NumberFormat currencyFormat() {
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        // Overrides the locale's own currency, so amounts always show as BRL.
        format.setCurrency(Currency.getInstance("BRL"));
        return format;
    }

    // Lower-cases and strips accents so the filter ignores diacritics
    private static String norm(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus marks, which are then removed; for
        // example "Caixa Média " becomes "caixa media".
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    private class RadioSelectionCell extends TableCell<EmbalagemRow, UUID> {
        private final RadioButton radio = new RadioButton();
        /**
         * Set while updateItem changes the radio programmatically; the action handler returns
         * early while it is true.
         */
        private boolean updating = false;

        RadioSelectionCell() {
            radio.setOnAction(e -> {
                if (updating) {
                    return;
                }
                UUID id = getItem();
                if (id == null) {
                    return;
                }
                // Clicking the selected row's radio deselects it.
                if (Objects.equals(selectedEmbalagemId, id)) {
                    clearSelection();
                } else {
                    // Selecting another row keeps the current quantity, or uses 1 if there is
                    // none; for example, quantity 3 on A stays 3 when B is clicked.
                    applySelection(id, Math.max(quantidade, 1));
                }
            });
        }

        @Override
        protected void updateItem(UUID id, boolean empty) {
            super.updateItem(id, empty);
            if (empty || id == null) {
                setGraphic(null);
                return;
            }
            updating = true;
            radio.setSelected(Objects.equals(selectedEmbalagemId, id));
            updating = false;
            setText(null);
            setAlignment(Pos.CENTER);
            setGraphic(radio);
        }
    }

    private class QtySpinnerCell extends TableCell<EmbalagemRow, UUID> {
        /**
         * Allows 0 to 999 and starts at 0, which means not selected.
         */
        private final Spinner<Integer> spinner = new Spinner<>(0, 999, 0);
        private boolean updating = false;

        QtySpinnerCell() {
            spinner.setEditable(true);
            spinner.setPrefWidth(80);
            spinner.setPrefHeight(30);
            spinner.getStyleClass().add("form-field");
            // setValue in updateItem fires this listener too, so the updating flag keeps redraws
            // from calling applySelection again.
            spinner.valueProperty().addListener((obs, oldV, newV) -> {
                if (updating) {
                    return;
                }
                UUID id = getItem();
                if (id == null) {
                    return;
                }
                int qtd = newV == null ? 0 : newV;
                // Zero on the selected row clears the selection; zero on any other row changes
                // nothing.
                if (qtd <= 0) {
                    if (Objects.equals(selectedEmbalagemId, id)) {
                        clearSelection();
                    }
                    return;
                }
                // A positive value on any row moves the selection to that row with this quantity.
                applySelection(id, qtd);
            });
        }

        @Override
        protected void updateItem(UUID id, boolean empty) {
            super.updateItem(id, empty);
            if (empty || id == null) {
                setGraphic(null);
                return;
            }
            // Rows other than the selected one always show 0.
            int value = Objects.equals(selectedEmbalagemId, id) ? quantidade : 0;
            updating = true;
            spinner.getValueFactory().setValue(value);
            updating = false;
            setText(null);
            setAlignment(Pos.CENTER);
            setGraphic(spinner);
        }
    }

    private static class MoneyCell extends TableCell<EmbalagemRow, BigDecimal> {
        @Override
        protected void updateItem(BigDecimal item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
            } else {
                setText(CURRENCY.format(item));
            }
            // Alignment is set even for empty cells so the column stays right-aligned.
            setAlignment(Pos.CENTER_RIGHT);
        }
    }
}
