/*
 * Shows an application-modal dialog that cannot be closed while the license blocks use, with a
 * login button that turns into cancel while waiting and an exit button. Both buttons are
 * intercepted by event filters that consume the action, so the Dialog never closes or sets a
 * result by itself and runs the callbacks given to the constructor instead. The caller drives the
 * visible state through setAguardando, mostrarUrlLogin and mostrarErro, and the aguardando flag is
 * the only state shared between setAguardando and the login button filter.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.licenciamento;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/** Diálogo modal exibido enquanto a licença bloqueia o uso; não pode ser
 *  fechado diretamente. As ações de login, cancelamento e saída são
 *  recebidas no construtor. */
public final class LicencaBloqueadaDialog extends Dialog<Void> {

    /** Largura fixa do diálogo. */
    private static final double LARGURA_DIALOGO = 560;

    /**
     * Doubles as the status line: it holds the waiting text without error style, or an error
     * message with the license-dialog-error class.
     */
    private final Label erro = new Label();
    private final TextField urlLogin = new TextField();
    private final ProgressIndicator progresso = new ProgressIndicator();
    private final Button entrar;
    private final Button sair;
    /**
     * Selects which callback the login button runs; changed only through setAguardando.
     */
    private boolean aguardando;

    public LicencaBloqueadaDialog(
            Window owner,
            String mensagem,
            Runnable aoEntrar,
            Runnable aoCancelar,
            Runnable aoSair) {
        Objects.requireNonNull(owner, "owner é obrigatório");
        Objects.requireNonNull(mensagem, "mensagem é obrigatória");
        Objects.requireNonNull(
                aoEntrar, "ação de login é obrigatória");
        Objects.requireNonNull(
                aoCancelar, "ação de cancelamento é obrigatória");
        Objects.requireNonNull(
                aoSair, "ação de saída é obrigatória");
        // The owner is set only when it already has a scene; otherwise the dialog is shown without
        // an owner window.
        if (owner.getScene() != null) {
            initOwner(owner);
        }
        initModality(Modality.APPLICATION_MODAL);
        setTitle(I18n.get("license.blocked.title"));
        setHeaderText(null);
        setResizable(false);
        DialogPane painel = getDialogPane();
        painel.getStyleClass().add("license-dialog-pane");
        painel.getStylesheets().addAll(
                BootstrapFX.bootstrapFXStylesheet(),
                Objects.requireNonNull(
                        LicencaBloqueadaDialog.class.getResource(
                                "/style/style.css"))
                        .toExternalForm());
        painel.setMinWidth(LARGURA_DIALOGO);
        painel.setPrefWidth(LARGURA_DIALOGO);
        painel.setMaxWidth(LARGURA_DIALOGO);
        ButtonType entrarTipo =
                new ButtonType(
                        I18n.get("license.action.login"),
                        ButtonBar.ButtonData.OK_DONE);
        ButtonType sairTipo =
                new ButtonType(
                        I18n.get("license.action.confirmExit"),
                        ButtonBar.ButtonData.CANCEL_CLOSE);
        painel.getButtonTypes().addAll(
                sairTipo, entrarTipo);

        FontIcon icone =
                new FontIcon(BootstrapIcons.SHIELD_LOCK);
        icone.setIconSize(21);
        icone.getStyleClass().add(
                "license-dialog-icon");
        StackPane caixaIcone = new StackPane(icone);
        caixaIcone.getStyleClass().add(
                "license-dialog-icon-box");
        caixaIcone.setMinSize(44, 44);
        caixaIcone.setPrefSize(44, 44);
        caixaIcone.setMaxSize(44, 44);

        Label titulo = new Label(
                I18n.get("license.blocked.header"));
        titulo.setWrapText(true);
        titulo.getStyleClass().add(
                "license-dialog-title");
        Label texto = new Label(mensagem);
        texto.setWrapText(true);
        texto.setMaxWidth(Double.MAX_VALUE);
        texto.getStyleClass().add(
                "license-dialog-message");
        VBox textosCabecalho = new VBox(
                5, titulo, texto);
        textosCabecalho.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(
                textosCabecalho, Priority.ALWAYS);
        HBox cabecalho = new HBox(
                14, caixaIcone, textosCabecalho);
        cabecalho.setAlignment(Pos.TOP_LEFT);
        cabecalho.getStyleClass().add(
                "license-dialog-header");

        progresso.setPrefSize(22, 22);
        progresso.setVisible(false);
        progresso.setManaged(false);
        erro.setWrapText(true);
        erro.setVisible(false);
        erro.setManaged(false);
        erro.setMaxWidth(Double.MAX_VALUE);
        erro.getStyleClass().add(
                "license-dialog-error");
        HBox estado = new HBox(
                10, progresso, erro);
        estado.setAlignment(
                Pos.CENTER_LEFT);
        HBox.setHgrow(erro, Priority.ALWAYS);
        estado.getStyleClass().add(
                "license-dialog-status");
        urlLogin.setEditable(false);
        urlLogin.setVisible(false);
        urlLogin.setManaged(false);

        VBox conteudo = new VBox(
                22, cabecalho, estado, urlLogin);
        conteudo.setPadding(new Insets(24));
        conteudo.setPrefWidth(LARGURA_DIALOGO);
        conteudo.getStyleClass().add(
                "license-dialog-content");
        painel.setContent(conteudo);

        // lookupButton returns the buttons DialogPane created for the types added above, so these
        // lookups must come after getButtonTypes is filled.
        entrar = (Button)
                painel.lookupButton(entrarTipo);
        sair = (Button)
                painel.lookupButton(sairTipo);
        entrar.getStyleClass().add(
                "license-dialog-primary-button");
        sair.getStyleClass().add(
                "license-dialog-secondary-button");
        // Consuming the action in a filter stops the Dialog's own button handling, which would set
        // a result and close the dialog; the flag then picks cancel or login.
        entrar.addEventFilter(
                ActionEvent.ACTION, evento -> {
                    evento.consume();
                    if (aguardando) {
                        aoCancelar.run();
                    } else {
                        aoEntrar.run();
                    }
                });
        // Exit is consumed the same way, so only aoSair decides what leaving means.
        sair.addEventFilter(
                ActionEvent.ACTION, evento -> {
                    evento.consume();
                    aoSair.run();
                });
        // Window close requests, such as the title bar button, are consumed so the dialog stays
        // open until the caller ends it.
        setOnCloseRequest(Event::consume);
        setOnShown(evento -> entrar.requestFocus());
    }

    /**
     * Switching into waiting shows the spinner, the waiting text without error style and a cancel
     * label; switching out hides the spinner and the status text and restores the login label. The
     * URL field is hidden in both cases.
     */
    public void setAguardando(boolean aguardando) {
        this.aguardando = aguardando;
        entrar.setText(I18n.get(
                aguardando
                        ? "license.action.cancel"
                        : "license.action.login"));
        progresso.setVisible(aguardando);
        progresso.setManaged(aguardando);
        erro.getStyleClass().remove(
                "license-dialog-error");
        erro.setText(aguardando
                ? I18n.get("license.login.waiting")
                : "");
        erro.setVisible(aguardando);
        erro.setManaged(aguardando);
        urlLogin.setVisible(false);
        urlLogin.setManaged(false);
    }

    /**
     * Replaces the status text and reveals the URL, selected and focused for copying; it does not
     * change the visibility or style of erro, so the text shows only if erro is already visible,
     * as it is while waiting.
     */
    public void mostrarUrlLogin(String url) {
        erro.setText(I18n.get(
                "license.login.browserUnavailable"));
        urlLogin.setText(url);
        urlLogin.setVisible(true);
        urlLogin.setManaged(true);
        urlLogin.selectAll();
        urlLogin.requestFocus();
    }

    /**
     * Adds the error class only when it is absent, so repeated calls do not stack duplicate
     * entries; spinner and aguardando are left untouched.
     */
    public void mostrarErro(String mensagem) {
        if (!erro.getStyleClass().contains(
                "license-dialog-error")) {
            erro.getStyleClass().add(
                    "license-dialog-error");
        }
        erro.setText(mensagem);
        erro.setVisible(true);
        erro.setManaged(true);
    }
}
