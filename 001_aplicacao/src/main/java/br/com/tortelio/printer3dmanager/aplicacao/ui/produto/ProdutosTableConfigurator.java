/*
 * Sets up table-wide behavior for the product table: fixed row height, single selection, style
 * classes and a sorted list whose comparator follows the column sort. Each row listens to its
 * ProdutoRow's selected flag and toggles the "produto-marcado" style class. A double-click on a
 * non-empty row opens the view action. The static updateHighlight is also used by the checkbox
 * column.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

final class ProdutosTableConfigurator {

    private static final String PRODUTO_MARCADO_STYLE_CLASS = "produto-marcado";

    private final TableView<ProdutoRow> table;
    private final SortedList<ProdutoRow> sortedData;
    private final Consumer<ProdutoRow> onVisualizar;

    ProdutosTableConfigurator(TableView<ProdutoRow> table, SortedList<ProdutoRow> sortedData,
            Consumer<ProdutoRow> onVisualizar) {
        this.table = Objects.requireNonNull(table);
        this.sortedData = Objects.requireNonNull(sortedData);
        this.onVisualizar = Objects.requireNonNull(onVisualizar);
    }

    void configure() {
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setFixedCellSize(38);
        table.setEditable(true);
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        table.getStyleClass().setAll("app-table", "app-table-alinhada", "app-table-lista");
        // Binding the comparator makes header clicks and the table's sort order reorder
        // sortedData, which must also be the table's items.
        sortedData.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedData);
        configureRows();
    }

    private void configureRows() {
        table.setRowFactory(tv -> new TableRow<>() {

            private ProdutoRow observedRow;
            private final ChangeListener<Boolean> selectionListener =
                    (observable, oldValue, selected) -> updateHighlight(this, selected);

            {
                setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2 && !isEmpty() && getItem() != null) {
                        onVisualizar.accept(getItem());
                    }
                });
            }

            @Override
            protected void updateItem(ProdutoRow row, boolean empty) {
                // Move the listener from the previously shown row to the new one.
                if (observedRow != null) {
                    observedRow.selectedProperty().removeListener(selectionListener);
                }
                super.updateItem(row, empty);
                observedRow = empty ? null : row;
                if (observedRow != null) {
                    observedRow.selectedProperty().addListener(selectionListener);
                }
                // Applies the new row's current state right away instead of waiting for the next
                // change.
                updateHighlight(this, observedRow != null && observedRow.isSelected());
            }
        });
    }

    static void updateHighlight(TableRow<ProdutoRow> row, boolean highlighted) {
        if (row == null) {
            return;
        }
        if (highlighted) {
            // The contains check prevents duplicate entries, since a single remove would take out
            // only one of them.
            if (!row.getStyleClass().contains(PRODUTO_MARCADO_STYLE_CLASS)) {
                row.getStyleClass().add(PRODUTO_MARCADO_STYLE_CLASS);
            }
        } else {
            row.getStyleClass().remove(PRODUTO_MARCADO_STYLE_CLASS);
        }
    }
}
