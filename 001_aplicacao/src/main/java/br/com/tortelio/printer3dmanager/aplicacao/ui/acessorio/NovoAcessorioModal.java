/*
 * A modal dialog for creating an accessory, with a title, an injected AcessorioFormCard as its
 * body, and Cancel and Save buttons. Cancel tells the form to cancel and closes the dialog. Save
 * asks the form to save, and closes with the saved Acessorio as the dialog result only when one is
 * returned. The dialog's sections are built in rebuild, which runs from showAndWait, after the
 * constructor has set the form card and the buttons that the build methods return.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class NovoAcessorioModal extends ModalDialog {

    private final AcessorioFormCard formCard;
    private final Button btnCancelar = new Button(I18n.get("btn.cancel"));
    private final Button btnSalvar = new Button(I18n.get("btn.save"));

    public NovoAcessorioModal(Window owner, AcessorioFormCard formCard) {
        super(owner, I18n.get("novoAcessorioModal.title"));
        this.formCard = Objects.requireNonNull(formCard, "formCard é obrigatório");

        setWidth(560);
        setMinHeight(420);
        setResizable(false);

        btnCancelar.setText(I18n.get("btn.cancel"));
        btnSalvar.setText(I18n.get("btn.save"));

        btnCancelar.setOnAction(e -> onCancelar());
        btnSalvar.setOnAction(e -> onSalvar());
    }

    private void onCancelar() {
        formCard.cancelar();
        close();
    }

    /**
     * A null from salvar keeps the dialog open so the form stays available, and nothing is
     * returned as the result.
     */
    private void onSalvar() {
        Acessorio salvo = formCard.salvar();
        if (salvo == null) {
            return;
        }
        closeWithResult(salvo);
    }

    @Override
    protected Node buildTop() {
        Label title = new Label(I18n.get("novoAcessorioModal.title"));
        title.getStyleClass().add("h5");

        VBox top = new VBox(6, title);
        top.setPadding(new Insets(0, 0, 6, 0));
        return top;
    }

    @Override
    protected Node buildContent() {
        // The form card itself is the dialog body, so its state is what salvar and cancelar act
        // on.
        return formCard;
    }

    @Override
    protected Node buildButtons() {
        HBox actions = new HBox(10, btnCancelar, btnSalvar);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(8, 0, 0, 0));
        return new VBox(actions);
    }

    @Override
    public void showAndWait() {
        // Building here rather than in the constructor means formCard and the buttons are already
        // assigned when buildContent and buildButtons run.
        rebuild();
        super.showAndWait();
    }
}
