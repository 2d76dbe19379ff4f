/*
 * Combo box for choosing a filament type, listing every FilamentoTipo constant sorted by category
 * and then by display name. Drop-down cells show a two-line summary, while the button cell shows
 * only the name. The cells and the combo itself all carry the same multi-line tooltip from
 * buildTooltip. A value listener keeps the combo's tooltip in step with the selection, and
 * getCombo exposes the inner control for callers that need more than get, set and clear.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.configuracao.FilamentoTipo;

import java.util.Comparator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class FilamentoTipoPicker extends VBox {

    private final ComboBox<FilamentoTipo> combo = new ComboBox<>();

    public FilamentoTipoPicker() {
        setSpacing(6);
        combo.getItems().setAll(FilamentoTipo.values());
        // Sorted once, in place, after setAll; category decides first and display name breaks
        // ties.
        combo.getItems().sort(Comparator
                .comparing(FilamentoTipo::categoria)
                .thenComparing(FilamentoTipo::displayName));
        combo.setMaxWidth(Double.MAX_VALUE);
        combo.setPromptText(I18n.get("filamentoTipoPicker.prompt"));
        combo.setCellFactory(lista -> new TipoCell());
        combo.setButtonCell(new TipoButtonCell());
        // A fresh Tooltip is built on each value change, and a null value removes the tooltip.
        combo.valueProperty().addListener((obs, antigo, novo) ->
                combo.setTooltip(novo == null ? null : buildTooltip(novo)));
        getChildren().add(combo);
        VBox.setVgrow(combo, Priority.NEVER);
    }

    public ComboBox<FilamentoTipo> getCombo() { return combo; }
    public FilamentoTipo getValue() { return combo.getValue(); }
    public void setValue(FilamentoTipo tipo) { combo.setValue(tipo); }
    /**
     * Clearing the selection makes the value null, which fires the listener above and drops the
     * tooltip.
     */
    public void clear() { combo.getSelectionModel().clearSelection(); }

    private Tooltip buildTooltip(FilamentoTipo t) {
        Tooltip tt = new Tooltip();
        tt.setWrapText(true);
        // The newline before the notes part is always appended, so a type without notes ends with
        // a trailing blank line.
        tt.setText(
                t.displayName() + " • " + t.categoria() + "\n"
                + "Bico: " + t.nozzleTempC().label() + " | Mesa: " + t.bedTempC().label() + "\n"
                + "Dificuldade: " + t.dificuldade().label() + "\n"
                + "Resistência: " + t.resistencia() + " | Flex: " + t.flexibilidade() + "\n"
                + "Warping: " + dots(t.warping()) + " | Umidade: " + dots(t.higroscopia())
                + "\n" + (t.notas().isEmpty() ? "" : "Notas: " + String.join(", ", t.notas())));
        return tt;
    }

    // Escala de 0 a 5 em pontos cheios e vazios
    private static String dots(int nivel) {
        // Levels outside 0–5 are clamped: dots(3) gives ●●●○○, dots(7) gives five filled and
        // dots(-1) gives five empty.
        int preenchidos = Math.max(0, Math.min(5, nivel));
        return "●".repeat(preenchidos) + "○".repeat(5 - preenchidos);
    }

    /**
     * Builds its labels and boxes once per cell and only updates their text, because the list
     * reuses cells as items scroll by.
     */
    private class TipoCell extends ListCell<FilamentoTipo> {
        private final Label title = new Label();
        private final Label meta = new Label();
        private final HBox line1 = new HBox(8);
        private final VBox root = new VBox(2);

        TipoCell() {
            getStyleClass().add("filamento-tipo-cell");
            title.getStyleClass().add("filamento-tipo-title");
            meta.getStyleClass().add("filamento-tipo-meta");
            line1.setAlignment(Pos.CENTER_LEFT);
            line1.getChildren().add(title);
            root.getChildren().addAll(line1, meta);
            root.setPadding(new Insets(4, 6, 4, 6));
        }

        @Override
        protected void updateItem(FilamentoTipo item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or reused cells must drop graphic, text and tooltip, or they would keep
            // showing the previous type.
            if (empty || item == null) {
                setGraphic(null); setText(null); setTooltip(null);
                return;
            }
            title.setText(item.displayName());
            meta.setText(item.categoria()
                    + " • Bico " + item.nozzleTempC().label()
                    + " • Mesa " + item.bedTempC().label()
                    + " • " + item.dificuldade().label());
            setGraphic(root);
            setText(null);
            setTooltip(buildTooltip(item));
        }
    }

    /**
     * Shows only the name as plain text, with the same tooltip as the list entries.
     */
    private class TipoButtonCell extends ListCell<FilamentoTipo> {
        @Override
        protected void updateItem(FilamentoTipo item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null); setText(null); setTooltip(null);
                return;
            }
            setText(item.displayName());
            setGraphic(null);
            setTooltip(buildTooltip(item));
        }
    }
}
