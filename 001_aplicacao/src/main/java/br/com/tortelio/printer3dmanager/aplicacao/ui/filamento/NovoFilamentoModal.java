/*
 * Shows a fixed-width modal for registering a new filament, placing a supplied FilamentoForm
 * between a title header and a cancel/save footer. The constructor empties the form and puts it in
 * NEW mode. ModalDialog's buildTop, buildContent and buildButtons hooks supply the three regions.
 * Saving is delegated to the form, and the dialog closes only when the form reports success.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.filamento;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class NovoFilamentoModal extends ModalDialog {
    private final FilamentoForm form;
    private final Runnable afterSave;

    public NovoFilamentoModal(
            Window owner,
            FilamentoForm form,
            Runnable afterSave
    ) {
        super(owner, I18n.get("novoFilamentoModal.title"));

        this.form = form;
        this.afterSave = afterSave;

        // Clearing before switching to NEW mode means the dialog never opens showing values left
        // in the form instance from an earlier use.
        this.form.clear();
        this.form.setEditable(Mode.NEW);

        setWidth(560);
        setMinHeight(400);
        setResizable(false);
    }

    @Override
    protected Node buildTop() {
        Label title = new Label(I18n.get("novoFilamentoModal.title"));
        title.getStyleClass().add("app-modal-title");

        Label subtitle = new Label(I18n.get("novoFilamentoModal.subtitle"));
        subtitle.getStyleClass().add("app-modal-subtitle");

        VBox header = new VBox(2, title, subtitle);
        header.getStyleClass().add("app-modal-header");
        header.setPadding(new Insets(0, 0, 12, 0));

        return header;
    }

    @Override
    protected Node buildContent() {
        form.getStyleClass().addAll("app-form-card", "app-modal-content");
        return form;
    }

    @Override
    protected Node buildButtons() {
        Button btnCancelar = new Button(I18n.get("btn.cancel"));
        btnCancelar.getStyleClass().add("app-button-cancel");
        // Cancel closes without a result and never touches the form's data.
        btnCancelar.setOnAction(e -> close());

        Button btnSalvar = new Button(I18n.get("btn.save"));
        btnSalvar.getStyleClass().add("app-button-save");
        // If form.onSalvar returns false, the dialog stays open so the user can correct the input.
        // On success, afterSave runs before the dialog closes with Boolean.TRUE as its result.
        btnSalvar.setOnAction(e -> {
            boolean salvou = form.onSalvar();
            if (salvou) {
                // afterSave is optional, so a null callback is simply skipped.
                if (afterSave != null) afterSave.run();
                closeWithResult(Boolean.TRUE);
            }
        });

        HBox actions = new HBox(10, btnCancelar, btnSalvar);
        actions.getStyleClass().add("app-modal-footer");
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(12, 0, 0, 0));
        return actions;
    }
}
