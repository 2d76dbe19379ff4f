/*
 * Modal dialog that hosts a ParametroForm for creating a new parameter. The form is cleared and
 * unlocked in NEW mode on construction, and the dialog closes with a TRUE result only after the
 * form reports a successful save.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.parametros;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

public class NovoParametroModal extends ModalDialog {

    private final ParametroForm form;
    private final Runnable afterSave;

    public NovoParametroModal(Window owner, ParametroForm form, Runnable afterSave) {
        super(owner, I18n.get("novoParametroModal.title"));
        this.form = form;
        this.afterSave = afterSave;
        // clear leaves editingId in place, but NEW mode makes onSalvar generate a fresh id, so a
        // record loaded earlier cannot be overwritten.
        this.form.clear();
        this.form.setEditable(Mode.NEW);

        setWidth(620);
        setMinHeight(430);
        setResizable(false);
    }

    @Override
    protected Node buildTop() {
        return null;
    }

    @Override
    protected Node buildContent() {
        return form;
    }

    @Override
    protected Node buildButtons() {
        Button btnCancelar = new Button(I18n.get("btn.cancel"));
        btnCancelar.getStyleClass().addAll("btn", "btn-outline-secondary");
        btnCancelar.setOnAction(e -> close());

        Button btnSalvar = new Button(I18n.get("btn.save"));
        btnSalvar.getStyleClass().addAll("btn", "btn-success");
        btnSalvar.setOnAction(e -> {
            // onSalvar shows its own validation or error alert and returns false, in which case
            // the dialog stays open with the user's input.
            boolean salvou = form.onSalvar();
            if (salvou) {
                // afterSave is optional and runs before the dialog closes.
                if (afterSave != null) {
                    afterSave.run();
                }
                closeWithResult(Boolean.TRUE);
            }
        });

        HBox actions = new HBox(10, btnCancelar, btnSalvar);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(10, 0, 8, 0));
        return actions;
    }
}
