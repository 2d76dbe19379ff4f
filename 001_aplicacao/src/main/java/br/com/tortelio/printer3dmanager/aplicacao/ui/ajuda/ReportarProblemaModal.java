/*
 * Walks the user through reporting a problem. "Review" prepares a diagnostic preview through the
 * use case on a daemon thread and shows it, and a successful preview is kept in `revisado` and
 * enables "Send". "Send" uploads exactly that reviewed diagnostic on another daemon thread and
 * then opens the form URI that comes back. "Continue without log" opens the use case's plain form.
 * Task callbacks run on the JavaFX thread, so every widget change happens there. Whenever the
 * default browser cannot be opened, `navegar` shows the URL in a read-only field with "open again"
 * and "copy" buttons as a fallback.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.ajuda;

import br.com.tortelio.printer3dmanager.aplicacao.AppVersionResolver;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.domain.Aplicacao;
import br.com.tortelio.printer3dmanager.usecase.suporte.DiagnosticoPreparado;
import br.com.tortelio.printer3dmanager.usecase.suporte.ReportarProblemaUseCase;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Diálogo para reportar problemas: permite revisar e enviar o diagnóstico
 * ou seguir para o formulário sem ele.
 *
 * <p>A tela apenas navega até as URIs recebidas do caso de uso.</p>
 */
public final class ReportarProblemaModal extends ModalDialog {

    private static final Logger LOG = Logger.getLogger(ReportarProblemaModal.class.getName());
    /**
     * Error style class on the status label; `mostrarStatus` removes it before adding it back, so
     * it is never added twice.
     */
    private static final String ERRO = "license-manage-danger";

    private final ReportarProblemaUseCase useCase;
    private final Label status = new Label();
    private final Label detalhes = new Label();
    private final TextArea previa = new TextArea();
    private final TextField link = new TextField();
    private final Button revisar = new Button(I18n.get("help.report.review"));
    private final Button enviar = new Button(I18n.get("help.report.send"));
    private final Button continuarSemLog = new Button(I18n.get("help.report.withoutLog"));
    private final Button cancelar = new Button(I18n.get("btn.cancel"));
    private final Button abrirNovamente = new Button(I18n.get("help.report.openAgain"));
    private final Button copiarLink = new Button(I18n.get("help.report.copyLink"));

    /**
     * Diagnostic currently shown in the preview, and the only one `enviar` will send; it is
     * cleared when a preview fails and when the window is hidden.
     */
    private DiagnosticoPreparado revisado;
    /**
     * True from the start of `enviar` until `concluirEnvio`; the close-request handler and the
     * Escape filter read it.
     */
    private boolean enviando;

    public ReportarProblemaModal(Window owner, ReportarProblemaUseCase useCase) {
        super(owner, I18n.get("help.report.title"));
        this.useCase = Objects.requireNonNull(useCase);
        setWidth(680);
        setMinHeight(300);
        setResizable(false);

        status.setWrapText(true);
        detalhes.setWrapText(true);
        detalhes.getStyleClass().add("license-dialog-field-label");
        previa.setEditable(false);
        previa.setWrapText(false);
        previa.setPrefRowCount(14);
        previa.getStyleClass().add("license-dialog-field");
        previa.setAccessibleText(I18n.get("help.report.previewLabel"));
        link.setEditable(false);
        link.getStyleClass().add("license-dialog-field");
        link.setAccessibleText(I18n.get("help.report.copyLink"));
        // The fallback controls and the preview start hidden and unmanaged, so they take no layout
        // space until a preview or a browser failure shows them.
        mostrar(false, detalhes, previa, link, abrirNovamente, copiarLink);

        revisar.getStyleClass().add("app-button-secondary");
        revisar.setOnAction(e -> revisar());
        enviar.getStyleClass().add("app-button-secondary");
        // Stays disabled until `exibirPrevia` succeeds, because `enviar` fails fast when
        // `revisado` is null.
        enviar.setDisable(true);
        enviar.setOnAction(e -> enviar());
        continuarSemLog.getStyleClass().add("app-button-primary");
        continuarSemLog.setOnAction(e -> abrir(useCase.formularioSemDiagnostico()));
        cancelar.getStyleClass().add("app-button-cancel");
        cancelar.setCancelButton(true);
        cancelar.setOnAction(e -> close());
        abrirNovamente.getStyleClass().add("app-button-secondary");
        abrirNovamente.setOnAction(e -> {
            // The field's text is set only by `navegar`, and that always happens before this
            // button becomes visible, so it holds a URI string produced by `URI.toString`.
            URI url = URI.create(link.getText());
            // Closes only when the browser opened and the URL is not the privacy policy, so
            // reaching the policy through the fallback keeps the report dialog open.
            if (navegar(url) && !url.equals(useCase.politicaPrivacidade())) {
                close();
            }
        });
        copiarLink.getStyleClass().add("app-button-secondary");
        copiarLink.setOnAction(e -> {
            ClipboardContent clipboard = new ClipboardContent();
            clipboard.putString(link.getText());
            Clipboard.getSystemClipboard().setContent(clipboard);
            mostrarStatus(I18n.get("help.report.linkCopied"), false);
        });
        // Durante o envio, o diálogo não pode ser fechado
        stage().setOnCloseRequest(e -> {
            if (enviando) {
                e.consume();
            }
        });
        // A scene filter runs before handlers, so Escape is swallowed during an upload before any
        // cancel handling can close the dialog.
        stage().getScene().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (enviando && e.getCode() == KeyCode.ESCAPE) {
                e.consume();
            }
        });
        stage().addEventHandler(WindowEvent.WINDOW_SHOWN,
                e -> continuarSemLog.requestFocus());
        // Forgets the reviewed diagnostic once hidden, so a later Send needs a fresh review.
        stage().setOnHidden(e -> revisado = null);
    }

    /**
     * Both flags are toggled: visible alone would leave an empty gap in the layout.
     */
    private static void mostrar(boolean visivel, javafx.scene.Node... nodes) {
        for (javafx.scene.Node node : nodes) {
            node.setVisible(visivel);
            node.setManaged(visivel);
        }
    }

    /**
     * Daemon threads, so a pending preview or upload does not keep the JVM alive after the
     * application exits.
     */
    private static void executar(Task<?> tarefa, String nome) {
        Thread thread = new Thread(tarefa, nome);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected Node buildTop() {
        FontIcon icone = new FontIcon(BootstrapIcons.BUG);
        icone.setIconSize(20);
        icone.getStyleClass().add("license-dialog-icon");
        StackPane caixaIcone = new StackPane(icone);
        caixaIcone.getStyleClass().add("license-dialog-icon-box");
        caixaIcone.setMinSize(40, 40);
        caixaIcone.setMaxSize(40, 40);

        Label titulo = new Label(I18n.get("help.report.title"));
        titulo.getStyleClass().add("app-modal-title");
        Label subtitulo = new Label(Aplicacao.getNome());
        subtitulo.getStyleClass().add("app-modal-subtitle");
        HBox cabecalho = new HBox(12, caixaIcone, new VBox(2, titulo, subtitulo));
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        cabecalho.getStyleClass().add("app-modal-header");
        cabecalho.setPadding(new Insets(0, 0, 12, 0));
        return cabecalho;
    }

    @Override
    protected Node buildContent() {
        Label intro = new Label(I18n.get("help.report.intro"));
        intro.setWrapText(true);
        intro.getStyleClass().add("license-dialog-message");
        Hyperlink privacidade = new Hyperlink(I18n.get("help.report.privacy"));
        privacidade.setOnAction(e -> navegar(useCase.politicaPrivacidade()));
        status.getStyleClass().add("license-dialog-message");
        VBox conteudo = new VBox(10, intro, privacidade, detalhes, previa, status, link);
        conteudo.getStyleClass().add("app-modal-content");
        return conteudo;
    }

    @Override
    protected Node buildButtons() {
        // Footer order from left to right: review, the two fallback buttons (hidden until needed),
        // cancel, send, and then the primary "continue without log".
        HBox acoes = new HBox(8, revisar, abrirNovamente, copiarLink, cancelar, enviar, continuarSemLog);
        acoes.setAlignment(Pos.CENTER_RIGHT);
        acoes.getStyleClass().add("app-modal-footer");
        return acoes;
    }

    private void mostrarStatus(String texto, boolean erro) {
        status.setText(texto);
        status.getStyleClass().remove(ERRO);
        if (erro) {
            status.getStyleClass().add(ERRO);
        }
    }

    /**
     * Disables both actions while the preview is prepared, which also stops repeated clicks from
     * starting parallel tasks.
     */
    private void revisar() {
        revisar.setDisable(true);
        enviar.setDisable(true);
        mostrarStatus(I18n.get("help.report.preparing"), false);
        // The version is resolved on the JavaFX thread before the task starts; only
        // `prepararPrevia` runs in the background.
        String versao = AppVersionResolver.resolve();
        Task<Optional<DiagnosticoPreparado>> tarefa = new Task<>() {
            @Override
            protected Optional<DiagnosticoPreparado> call() {
                return useCase.prepararPrevia(versao);
            }
        };
        // An empty Optional and an exception (below) both end in `logIndisponivel`, so the user
        // sees one "unavailable" message in either case.
        tarefa.setOnSucceeded(e -> tarefa.getValue().ifPresentOrElse(this::exibirPrevia,
                this::logIndisponivel));
        tarefa.setOnFailed(e -> {
            LOG.log(Level.WARNING, "Falha ao preparar a prévia do log", tarefa.getException());
            logIndisponivel();
        });
        executar(tarefa, "mp3d-support-preview");
    }

    private void exibirPrevia(DiagnosticoPreparado diagnostico) {
        revisado = diagnostico;
        // A null period bound is shown as an em dash; for example, a null start with an end of "x"
        // gives details reading "—" to "x".
        String inicio = diagnostico.periodoInicio() == null ? "—" : diagnostico.periodoInicio();
        String fim = diagnostico.periodoFim() == null ? "—" : diagnostico.periodoFim();
        detalhes.setText(I18n.get("help.report.details", inicio, fim,
                diagnostico.versaoAplicacao(), diagnostico.sistemaOperacional())
                + (diagnostico.truncado() ? "\n" + I18n.get("help.report.truncated") : ""));
        previa.setText(diagnostico.conteudo());
        mostrar(true, detalhes, previa);
        mostrarStatus("", false);
        revisar.setDisable(false);
        enviar.setDisable(false);
        // Resizes the window, since the preview area has just become managed and grows the
        // content.
        stage().sizeToScene();
    }

    /**
     * Send is not re-enabled here: `revisar` disabled it, and with `revisado` null it must stay
     * off.
     */
    private void logIndisponivel() {
        revisado = null;
        mostrar(false, detalhes, previa);
        mostrarStatus(I18n.get("help.report.unavailable"), true);
        revisar.setDisable(false);
        stage().sizeToScene();
    }

    private void enviar() {
        // The reference is taken on the JavaFX thread, so clearing `revisado` later (for example
        // on hide) does not change what the background task sends.
        DiagnosticoPreparado copia = Objects.requireNonNull(revisado, "prévia não revisada");
        enviando = true;
        // Cancel is disabled too; combined with `enviando` this leaves no way to close the dialog
        // mid-upload.
        for (Button botao : new Button[]{revisar, enviar, continuarSemLog, cancelar}) {
            botao.setDisable(true);
        }
        mostrarStatus(I18n.get("help.report.sending"), false);
        Task<ReportarProblemaUseCase.ResultadoEnvio> tarefa = new Task<>() {
            @Override
            protected ReportarProblemaUseCase.ResultadoEnvio call() {
                return useCase.enviar(copia);
            }
        };
        tarefa.setOnSucceeded(e -> concluirEnvio(tarefa.getValue()));
        tarefa.setOnFailed(e -> {
            LOG.log(Level.WARNING, "Falha inesperada ao enviar o diagnóstico", tarefa.getException());
            // An unexpected exception is mapped to FALHOU with no form, so the user gets the same
            // failure message and retry path.
            concluirEnvio(new ReportarProblemaUseCase.ResultadoEnvio(
                    ReportarProblemaUseCase.Status.FALHOU, null));
        });
        executar(tarefa, "mp3d-support-upload");
    }

    /**
     * On ENVIADO, review and send are hidden and the returned form is opened; if the browser
     * fails, the dialog stays open showing the link. Any other status re-enables both actions,
     * relabels Send as retry and Cancel as close, and shows an error.
     */
    private void concluirEnvio(ReportarProblemaUseCase.ResultadoEnvio resultado) {
        enviando = false;
        continuarSemLog.setDisable(false);
        cancelar.setDisable(false);
        if (resultado.status() == ReportarProblemaUseCase.Status.ENVIADO) {
            mostrar(false, revisar, enviar);
            abrir(resultado.formulario());
            return;
        }
        revisar.setDisable(false);
        enviar.setDisable(false);
        enviar.setText(I18n.get("help.report.retry"));
        cancelar.setText(I18n.get("btn.close"));
        // NAO_CONFIRMADO gets its own message; every other non-sent status uses the generic send
        // failure.
        mostrarStatus(I18n.get(resultado.status() == ReportarProblemaUseCase.Status.NAO_CONFIRMADO
                ? "help.report.notConfirmed" : "help.report.sendFailed"), true);
    }

    /**
     * The dialog closes only after the browser has actually been handed the URI; otherwise the
     * link fallback stays visible.
     */
    private void abrir(URI formulario) {
        if (navegar(formulario)) {
            close();
        }
    }

    /**
     * `Desktop.getDesktop()` throws UnsupportedOperationException on platforms without desktop
     * support, so that case is caught together with browse I/O errors.
     */
    private boolean navegar(URI url) {
        try {
            Desktop.getDesktop().browse(url);
            return true;
        } catch (IOException | UnsupportedOperationException falha) {
            LOG.log(Level.INFO, "Navegador padrão indisponível", falha);
            link.setText(url.toString());
            mostrar(true, link, abrirNovamente, copiarLink);
            mostrarStatus(I18n.get("help.report.browserFailed"), true);
            // The URL text is preselected so the user can copy it manually right away.
            link.selectAll();
            stage().sizeToScene();
            return false;
        }
    }
}
