/*
 * Builds the fourteen columns of the product table and the cells that render and act on each
 * ProdutoRow. The checkbox column keeps the shared id set produtosSelecionados in step with each
 * row's selected flag and row highlight, and runs onSelectionChanged after every user change. The
 * images, view, edit and delete cells build one button per product shown and reuse it while the
 * same product stays in the cell. The images column creates an ImagensDraft per product on first
 * display and keeps it in draftsByProduto. Value columns format durations, grams, markup and BRL
 * money through the current I18n locale.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;

final class ProdutosTableColumnsConfigurator {

    private final TableView<ProdutoRow> table;
    /**
     * Shared, mutable set of checked product ids; it is the source of truth, and cells copy it
     * onto each row whenever they are redrawn.
     */
    private final Set<UUID> produtosSelecionados;
    /**
     * Must be mutable: the images column adds a draft the first time a product's cell is shown and
     * keeps reusing it afterwards.
     */
    private final Map<UUID, ImagensDraft> draftsByProduto;
    private final BotaoImagensProduto botaoImagensProduto;
    private final TabelaAcaoButtonFactory buttonFactory;
    private final Runnable onSelectionChanged;
    private final Consumer<ProdutoRow> onVisualizar;
    private final Consumer<ProdutoRow> onEditar;
    private final Consumer<ProdutoRow> onExcluir;

    ProdutosTableColumnsConfigurator(TableView<ProdutoRow> table, Set<UUID> produtosSelecionados,
            Map<UUID, ImagensDraft> draftsByProduto, BotaoImagensProduto botaoImagensProduto,
            TabelaAcaoButtonFactory buttonFactory, Runnable onSelectionChanged,
            Consumer<ProdutoRow> onVisualizar, Consumer<ProdutoRow> onEditar, Consumer<ProdutoRow> onExcluir) {
        this.table = Objects.requireNonNull(table);
        this.produtosSelecionados = Objects.requireNonNull(produtosSelecionados);
        this.draftsByProduto = Objects.requireNonNull(draftsByProduto);
        this.botaoImagensProduto = Objects.requireNonNull(botaoImagensProduto);
        this.buttonFactory = Objects.requireNonNull(buttonFactory);
        this.onSelectionChanged = Objects.requireNonNull(onSelectionChanged);
        this.onVisualizar = Objects.requireNonNull(onVisualizar);
        this.onEditar = Objects.requireNonNull(onEditar);
        this.onExcluir = Objects.requireNonNull(onExcluir);
    }

    /**
     * Column order here is the on-screen order; the view, images, edit and delete columns share
     * the narrow fixed layout and stay unsortable.
     */
    void configure() {
        TableColumn<ProdutoRow, ProdutoRow> selecionar = selectionColumn();
        TableColumn<ProdutoRow, ProdutoRow> visualizar = actionColumn(row -> buttonFactory.criarVisualizar(
                I18n.get("produtosTablePane.viewTooltip"),
                () -> onVisualizar.accept(row)));
        TableColumn<ProdutoRow, ProdutoRow> imagens = imagesColumn();
        TableColumn<ProdutoRow, String> modelo = modelColumn();
        TableColumn<ProdutoRow, String> categorias = categoriesColumn();
        TableColumn<ProdutoRow, Duration> tempo = durationColumn();
        TableColumn<ProdutoRow, Number> peso = weightColumn();
        TableColumn<ProdutoRow, Number> markup = markupColumn();
        TableColumn<ProdutoRow, BigDecimal> custoUnitario = moneyColumn(
                I18n.get("produtosTablePane.unitCostColumn"), row -> row.custoUnitarioProperty(), 120, 130, null);
        TableColumn<ProdutoRow, BigDecimal> precoConsumidor = moneyColumn(
                I18n.get("produtosTablePane.consumerPriceColumn"), row -> row.precoConsumidorProperty(), 135, 150,
                "-fx-text-fill: #818CF8; -fx-font-weight: 700;");
        TableColumn<ProdutoRow, BigDecimal> lucroBruto = moneyColumn(
                I18n.get("produtosTablePane.grossProfitColumn"), row -> row.lucroBrutoProperty(), 115, 125,
                "-fx-text-fill: #22c55e; -fx-font-weight: 700;");
        TableColumn<ProdutoRow, BigDecimal> precoLojista = moneyColumn(
                I18n.get("produtosTablePane.retailerPriceColumn"), row -> row.precoLojistaProperty(), 120, 135, null);
        TableColumn<ProdutoRow, ProdutoRow> editar = actionColumn(row -> buttonFactory.criarEditar(
                I18n.get("produtosTablePane.editTooltip"),
                () -> onEditar.accept(row)));
        TableColumn<ProdutoRow, ProdutoRow> excluir = actionColumn(row -> buttonFactory.criarExcluir(
                I18n.get("produtosTablePane.deleteTooltip"),
                () -> onExcluir.accept(row)));

        // setAll replaces any existing columns, so a second call rebuilds the table instead of
        // appending duplicates.
        table.getColumns().setAll(selecionar, visualizar, imagens, modelo, categorias, tempo, peso, markup,
                custoUnitario, precoConsumidor, lucroBruto, precoLojista, editar, excluir);
        // Only the value columns are turned back on for sorting; fixedActionColumn switches
        // sorting off for the checkbox and button columns.
        List.of(modelo, categorias, tempo, peso, markup, custoUnitario, precoConsumidor, lucroBruto, precoLojista)
                .forEach(column -> column.setSortable(true));
        // The initial sort is ascending by model; putting it in the sort order changes the table
        // comparator, which drives the sorted list the table shows.
        modelo.setSortType(TableColumn.SortType.ASCENDING);
        table.getSortOrder().setAll(modelo);
    }

    /**
     * The checkbox reflects produtosSelecionados rather than any state held in the cell, so a
     * recycled cell always shows the right mark for its product.
     */
    private TableColumn<ProdutoRow, ProdutoRow> selectionColumn() {
        TableColumn<ProdutoRow, ProdutoRow> column = fixedActionColumn();
        column.setEditable(true);
        column.setCellFactory(ignored -> new TableCell<>() {

            private final CheckBox checkBox = new CheckBox();
            private ProdutoRow currentRow;

            {
                setAlignment(Pos.CENTER);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setPadding(Insets.EMPTY);
                // onAction fires on user clicks, not on the programmatic setSelected in
                // updateItem, so redrawing never changes the set or runs the callback.
                checkBox.setOnAction(event -> updateSelection());
            }

            private void updateSelection() {
                // Guards clicks on cells that are empty or whose row has no product.
                UUID produtoId = produtoId(currentRow);
                if (produtoId == null) {
                    return;
                }

                boolean marcado = checkBox.isSelected();
                // Setting the row flag also fires the row listener added in
                // ProdutosTableConfigurator, which applies the same highlight.
                currentRow.setSelected(marcado);
                updateHighlight(marcado);

                if (marcado) {
                    produtosSelecionados.add(produtoId);
                } else {
                    produtosSelecionados.remove(produtoId);
                }

                // Runs only after the set holds the new state, so the callback sees the updated
                // selection.
                onSelectionChanged.run();
            }

            @Override
            protected void updateItem(ProdutoRow row, boolean empty) {
                super.updateItem(row, empty);
                // Clearing currentRow on empty cells makes updateSelection a no-op for them.
                currentRow = empty ? null : row;
                UUID produtoId = produtoId(currentRow);

                if (produtoId == null) {
                    updateHighlight(false);
                    setGraphic(null);
                    return;
                }

                // The set wins over the row's own flag; the row flag is overwritten to match it.
                boolean marcado = produtosSelecionados.contains(produtoId);
                currentRow.setSelected(marcado);
                updateHighlight(marcado);
                checkBox.setSelected(marcado);
                setGraphic(checkBox);
            }

            private void updateHighlight(boolean highlighted) {
                // getTableRow can be null before the cell is attached to a row; the shared helper
                // ignores that case.
                ProdutosTableConfigurator.updateHighlight(getTableRow(), highlighted);
            }
        });
        return column;
    }

    private TableColumn<ProdutoRow, ProdutoRow> imagesColumn() {
        TableColumn<ProdutoRow, ProdutoRow> column = fixedActionColumn();
        column.setCellFactory(ignored -> new TableCell<>() {

            private final StackPane wrapper = actionWrapper(this);
            private UUID lastProdutoId;

            @Override
            protected void updateItem(ProdutoRow row, boolean empty) {
                super.updateItem(row, empty);
                UUID produtoId = empty ? null : produtoId(row);
                if (produtoId == null) {
                    wrapper.getChildren().clear();
                    lastProdutoId = null;
                } else if (!produtoId.equals(lastProdutoId)) {
                    // The button is only rebuilt when the cell starts showing another product.
                    lastProdutoId = produtoId;
                    // ImagensDraft::new receives the product id; the draft is created once and
                    // then looked up, so it survives scrolling and cell reuse.
                    ImagensDraft draft = draftsByProduto.computeIfAbsent(produtoId, ImagensDraft::new);
                    Button button = botaoImagensProduto.icone(draft);
                    prepareActionButton(button);
                    wrapper.getChildren().setAll(button);
                }
            }
        });
        return column;
    }

    /**
     * buttonProvider is called only when the cell begins showing a different product id, so the
     * button and the row it captured are reused while the id stays the same.
     */
    private TableColumn<ProdutoRow, ProdutoRow> actionColumn(Function<ProdutoRow, Button> buttonProvider) {
        TableColumn<ProdutoRow, ProdutoRow> column = fixedActionColumn();
        column.setCellFactory(ignored -> new TableCell<>() {

            private final StackPane wrapper = actionWrapper(this);
            private UUID lastProdutoId;

            @Override
            protected void updateItem(ProdutoRow row, boolean empty) {
                super.updateItem(row, empty);
                UUID produtoId = empty ? null : produtoId(row);
                if (produtoId == null) {
                    wrapper.getChildren().clear();
                    lastProdutoId = null;
                } else if (!produtoId.equals(lastProdutoId)) {
                    lastProdutoId = produtoId;
                    Button button = buttonProvider.apply(row);
                    prepareActionButton(button);
                    wrapper.getChildren().setAll(button);
                }
            }
        });
        return column;
    }

    /**
     * Narrow column of 44 to 60 pixels that cannot be resized, sorted or moved.
     */
    private TableColumn<ProdutoRow, ProdutoRow> fixedActionColumn() {
        TableColumn<ProdutoRow, ProdutoRow> column = new TableColumn<>("");
        column.setPrefWidth(44);
        column.setMinWidth(44);
        column.setMaxWidth(60);
        column.getStyleClass().add("coluna-central");
        column.setResizable(false);
        column.setSortable(false);
        column.setReorderable(false);
        // The cell value is the row itself, so the cell factories get the whole ProdutoRow.
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
        return column;
    }

    private TableColumn<ProdutoRow, String> modelColumn() {
        TableColumn<ProdutoRow, String> column = new TableColumn<>(
                I18n.get("produtosTablePane.modelColumn"));
        column.setCellValueFactory(cell -> cell.getValue().modeloProperty());
        column.setMinWidth(300);
        column.setPrefWidth(300);
        // Ordering ignores case and puts rows with no model last, e.g. "abc", "Bcd", then null.
        column.setComparator(Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        return column;
    }

    private TableColumn<ProdutoRow, String> categoriesColumn() {
        TableColumn<ProdutoRow, String> column = new TableColumn<>(
                I18n.get("produtosTablePane.categoryColumn"));
        column.setCellValueFactory(cell -> cell.getValue().categoriasProperty());
        column.setMinWidth(250);
        column.setPrefWidth(250);
        column.setComparator(Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        return column;
    }

    private TableColumn<ProdutoRow, Duration> durationColumn() {
        TableColumn<ProdutoRow, Duration> column = new TableColumn<>(
                I18n.get("produtosTablePane.timeColumn"));
        column.setCellValueFactory(cell -> cell.getValue().tempoImpressaoProperty());
        column.setMinWidth(70);
        column.setPrefWidth(80);
        column.getStyleClass().add("coluna-numerica");
        column.setCellFactory(ignored -> new TableCell<>() {

            @Override
            protected void updateItem(Duration tempo, boolean empty) {
                super.updateItem(tempo, empty);
                // Both empty cells and rows with no time render as blank text.
                setText(empty || tempo == null ? "" : formatDuration(tempo));
            }
        });
        return column;
    }

    private TableColumn<ProdutoRow, Number> weightColumn() {
        TableColumn<ProdutoRow, Number> column = new TableColumn<>(
                I18n.get("produtosTablePane.weightColumn"));
        column.setCellValueFactory(cell -> cell.getValue().pesoGramasProperty());
        column.setMinWidth(90);
        column.setPrefWidth(100);
        column.getStyleClass().add("coluna-numerica");
        column.setCellFactory(ignored -> new TableCell<>() {

            @Override
            protected void updateItem(Number peso, boolean empty) {
                super.updateItem(peso, empty);
                // intValue truncates, so 12.7 g is shown as "12".
                setText(empty || peso == null ? "" : String.valueOf(peso.intValue()));
            }
        });
        return column;
    }

    private TableColumn<ProdutoRow, Number> markupColumn() {
        TableColumn<ProdutoRow, Number> column = new TableColumn<>(
                I18n.get("produtosTablePane.markupColumn"));
        column.setCellValueFactory(cell -> cell.getValue().markupProperty());
        column.setMinWidth(70);
        column.setPrefWidth(80);
        column.getStyleClass().add("coluna-central");
        column.setCellFactory(ignored -> new TableCell<>() {

            // One badge per cell, reused with new text on each update.
            private final Label badge = markupBadge();

            @Override
            protected void updateItem(Number markup, boolean empty) {
                super.updateItem(markup, empty);
                if (empty || markup == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    badge.setText(formatMarkup(markup));
                    setGraphic(badge);
                    setText(null);
                }
            }
        });
        return column;
    }

    /**
     * populatedStyle is applied only to cells that hold a value; null means no extra style.
     */
    private TableColumn<ProdutoRow, BigDecimal> moneyColumn(String title, Function<ProdutoRow, ObservableValue<BigDecimal>> valueProvider,
            double minWidth, double prefWidth, String populatedStyle) {
        TableColumn<ProdutoRow, BigDecimal> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> valueProvider.apply(cell.getValue()));
        column.setMinWidth(minWidth);
        column.setPrefWidth(prefWidth);
        column.getStyleClass().add("coluna-numerica");
        column.setCellFactory(ignored -> new TableCell<>() {

            @Override
            protected void updateItem(BigDecimal valor, boolean empty) {
                super.updateItem(valor, empty);
                if (empty || valor == null) {
                    setText(null);
                    // The style is reset on empty cells so a recycled cell does not keep the color
                    // of its previous value.
                    setStyle("");
                } else {
                    setText(formatMoney(valor));
                    setStyle(populatedStyle == null ? "" : populatedStyle);
                }
            }
        });
        return column;
    }

    /**
     * Sets the wrapper as the cell's graphic once; the cells then only swap the wrapper's child
     * button.
     */
    private static StackPane actionWrapper(TableCell<?, ?> cell) {
        cell.setPadding(Insets.EMPTY);
        cell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        cell.setAlignment(Pos.CENTER);
        StackPane wrapper = new StackPane();
        wrapper.setPadding(Insets.EMPTY);
        wrapper.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // Binding the preferred size to the cell makes the wrapper, and the button inside it,
        // follow the cell's size.
        wrapper.prefWidthProperty().bind(cell.widthProperty());
        wrapper.prefHeightProperty().bind(cell.heightProperty());
        cell.setGraphic(wrapper);
        return wrapper;
    }

    /**
     * An unbounded maximum and a zero minimum let the button stretch or shrink to fill the
     * wrapper.
     */
    private static void prepareActionButton(Button button) {
        button.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        button.setMinSize(0, 0);
    }

    private static Label markupBadge() {
        Label badge = new Label();
        badge.setStyle("""
                -fx-background-color: rgba(245, 158, 11, 0.14);
                -fx-background-radius: 8;
                -fx-text-fill: #f59e0b;
                -fx-font-size: 11px;
                -fx-font-weight: 800;
                -fx-padding: 4 10 4 10;
                -fx-alignment: CENTER;
                """);
        return badge;
    }

    private static UUID produtoId(ProdutoRow row) {
        // Returns null when either the row or its product is null; callers treat that as an empty
        // cell.
        return row == null || row.getProduto() == null ? null : row.getProduto().id();
    }

    /**
     * Whole minutes as hours and minutes, with seconds dropped; e.g. 125 minutes gives "02:05",
     * and 6000 minutes gives "100:00".
     */
    private static String formatDuration(Duration duration) {
        long totalMinutes = duration.toMinutes();
        return String.format("%02d:%02d", totalMinutes / 60, totalMinutes % 60);
    }

    /**
     * A new format is built on every call, so the current locale decides the layout while the
     * currency is always BRL.
     */
    private static String formatMoney(BigDecimal value) {
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        format.setCurrency(Currency.getInstance("BRL"));
        return format.format(value);
    }

    /**
     * Up to one decimal place: 2.0 gives "2" and 1.57 gives "1.6" in an English locale, or "1,6"
     * in Portuguese.
     */
    private static String formatMarkup(Number value) {
        NumberFormat format = NumberFormat.getNumberInstance(I18n.getLocale());
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);
        return format.format(value.doubleValue());
    }
}
