/*
 * Shows the registered calculation parameters in an editable table where the user ticks parameters
 * and types a value for each. Rows load off the UI thread from the gateway's findAll and are then
 * rebuilt on the JavaFX thread. A text filter and the column headers act on filtered and sorted
 * views of one master list. The host sets the mode through initForNewProduto or applyFromProduto,
 * which decides whether default parameters are pre-ticked. It reads the result back through
 * getMarcados or validate and is told of every tick or value change through the onChange callback.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.parametros;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.ParametroChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Painel de seleção de parâmetros, com consulta assíncrona (findAll) e
 * filtragem local.
 */
@Slf4j
@Component
@Scope("prototype")
public class ParametrosTableSelectorPane extends VBox {

    private final ParametroCalculoGateway gateway;

    /**
     * Text field taken from the SearchFilterBox; its text listener, added in configureFilterBar,
     * replaces the filter predicate on every change.
     */
    private final TextField filtro;

    private final TableView<ParametroRow> table = new TableView<>();
    /**
     * data is the master list that getMarcados, validate and reset walk; filtered narrows it by
     * the search text and sorted orders that by the table's comparator, and only sorted is handed
     * to the table.
     */
    private final ObservableList<ParametroRow> data = FXCollections.observableArrayList();
    /** Incremented by each refreshAsync; only the result of the latest load is applied. */
    private final AtomicLong refreshGeneration = new AtomicLong();
    private final javafx.collections.transformation.FilteredList<ParametroRow> filtered = new javafx.collections.transformation.FilteredList<>(
            data, r -> true);
    private final javafx.collections.transformation.SortedList<ParametroRow> sorted = new javafx.collections.transformation.SortedList<>(
            filtered);

    /**
     * Kept as a field so the double-click handler can open the editor in this column by reference.
     */
    private TableColumn<ParametroRow, String> valorColumn;

    /**
     * Both callbacks start as no-ops and the setters swap null for a no-op, so they can be run
     * without a null check.
     */
    private Runnable onChange = () -> {
    };

    private Runnable onNovo = () -> {
    };

    public ParametrosTableSelectorPane(ParametroCalculoGateway gateway) {
        this.gateway = java.util.Objects.requireNonNull(gateway);

        setSpacing(10);
        setPadding(new Insets(0));

        SearchFilterBox filterBox = new SearchFilterBox(I18n.get("parametrosTableSelectorPane.searchPlaceholder"));
        filterBox.getStyleClass().add("app-search-box");
        this.filtro = filterBox.getTextField();

        Button btnNovo = ButtonFactory.criar(new ButtonSpec(
                ButtonSpec.Variante.SOMENTE_ICONE,
                this::onNovo,
                I18n.get("parametrosTableSelectorPane.newParameterTooltip")));
        btnNovo.getStyleClass().add("app-button-new");

        HBox filterBar = new HBox(8, filterBox, btnNovo);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(filterBox, Priority.ALWAYS);
        configureFilterBar();
        configureTable();

        // Binding the sorted view to the table's comparator lets header clicks reorder the view
        // without changing the order of data.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);
        table.getStyleClass().add("app-table");

        getChildren().addAll(filterBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        // Rows arrive later on the FX thread, so until then the placeholder label is shown.
        refreshAsync();
    }

    private void onNovo() {
        // hook para o host
        onNovo.run();
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange != null ? onChange : () -> {
        };
    }

    public void setOnNovo(Runnable onNovo) {
        this.onNovo = onNovo != null ? onNovo : () -> {
        };
    }

    // Para acesso externo
    public Map<UUID, BigDecimal> getMarcados() {
        // Walks every row, not just the filtered ones, in load order (defaults first, then by
        // description), and the LinkedHashMap keeps that order. Rows that are unticked or have no
        // param id are skipped.
        Map<UUID, BigDecimal> result = new LinkedHashMap<>();
        for (ParametroRow row : data) {
            if (!row.isSelected()) {
                continue;
            }

            ParametroCalculo param = row.param();
            if (param == null || param.id() == null) {
                continue;
            }

            BigDecimal valor = row.getValor();
            // A ticked row with no value, or with a value of zero or less (e.g. -1.50), stops the
            // whole read with an IllegalStateException instead of leaving it out.
            if (valor == null) {
                throw new IllegalStateException(I18n.get("parametrosTableSelectorPane.selectedWithoutValue", param.id()));
            }
            if (valor.signum() <= 0) {
                throw new IllegalStateException(I18n.get("parametrosTableSelectorPane.selectedInvalidValue", param.id()));
            }
            result.put(param.id(), valor);
        }
        return result;
    }

    public boolean validate() {
        // Default rows are never checked here; a ticked non-default row whose getParsedOrNull is
        // null makes the result false, while the loop still visits every row.
        boolean ok = true;

        for (ParametroRow r : data) {
            if (r.isDefault()) {
                continue;
            }

            if (r.isSelected() && r.getParsedOrNull() == null) {
                ok = false;
            }
        }

        // The refresh redraws the value cells so their updateItem can add the text-danger style to
        // the rows that failed.
        table.refresh();
        return ok;
    }

    /**
     * NEW pre-ticks default parameters; EDIT ticks only the ids the product already has.
     */
    private enum Mode {
        NEW, EDIT
    }

    /**
     * The requested selection is kept here rather than written straight into rows, so a load that
     * finishes after applySelection or applyFromProduto can apply it again through
     * applyFromDomain.
     */
    private Set<UUID> pendingEnabled = Set.of();
    private Map<UUID, BigDecimal> pendingValues = Map.of();
    private Mode mode = Mode.NEW;

    /**
     * Aplica seleção aos ids informados.
     */
    public void applySelection(Set<UUID> enabledIds, Map<UUID, BigDecimal> optionalValues) {
        // Copies the inputs so later changes to the caller's collections do not alter the stored
        // selection. Null means nothing ticked and no overrides. The mode is left as it was.
        this.pendingEnabled = (enabledIds != null) ? Set.copyOf(enabledIds) : Set.of();
        this.pendingValues = (optionalValues != null) ? Map.copyOf(optionalValues) : Map.of();

        applySelectionToRows();
    }

    /**
     * Modo NEW: marca padrões automaticamente.
     */
    public void initForNewProduto() {
        // Clears any earlier product selection, so after this only parameters flagged as default
        // are ticked.
        this.mode = Mode.NEW;
        this.pendingEnabled = Set.of();
        this.pendingValues = Map.of();
        applySelectionToRows();
    }

    private void configureFilterBar() {
        filtro.textProperty().addListener((obs, oldV, newV) -> {
            // norm drops accents and case, so the query "ELETR" matches a description "Energia
            // Elétrica" once both are normalised to "eletr" and "energia eletrica".
            final String q = norm(newV);
            filtered.setPredicate(row -> {
                // A blank query, including one made only of spaces, shows every row.
                if (q.isBlank())
                    return true;
                if (row == null || row.param() == null)
                    return false;

                String descricao = safe(row.param().descricao());
                String categoria = (row.param().grupo() != null) ? safe(row.param().grupo().toString()) : "";
                String tipo = (row.param().tipo() != null) ? safe(row.param().tipo().toString()) : "";

                return norm(descricao).contains(q)
                        || norm(categoria).contains(q)
                        || norm(tipo).contains(q);
            });
        });
    }

    private void configureTable() {
        // Fixed 36-pixel rows; the table must be editable for the check and value columns to
        // accept edits.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setFixedCellSize(36);
        table.setPrefHeight(260);
        table.setEditable(true);

        table.setPlaceholder(new Label(I18n.get("parametrosTableSelectorPane.noData")));

        table.getColumns().setAll(
                buildColCheck(),
                buildColParametro(),
                buildColTipo(),
                buildColValor());

        table.setRowFactory(tv -> {
            TableRow<ParametroRow> row = new TableRow<>();

            // A double-click on a filled row ticks it, selects it and opens the value editor, so
            // one gesture both enables a parameter and starts typing its value.
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() != 2 || row.isEmpty()) {
                    return;
                }

                ParametroRow item = row.getItem();

                if (!item.isSelected()) {
                    item.selectedProperty().set(true);
                }

                int rowIndex = row.getIndex();
                table.getSelectionModel().select(rowIndex);
                table.edit(rowIndex, getValorColumn());
            });

            return row;
        });
    }

    /**
     * Writes mode and pending state into each row: the tick, the numeric value and the input text.
     * Rows without an id are left alone. Setting these properties fires the row listeners, so
     * onChange runs during this pass.
     */
    private void applySelectionToRows() {
        for (ParametroRow r : data) {
            ParametroCalculo p = r.param();

            if (p == null || p.id() == null) {
                continue;
            }

            boolean sel;
            if (mode == Mode.NEW) {
                // In NEW mode a default parameter is ticked even if absent from pendingEnabled; in
                // EDIT mode a default parameter not in pendingEnabled ends up unticked.
                sel = p.isDefault() || pendingEnabled.contains(p.id());
            } else {
                sel = pendingEnabled.contains(p.id());
            }

            r.selectedProperty().set(sel);

            // A product value overrides the catalog one: with pendingValues {id → 12.5} and
            // catalog 10, the row gets 12.5; without an entry it gets 10.
            BigDecimal v = pendingValues.getOrDefault(p.id(), p.valor());
            r.setValor(v);
            r.inputValueProperty().set((v != null) ? format(p.tipo(), v) : "");
        }

        table.refresh();
    }

    /** Expoe o catálogo atual como id -> param. */
    public Map<UUID, ParametroCalculo> getCatalogoParametros() {
        // Reads the master list, so every loaded row appears regardless of the current search, in
        // load order.
        LinkedHashMap<UUID, ParametroCalculo> out = new LinkedHashMap<>();
        for (ParametroRow r : data) {
            out.put(r.param().id(), r.param());
        }
        return out;
    }

    private TableColumn<ParametroRow, Boolean> buildColCheck() {
        TableColumn<ParametroRow, Boolean> col = new TableColumn<>("");
        col.setMaxWidth(46);
        col.setMinWidth(46);
        col.setPrefWidth(46);
        col.setSortable(false);
        // Returns the row's own property, so the CheckBoxTableCell writes ticks straight into the
        // row and fires its onChange listener.
        col.setCellValueFactory(cd -> cd.getValue().selectedProperty());
        col.setStyle("-fx-alignment: CENTER;");
        col.setCellFactory(CheckBoxTableCell.forTableColumn(col));
        col.setEditable(true);

        return col;
    }

    private TableColumn<ParametroRow, String> buildColParametro() {
        TableColumn<ParametroRow, String> col = new TableColumn<>(I18n.get("parametrosTableSelectorPane.parametroColumn"));
        col.setMinWidth(220);

        col.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().param().descricao()));

        col.setCellFactory(tc -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);

                    return;
                }

                ParametroRow row = (getTableRow() != null) ? getTableRow().getItem() : null;

                setText(item);
                // Cells are reused across rows, so the muted class is removed before being added
                // again for non-default rows.
                getStyleClass().removeAll("text-muted");

                if (row != null && !row.isDefault()) {
                    getStyleClass().add("text-muted");
                }
            }
        });

        return col;
    }

    private TableColumn<ParametroRow, String> buildColTipo() {
        TableColumn<ParametroRow, String> col = new TableColumn<>(I18n.get("parametrosTableSelectorPane.tipoColumn"));
        col.setMinWidth(110);
        col.setPrefWidth(130);
        col.setMaxWidth(150);
        col.setSortable(true);
        col.setStyle("-fx-alignment: CENTER;");

        col.setCellValueFactory(cd -> {
            ParametroTipo tipo = cd.getValue().param().tipo();

            // Maps each parameter type to a translated label; the switch covers every constant
            // that ParametroTipo offers here.
            String label = switch (tipo) {
                case INTEIRO -> I18n.get("parametrosTableSelectorPane.inteiroType");
                case MONETARIO -> I18n.get("parametrosTableSelectorPane.monetarioType");
                case PERCENTUAL -> I18n.get("parametrosTableSelectorPane.percentualType");
                case DECIMAL -> I18n.get("parametrosTableSelectorPane.decimalType");
                case KILOWATTS_HORA -> I18n.get("parametrosTableSelectorPane.kilowattHourType");
            };

            return new SimpleStringProperty(label);
        });

        return col;
    }

    private TableColumn<ParametroRow, String> buildColValor() {
        valorColumn = new TableColumn<>(I18n.get("parametrosTableSelectorPane.valorColumn"));
        valorColumn.setMinWidth(220);
        valorColumn.setEditable(true);
        // The bound text is the raw input; what a cell shows outside editing is rebuilt from the
        // numeric value in updateItem.
        valorColumn.setCellValueFactory(cd -> cd.getValue().inputValueProperty());

        valorColumn.setCellFactory(tc -> new javafx.scene.control.cell.TextFieldTableCell<ParametroRow, String>(
                new javafx.util.StringConverter<String>() {
                    @Override
                    public String toString(String value) {
                        return value == null ? "" : value;
                    }

                    @Override
                    public String fromString(String value) {
                        return value == null ? "" : value.trim();
                    }
                }) {
            @Override
            public void startEdit() {
                // Opening the editor ticks an unticked row first, so typing a value also enables
                // the parameter.
                ParametroRow row = (getTableRow() != null) ? getTableRow().getItem() : null;
                if (row == null) {
                    return;
                }

                if (!row.isSelected()) {
                    row.selectedProperty().set(true);
                }

                super.startEdit();
            }

            @Override
            public void commitEdit(String newValue) {
                ParametroRow row = (getTableRow() != null) ? getTableRow().getItem() : null;
                if (row == null) {
                    cancelEdit();
                    return;
                }

                String value = (newValue == null) ? "" : newValue.trim();
                // The row's parseValue decides validity; a row was built with parseOrNull as its
                // parser.
                BigDecimal parsed = row.parseValue(value);

                // Bad input, e.g. "abc" or "3.5" for an integer, cancels the edit and leaves the
                // stored value as it was; the refresh redraws the old text.
                if (parsed == null) {
                    cancelEdit();
                    table.refresh();
                    return;
                }

                row.setValor(parsed);

                // The input is stored again in canonical form, so "12,5" in a monetary row commits
                // as 12.50 and is shown as the locale's currency text.
                String formatted = format(row.param().tipo(), parsed);
                row.inputValueProperty().set(formatted);

                super.commitEdit(formatted);

                table.refresh();
                onChange.run();
            }

            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Both style classes are cleared first because cells are reused across rows.
                getStyleClass().removeAll("text-muted", "text-danger");

                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    return;
                }

                ParametroRow row = getTableRow().getItem();

                // While editing, the text field owns the display, so no text or style is set.
                if (isEditing()) {
                    return;
                }

                setText(format(row.param().tipo(), row.getValor()));

                if (!row.isSelected()) {
                    getStyleClass().add("text-muted");
                } else if (row.getParsedOrNull() == null) {
                    getStyleClass().add("text-danger");
                }
            }
        });

        return valorColumn;
    }

    /**
     * Turns a stored value into display text for its type using the I18n locale; null gives an
     * empty string.
     */
    private String format(ParametroTipo tipo, BigDecimal valor) {
        if (valor == null) {
            return "";
        }

        return switch (tipo) {
            // Trailing zeros are dropped before truncating to int, so 5.00 shows as "5".
            case INTEIRO -> String.valueOf(valor.stripTrailingZeros().intValue());
            case MONETARIO -> currencyFormat().format(valor);
            // Rounded to two places first, so 12.345 becomes 12.35 and is passed to the percent
            // message.
            case PERCENTUAL -> {
                BigDecimal v = valor.setScale(2, RoundingMode.HALF_UP);

                yield I18n.get("parametrosTableSelectorPane.percentValue", numberFormat(v, 2));
            }
            case DECIMAL -> {
                BigDecimal v = valor.setScale(2, RoundingMode.HALF_UP);
                yield numberFormat(v, 2);
            }
            // Energy keeps three places: 0.12345 rounds to 0.123 before it goes into the kWh
            // message.
            case KILOWATTS_HORA -> I18n.get("parametrosTableSelectorPane.kilowattHourValue",
                            numberFormat(valor.setScale(3, RoundingMode.HALF_UP), 3));
        };
    }

    /**
     * Reads user text back into a number scaled for its type, or returns null when it cannot. Unit
     * and currency marks are stripped before parsing.
     */
    private BigDecimal parseOrNull(ParametroTipo tipo, String raw) {
        if (raw == null) {
            return null;
        }

        String s = raw.trim();
        if (s.isBlank()) {
            return null;
        }

        // "kWh" is removed before "kW" so no stray "h" is left behind.
        s = s.replace("R$", "")
                .replace("BRL", "")
                .replace("%", "")
                .replace("kWh", "")
                .replace("kW", "")
                .replace("KWh", "")
                .replace("KWH", "")
                .replace("\u00A0", "")
                .trim();

        // A comma is taken as the decimal mark and dots as grouping, so "R$ 1.234,56" becomes
        // "1234.56". Without a comma, spaces go and a dot is the decimal mark, so "1 234.5"
        // becomes "1234.5".
        if (s.contains(",")) {
            s = s.replace(".", "").replace(",", ".");
        } else {
            s = s.replace(" ", "");
        }

        try {
            BigDecimal v = new BigDecimal(s);

            return switch (tipo) {
                case INTEIRO -> {
                    // intValueExact throws for fractions or overflow, so "3.0" is accepted as 3
                    // while "3.5" ends in the catch and gives null.
                    int ignored = v.stripTrailingZeros().intValueExact();
                    yield v.setScale(0, RoundingMode.UNNECESSARY);
                }
                case MONETARIO -> v.setScale(2, RoundingMode.HALF_UP);
                case PERCENTUAL -> v.setScale(4, RoundingMode.HALF_UP);
                case DECIMAL -> v.setScale(2, RoundingMode.HALF_UP);
                case KILOWATTS_HORA -> v.setScale(6, RoundingMode.HALF_UP);
            };
        } catch (Exception e) {
            // Covers both malformed numbers from the BigDecimal constructor and the
            // ArithmeticException from the integer check.
            return null;
        }
    }

    /**
     * Uses the I18n locale's layout with BRL as currency and no grouping, so a thousand prints
     * without a thousands separator.
     */
    private static NumberFormat currencyFormat() {
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        format.setCurrency(Currency.getInstance("BRL"));
        format.setGroupingUsed(false);

        return format;
    }

    /**
     * Fixes both the minimum and maximum fraction digits to scale, so 2 always prints exactly two
     * decimals, e.g. 1.5 as "1.50" or "1,50" depending on locale.
     */
    private static String numberFormat(BigDecimal value, int scale) {
        NumberFormat format = NumberFormat.getNumberInstance(I18n.getLocale());
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(scale);
        format.setMaximumFractionDigits(scale);

        return format.format(value);
    }

    /**
     * Any parameter change published through Spring triggers a reload; runLater moves the call
     * onto the FX thread, and refreshAsync then fetches in the background.
     */
    @EventListener
    public void onParametrosChanged(ParametroChangedEvent ev) {
        Platform.runLater(this::refreshAsync);
    }

    /** Recarrega a grade a partir do gateway (findAll). */
    public void refreshAsync() {
        // findAll runs on the common fork-join pool; the result is applied only through
        // Platform.runLater, because data and the table may only be touched on the FX thread.
        final long geracao = refreshGeneration.incrementAndGet();
        CompletableFuture
                .supplyAsync(gateway::findAll)
                .thenAccept(list -> Platform.runLater(() -> {
                    if (geracao == refreshGeneration.get()) {
                        applyFromDomain(list);
                    }
                }))
                .exceptionally(ex -> {
                    log.error("Falha ao carregar parâmetros de cálculo", ex);
                    // On a failed fetch the rows already shown are kept and only redrawn.
                    Platform.runLater(table::refresh);
                    return null;
                });
    }

    public TableView<ParametroRow> getTable() {
        return table;
    }

    /**
     * Clears filter text and pending selection and unticks every row. Values go back to the
     * catalog ones while the input text is blanked. The mode is not changed.
     */
    public void reset() {
        filtro.clear();
        this.pendingEnabled = Set.of();
        this.pendingValues = Map.of();

        for (ParametroRow r : data) {
            r.selectedProperty().set(false);
            r.setValor(r.param().valor());
            r.inputValueProperty().set("");
        }

        table.refresh();
    }

    /**
     * Produto possui apenas os parâmetros da lista.
     *
     * Regras:
     * Modo EDIÇÃO: não marcar padrões automaticamente; marcar somente os que o
     * produto possui.
     * Valores: preencher com os valores que o produto utilizou (override) quando
     * existir.
     */
    public void applyFromProduto(Map<UUID, BigDecimal> valoresUtilizadosPorParametroId) {
        // Switches to EDIT before applying, so applySelectionToRows does not pre-tick defaults the
        // product lacks.
        this.mode = Mode.EDIT;

        Map<UUID, BigDecimal> map = (valoresUtilizadosPorParametroId != null)
                ? new java.util.LinkedHashMap<>(valoresUtilizadosPorParametroId)
                : Map.of();

        // The ticked set is exactly the map's non-null keys, so any id with a stored value counts
        // as enabled.
        Set<UUID> enabled = map.keySet().stream()
                .filter(java.util.Objects::nonNull)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());

        applySelection(enabled, map);
    }

    private void applyFromDomain(List<ParametroCalculo> parametros) {
        // Rows are rebuilt from scratch each load, so ticks and typed values survive a reload only
        // through the pending state put back below.
        data.clear();

        if (parametros == null || parametros.isEmpty()) {
            table.refresh();

            return;
        }

        ArrayList<ParametroCalculo> ordered = new ArrayList<>(parametros);
        // reversed() flips only the isDefault order, putting defaults (true) first, and
        // descriptions are then compared case-insensitively within each group.
        ordered.sort(Comparator
                .comparing(ParametroCalculo::isDefault).reversed()
                .thenComparing(ParametroCalculo::descricao, String.CASE_INSENSITIVE_ORDER));

        for (ParametroCalculo p : ordered) {
            ParametroRow row = new ParametroRow(p, this::parseOrNull);

            // Each new row reports tick and input changes to the host through onChange.
            row.selectedProperty().addListener((obs, o, n) -> onChange.run());
            row.inputValueProperty().addListener((obs, o, n) -> onChange.run());

            data.add(row);
        }

        // aplica estado inicial (padrões/override do produto) de acordo com o modo
        applySelectionToRows();

        // Mantém ordenação atual
        table.sort();
        table.refresh();
    }

    private static String safe(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * NFD splits accented letters into base letter plus combining mark, and the \p{M} pattern
     * removes the marks before lower-casing with the root locale.
     */
    private static String norm(String s) {
        if (s == null) {
            return "";
        }

        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        n = n.replaceAll("\\p{M}+", "");

        return n.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Read by the double-click handler, which runs after buildColValor has assigned the field.
     */
    private TableColumn<ParametroRow, String> getValorColumn() {
        return valorColumn;
    }
}
