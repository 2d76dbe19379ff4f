/*
 * Shows an "About" dialog with a header holding the application logo, name and subtitle, a card
 * with the version string given to the constructor, and a single Close button.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.ajuda;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.domain.Aplicacao;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Diálogo "Sobre": exibe a identidade da aplicação ({@link Aplicacao#getNome()
 * }, {@link Aplicacao#getSubtitle() }) e a versão recebida.
 */
public final class SobreModal extends ModalDialog {

    private final String versao;

    public SobreModal(Window owner, String versao) {
        super(owner, I18n.get("help.about.title"));
        // Kept exactly as received and shown unchanged by `buildContent`.
        this.versao = versao;
        setWidth(480);
        setMinHeight(260);
        setResizable(false);
    }

    @Override
    protected Node buildTop() {
        Label nome = new Label(Aplicacao.getNome());
        nome.getStyleClass().add("app-modal-title");
        Label subtitulo = new Label(Aplicacao.getSubtitle());
        subtitulo.getStyleClass().add("app-modal-subtitle");

        // A missing logo resource raises NullPointerException here while the header is built; the
        // 128-pixel image is scaled to 48×48 with smoothing.
        ImageView logo = new ImageView(new Image(
                Objects.requireNonNull(SobreModal.class.getResource(
                        "/images/logo/app-icone-128.png")).toExternalForm()));
        logo.setFitWidth(48);
        logo.setFitHeight(48);
        logo.setSmooth(true);

        HBox cabecalho = new HBox(12, logo, new VBox(2, nome, subtitulo));
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        cabecalho.getStyleClass().add("app-modal-header");
        cabecalho.setPadding(new Insets(0, 0, 12, 0));
        return cabecalho;
    }

    @Override
    protected Node buildContent() {
        Label rotuloVersao = new Label(I18n.get("help.about.version"));
        rotuloVersao.getStyleClass().add("license-dialog-field-label");
        Label valorVersao = new Label(versao);
        valorVersao.getStyleClass().add("license-manage-value");

        VBox conteudo = new VBox(6, rotuloVersao, valorVersao);
        conteudo.getStyleClass().add("license-manage-card");
        return conteudo;
    }

    @Override
    protected Node buildButtons() {
        Button fechar = new Button(I18n.get("btn.close"));
        fechar.getStyleClass().add("app-button-cancel");
        // As the default button, Enter closes the dialog.
        fechar.setDefaultButton(true);
        fechar.setOnAction(e -> close());

        HBox acoes = new HBox(fechar);
        acoes.setAlignment(Pos.CENTER_RIGHT);
        acoes.getStyleClass().add("app-modal-footer");
        return acoes;
    }
}
