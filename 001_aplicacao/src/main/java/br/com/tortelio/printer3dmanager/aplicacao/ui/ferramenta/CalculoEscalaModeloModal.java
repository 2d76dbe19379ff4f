/*
 * Shows a modal that computes a model's scale percentage from an original and a desired height.
 * Both inputs are decimal-only text fields. Pressing the calculate button, which is also the
 * default button for Enter, runs calcular. It parses both texts, passes them to
 * CalculoEscalaModelo and shows the result formatted with two decimals in the current locale. Any
 * failure along that path resets the result text and reveals the error label, which otherwise
 * takes no layout space.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.ferramenta;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.domain.calculo.CalculoEscalaModelo;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public final class CalculoEscalaModeloModal extends ModalDialog {

    /**
     * Fields are built in initializers so they exist before the ModalDialog superclass constructor
     * or the build methods place them.
     */
    private final TextField alturaOriginal = decimalField("calculoEscala.alturaOriginalPrompt");
    private final TextField alturaDesejada = decimalField("calculoEscala.alturaDesejadaPrompt");
    private final Label mensagem = new Label();
    /**
     * Starts on the empty-result text and returns to it whenever a calculation fails.
     */
    private final Label percentual = new Label(I18n.get("calculoEscala.resultadoVazio"));

    public CalculoEscalaModeloModal(Window owner) {
        super(owner, I18n.get("calculoEscala.title"));
        setWidth(600);
        setMinHeight(440);
        setResizable(false);
        percentual.getStyleClass().add("scale-calculator-result-value");
        mensagem.getStyleClass().add("scale-calculator-error");
        mensagem.setWrapText(true);
        // Unmanaged and invisible, the error label leaves no gap in the VBox until showError
        // reveals it.
        mensagem.setManaged(false);
        mensagem.setVisible(false);
    }

    @Override
    protected Node buildTop() {
        var title = new Label(I18n.get("calculoEscala.title"));
        title.getStyleClass().add("app-modal-title");
        var subtitle = new Label(I18n.get("calculoEscala.subtitle"));
        subtitle.getStyleClass().add("app-modal-subtitle");
        subtitle.setWrapText(true);

        var header = new VBox(4, title, subtitle);
        header.getStyleClass().add("app-modal-header");
        header.setPadding(new Insets(0, 0, 12, 0));
        return header;
    }

    @Override
    protected Node buildContent() {
        var originalGroup = fieldGroup("calculoEscala.alturaOriginal", alturaOriginal);
        var desejadaGroup = fieldGroup("calculoEscala.alturaDesejada", alturaDesejada);

        var fields = new GridPane();
        fields.setHgap(12);
        fields.add(originalGroup, 0, 0);
        fields.add(desejadaGroup, 1, 0);
        GridPane.setHgrow(originalGroup, Priority.ALWAYS);
        GridPane.setHgrow(desejadaGroup, Priority.ALWAYS);

        var resultLabel = new Label(I18n.get("calculoEscala.resultado"));
        resultLabel.getStyleClass().add("scale-calculator-result-label");
        var result = new VBox(6, resultLabel, percentual);
        result.getStyleClass().add("scale-calculator-result");
        result.setAlignment(Pos.CENTER_LEFT);
        result.setMaxWidth(Double.MAX_VALUE);

        // The error label sits between the inputs and the result, so showing it pushes the result
        // block down.
        var content = new VBox(16, fields, mensagem, result);
        content.getStyleClass().addAll("app-form-card", "app-modal-content", "scale-calculator");
        content.setPadding(new Insets(16));
        return content;
    }

    @Override
    protected Node buildButtons() {
        var fechar = new Button(I18n.get("btn.close"));
        fechar.getStyleClass().add("app-button-cancel");
        fechar.setOnAction(e -> close());

        var calcular = new Button(I18n.get("calculoEscala.calcular"));
        calcular.getStyleClass().add("app-button-save");
        calcular.setDefaultButton(true);
        calcular.setOnAction(e -> calcular());

        var actions = new HBox(10, fechar, calcular);
        actions.getStyleClass().add("app-modal-footer");
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(12, 0, 0, 0));
        return actions;
    }

    /**
     * Any RuntimeException is handled the same way, whether a blank input, an unparseable text or
     * an exception from CalculoEscalaModelo. The previous result is replaced by the empty text so
     * a stale value is never shown beside the error.
     */
    private void calcular() {
        try {
            var original = parseDecimal(alturaOriginal.getText());
            var desejada = parseDecimal(alturaDesejada.getText());
            var resultado = new CalculoEscalaModelo(original, desejada).percentualEscala();
            // The format is created per call from I18n's current locale. A result of 66.6667 is
            // shown as 66.67 in an English locale and 66,67 in Portuguese.
            var format = NumberFormat.getNumberInstance(I18n.getLocale());
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            percentual.setText(I18n.get("calculoEscala.percentual", format.format(resultado)));
            // A null argument hides the error left by an earlier failed attempt.
            showError(null);
        } catch (RuntimeException exception) {
            percentual.setText(I18n.get("calculoEscala.resultadoVazio"));
            showError(I18n.get("calculoEscala.valorInvalido"));
        }
    }

    private void showError(String text) {
        // A null text hides the label and removes it from layout; any non-null text shows it and
        // gives it space.
        var visible = text != null;
        mensagem.setText(visible ? text : "");
        mensagem.setManaged(visible);
        mensagem.setVisible(visible);
    }

    private static VBox fieldGroup(String labelKey, TextField field) {
        var label = new Label(I18n.get(labelKey));
        label.getStyleClass().add("app-field-label");

        var group = new VBox(6, label, field);
        group.setMaxWidth(Double.MAX_VALUE);
        return group;
    }

    private static TextField decimalField(String promptKey) {
        var field = new TextField();
        field.getStyleClass().add("app-text-field");
        field.setPromptText(I18n.get(promptKey));
        field.setMaxWidth(Double.MAX_VALUE);
        // Each edit is vetoed unless the whole resulting text is digits with at most one dot or
        // comma, such as "12", "12,5" or "3.". A lone "," still passes here and fails later in
        // parseDecimal.
        field.setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().matches("\\d*([.,]\\d*)?") ? change : null));
        return field;
    }

    /**
     * Package-visible and static, so it can be used without building the dialog.
     */
    static BigDecimal parseDecimal(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Valor obrigatório");
        }
        // A comma is turned into a dot, so "12,5" parses as 12.5. Text the formatter lets through,
        // such as "." or ",", makes BigDecimal throw NumberFormatException, which calcular
        // catches.
        return new BigDecimal(text.trim().replace(',', '.'));
    }
}
