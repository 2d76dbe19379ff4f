/*
 * Shows the current local license (type, status, validity) in a modal and lets the user start a
 * web activation, running both the read and the activation on separate daemon threads so the
 * JavaFX thread never blocks. The constructor starts a read at once; consultar blanks the fields,
 * loads the installation id and license on a background Task, then applies the summary and stores
 * the id in instalacaoId, which ativar requires. The ativar button toggles between starting and
 * cancelling, and the ativacao field is the one shared marker of a running activation; result
 * handlers drop tasks that no longer match it. Hiding the stage cancels any running activation.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.licenciamento;

import br.com.tortelio.printer3dmanager.aplicacao.AppVersionResolver;
import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.ResumoLicencaAtual;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.domain.Aplicacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.ConsultarIdentificadorInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AutenticarUsuarioValidarLicencaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.CarregarLicencaAtualUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ResultadoAtivacaoLicenca;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/** Consulta do estado local da licença e ativação pela web, ambas
 *  executadas fora da thread do JavaFX. */
public final class GerenciarLicencaModal extends ModalDialog {

    private static final Logger LOG = Logger.getLogger(GerenciarLicencaModal.class.getName());
    /**
     * Style classes for error and success; destacar removes both before adding one, so a label
     * never carries both at once.
     */
    private static final String ERRO = "license-manage-danger";
    private static final String SUCESSO = "license-manage-success";

    private final ConsultarIdentificadorInstalacaoUseCase consultarInstalacao;
    private final CarregarLicencaAtualUseCase carregarLicenca;
    private final AutenticarUsuarioValidarLicencaUseCase autenticar;
    private final Clock clock;

    private final Label tipo = valor();
    private final Label situacao = valor();
    private final Label validade = valor();
    private final Label mensagem = new Label();
    private final TextField urlLogin = new TextField();
    private final Button consultarNovamente =
            new Button(I18n.get("license.action.retry"));
    private final Button ativar =
            new Button(I18n.get("license.manage.activate"));

    /**
     * Written only on the FX thread via Platform.runLater from the read task, and only after both
     * the installation id and the license were loaded; stays null until the first such read, and
     * ativar throws NullPointerException while it is null.
     */
    private IdentificadorInstalacao instalacaoId;
    /**
     * The running activation task, or null when idle; the button handler uses it to choose between
     * starting and cancelling, and the completion handlers compare against it so a cleared task's
     * late result is ignored.
     */
    private Task<ResultadoAtivacaoLicenca> ativacao;

    public GerenciarLicencaModal(
            Window owner,
            ConsultarIdentificadorInstalacaoUseCase consultarInstalacao,
            CarregarLicencaAtualUseCase carregarLicenca,
            AutenticarUsuarioValidarLicencaUseCase autenticar,
            Clock clock) {
        super(
                owner,
                I18n.get("license.manage.title"));
        this.consultarInstalacao =
                Objects.requireNonNull(
                        consultarInstalacao);
        this.carregarLicenca =
                Objects.requireNonNull(
                        carregarLicenca);
        this.autenticar =
                Objects.requireNonNull(autenticar);
        this.clock = Objects.requireNonNull(clock);
        setWidth(520);
        setMinHeight(320);
        setResizable(false);
        mensagem.setWrapText(true);
        mensagem.setMaxWidth(Double.MAX_VALUE);
        urlLogin.setEditable(false);
        // Hidden and unmanaged from the start so it takes no layout space until abrirNavegador
        // cannot open a browser.
        mostrar(urlLogin, false);
        consultarNovamente.getStyleClass().add(
                "app-button-secondary");
        // Passing null means a successful retry ends with an empty message rather than a success
        // text.
        consultarNovamente.setOnAction(e -> consultar(null));
        ativar.getStyleClass().add("app-button-primary");
        ativar.setDefaultButton(true);
        // The same button starts an activation when none is running and cancels it otherwise; its
        // label is switched by ativar and restored by encerrarTentativa.
        ativar.setOnAction(e -> {
            if (ativacao == null) {
                ativar();
            } else {
                cancelarAtivacao();
                // Clears the waiting text left by ativar, since cancelling does not reset the
                // message.
                mostrarMensagem("", false);
            }
        });
        // cancel(true) interrupts the activation worker when the window is hidden, so it does not
        // go on waiting for a login after the dialog is gone.
        stage().setOnHidden(e -> cancelarAtivacao());
        consultar(null);
    }

    private static Label valor() {
        Label label = new Label();
        label.getStyleClass().add(
                "license-manage-value");
        return label;
    }

    private static Label rotulo(String chave) {
        Label label = new Label(
                I18n.get(chave));
        label.getStyleClass().add(
                "license-dialog-field-label");
        return label;
    }

    /**
     * Toggles managed together with visible so a hidden node also gives up its layout space
     * instead of leaving a gap.
     */
    private static void mostrar(
            Node node,
            boolean visivel) {
        node.setVisible(visivel);
        node.setManaged(visivel);
    }

    private static void destacar(
            Label label,
            String estilo) {
        label.getStyleClass().removeAll(
                ERRO,
                SUCESSO);
        if (estilo != null) {
            label.getStyleClass().add(estilo);
        }
    }

    /**
     * Returns an empty string when there is no date; otherwise it formats with medium date and
     * short time in the I18n locale, and the system default zone lets a value without zone
     * information, such as an instant, be formatted.
     */
    private static String formatar(
            ResumoLicencaAtual resumo) {
        return resumo.data() == null
                ? ""
                : DateTimeFormatter
                        .ofLocalizedDateTime(
                                FormatStyle.MEDIUM,
                                FormatStyle.SHORT)
                        .withLocale(I18n.getLocale())
                        .withZone(ZoneId
                                .systemDefault())
                        .format(resumo.data());
    }

    /**
     * Each call starts a new daemon thread, so an unfinished read or activation does not keep the
     * JVM alive at exit; there is no pool or reuse.
     */
    private static void executar(
            Task<?> tarefa,
            String nome) {
        Thread thread = new Thread(
                tarefa,
                nome);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected Node buildTop() {
        FontIcon icone = new FontIcon(
                BootstrapIcons.SHIELD_CHECK);
        icone.setIconSize(20);
        icone.getStyleClass().add(
                "license-dialog-icon");
        StackPane caixaIcone = new StackPane(icone);
        caixaIcone.getStyleClass().add(
                "license-dialog-icon-box");
        caixaIcone.setMinSize(40, 40);
        caixaIcone.setMaxSize(40, 40);
        Label title = new Label(
                I18n.get("license.manage.title"));
        title.getStyleClass().add(
                "app-modal-title");
        Label subtitle = new Label(
                Aplicacao.getNome());
        subtitle.getStyleClass().add(
                "app-modal-subtitle");
        HBox header = new HBox(
                12,
                caixaIcone,
                new VBox(2, title, subtitle));
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add(
                "app-modal-header");
        header.setPadding(
                new Insets(
                        0,
                        0,
                        12,
                        0));
        return header;
    }

    @Override
    protected Node buildContent() {
        GridPane grade = new GridPane();
        grade.setHgap(24);
        grade.setVgap(12);
        grade.getStyleClass().add(
                "license-manage-card");
        grade.addRow(
                0,
                rotulo("license.manage.type"),
                tipo);
        grade.addRow(
                1,
                rotulo("license.manage.status"),
                situacao);
        grade.addRow(
                2,
                rotulo("license.manage.validity"),
                validade);
        mensagem.getStyleClass().add(
                "license-dialog-message");
        urlLogin.getStyleClass().add(
                "license-dialog-field");
        VBox content = new VBox(
                14,
                grade,
                mensagem,
                urlLogin);
        content.getStyleClass().add(
                "app-modal-content");
        return content;
    }

    @Override
    protected Node buildButtons() {
        Button fechar = new Button(
                I18n.get("btn.close"));
        fechar.getStyleClass().add(
                "app-button-cancel");
        fechar.setCancelButton(true);
        fechar.setOnAction(e -> close());
        HBox actions = new HBox(
                8,
                consultarNovamente,
                fechar,
                ativar);
        actions.setAlignment(
                Pos.CENTER_RIGHT);
        return actions;
    }

    private void mostrarMensagem(
            String texto,
            boolean erro) {
        mostrarMensagem(
                texto,
                erro ? ERRO : null);
    }

    private void mostrarMensagem(
            String texto,
            String estilo) {
        mensagem.setText(texto);
        destacar(mensagem, estilo);
    }

    /**
     * Reads the license in the background; a non-null mensagemFinal is shown in success style once
     * the read succeeds, null leaves an empty message. ativar stays disabled for the whole read so
     * an activation cannot start with a stale or missing id.
     */
    private void consultar(
            String mensagemFinal) {
        mostrar(consultarNovamente, false);
        ativar.setDisable(true);
        // An all-null summary makes aplicar show "—" for type and validity and an empty, unstyled
        // status while loading.
        aplicar(new ResumoLicencaAtual(
                null,
                null,
                null,
                null));
        mostrarMensagem(
                I18n.get("license.manage.loading"),
                false);
        Task<ResumoLicencaAtual> tarefa =
                new Task<>() {
                    @Override
                    protected ResumoLicencaAtual
                            call() {
                        // Runs on the worker thread; an exception from either use case ends in the
                        // setOnFailed handler, and instalacaoId is then left as it was.
                        IdentificadorInstalacao id =
                                consultarInstalacao
                                        .executar();
                        ResumoLicencaAtual resumo =
                                ResumoLicencaAtual
                                        .de(
                                                carregarLicenca
                                                        .executar(
                                                                id),
                                                id,
                                                clock.instant());
                        // Queued before call returns, so on the FX thread it runs before the
                        // succeeded handler re-enables ativar, which therefore always finds the id
                        // set.
                        Platform.runLater(
                                () -> instalacaoId =
                                        id);
                        return resumo;
                    }
                };
        tarefa.setOnSucceeded(e -> {
            aplicar(tarefa.getValue());
            mostrarMensagem(
                    mensagemFinal == null
                            ? ""
                            : mensagemFinal,
                    SUCESSO);
            ativar.setDisable(false);
        });
        // After a failure, ativar is enabled only if an earlier successful read stored an id,
        // because ativar cannot run without one.
        tarefa.setOnFailed(e -> {
            LOG.log(
                    Level.WARNING,
                    "Falha ao consultar a licença local",
                    tarefa.getException());
            aplicar(
                    ResumoLicencaAtual
                            .falhaLeitura());
            mostrarMensagem("", false);
            mostrar(consultarNovamente, true);
            ativar.setDisable(
                    instalacaoId == null);
        });
        executar(
                tarefa,
                "mp3d-license-read");
    }

    /**
     * Maps the summary onto the three labels: type and status are message keys translated through
     * I18n, and status gets success style only for the key "license.manage.status.active", error
     * style for any other key and no style when null. Validity is a message key formatted with the
     * date text from formatar, so a validity key with a null date receives an empty string as its
     * argument.
     */
    private void aplicar(
            ResumoLicencaAtual resumo) {
        tipo.setText(resumo.tipo() == null
                ? "—"
                : I18n.get(resumo.tipo()));
        situacao.setText(
                resumo.situacao() == null
                        ? ""
                        : I18n.get(
                                resumo.situacao()));
        destacar(
                situacao,
                resumo.situacao() == null
                        ? null
                        : "license.manage.status.active"
                                .equals(
                                        resumo.situacao())
                        ? SUCESSO
                        : ERRO);
        validade.setText(
                resumo.validade() == null
                        ? "—"
                        : I18n.get(
                                resumo
                                        .validade(),
                                formatar(resumo)));
    }

    /**
     * Hides the URL field and retry button, shows the waiting text and relabels the button as
     * cancel, then runs autenticar with the stored id, the resolved app version and abrirNavegador
     * as the callback that opens the login page.
     */
    private void ativar() {
        IdentificadorInstalacao id =
                Objects.requireNonNull(
                        instalacaoId,
                        "instalação não consultada");
        mostrar(urlLogin, false);
        mostrar(consultarNovamente, false);
        mostrarMensagem(
                I18n.get("license.manage.waiting"),
                false);
        ativar.setText(I18n.get(
                "license.manage.cancelActivation"));
        Task<ResultadoAtivacaoLicenca> tarefa =
                new Task<>() {
                    @Override
                    protected ResultadoAtivacaoLicenca
                            call() {
                        // abrirNavegador routes all its UI changes through Platform.runLater, so
                        // it can be called from this worker thread.
                        return autenticar.executar(
                                id,
                                AppVersionResolver
                                        .resolve(),
                                GerenciarLicencaModal
                                        .this::abrirNavegador);
                    }
                };
        // Set before the handlers run, so the identity checks below can tell this task from a
        // later one or from a cleared marker.
        ativacao = tarefa;
        tarefa.setOnSucceeded(e -> {
            // If cancelarAtivacao already cleared or replaced the marker, this result belongs to
            // an abandoned attempt and must not touch the UI.
            if (ativacao != tarefa) {
                return;
            }
            // Resets the button and marker first, so the ATIVADA branch starts its new read from
            // the idle state.
            encerrarTentativa();
            switch (tarefa.getValue()
                    .status()) {
            // A successful activation triggers a fresh read, whose success shows the activated
            // message in success style along with the updated fields.
            case ATIVADA -> consultar(
                    I18n.get(
                            "license.manage.activated"));
            case CHAVE_RECUSADA -> mostrarMensagem(
                    I18n.get(
                            "license.login.rejected"),
                    true);
            case VALIDACAO_INDISPONIVEL -> mostrarMensagem(
                    I18n.get(
                            "license.manage.unavailable"),
                    true);
            case FALHA_GRAVACAO -> mostrarMensagem(
                    I18n.get(
                            "license.activation.saveError"),
                    true);
            default -> {
            }
            }
        });
        tarefa.setOnFailed(e -> {
            if (ativacao != tarefa) {
                return;
            }
            LOG.log(
                    Level.WARNING,
                    "Falha sanitizada ao ativar licença pelo menu",
                    tarefa.getException());
            encerrarTentativa();
            mostrarMensagem(
                    I18n.get(
                            "license.manage.unavailable"),
                    true);
        });
        executar(
                tarefa,
                "mp3d-license-activate");
    }

    /**
     * Tries to open the login URL in the system browser; if browsing fails with IOException or is
     * unsupported, it shows the URL in the read-only field, selected and focused so the user can
     * copy it by hand.
     */
    private void abrirNavegador(URI url) {
        try {
            Desktop.getDesktop().browse(url);
        } catch (IOException | UnsupportedOperationException falha) {
            Platform.runLater(() -> {
                mostrarMensagem(
                        I18n.get(
                                "license.login.browserUnavailable"),
                        false);
                urlLogin.setText(
                        url.toString());
                mostrar(urlLogin, true);
                urlLogin.selectAll();
                urlLogin.requestFocus();
            });
        }
    }

    /**
     * Interrupts the worker and returns to the idle state; clearing ativacao makes any handler
     * that still fires for the cancelled task return early.
     */
    private void cancelarAtivacao() {
        if (ativacao != null) {
            ativacao.cancel(true);
            encerrarTentativa();
        }
    }

    /**
     * Restores the idle state shared by cancel, success and failure: no marker, button labelled
     * activate, URL field hidden. The message is left for the caller to set.
     */
    private void encerrarTentativa() {
        ativacao = null;
        ativar.setText(I18n.get(
                "license.manage.activate"));
        mostrar(urlLogin, false);
    }
}
