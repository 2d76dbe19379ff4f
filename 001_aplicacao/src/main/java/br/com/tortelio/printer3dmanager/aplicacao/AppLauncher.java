/*
 * Starts the desktop app and routes it from a splash screen to the trial terms, license activation
 * or main workspace. init prepares the log directories before start runs. start shows a splash
 * while startup runs on a two-thread background pool. When it finishes, the result chooses the
 * next screen, and every later license task reads the Spring context that the startup result
 * stored in springContext. Work that calls use cases runs on the pool, while screens are changed
 * only in the tasks' success and failure handlers on the JavaFX thread. The aguardandoProximaTela
 * flag keeps the window-count listener from exiting while a retry is still running.
 */
package br.com.tortelio.printer3dmanager.aplicacao;

import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.ConfiguracaoLicenciamentoDesktop;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.WorkspaceView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.licenciamento.LicencaBloqueadaDialog;
import br.com.tortelio.printer3dmanager.aplicacao.ui.licenciamento.TermosTrialView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.splashview.SplashView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.splashview.StartupOrchestrator;
import br.com.tortelio.printer3dmanager.aplicacao.ui.splashview.StartupResult;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.TermosTrial;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.FalhaArmazenamentoInstalacaoException;
import br.com.tortelio.printer3dmanager.usecase.instalacao.RegistrarStartupInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AutenticarUsuarioValidarLicencaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ConsolidarConcessaoTrialUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RecuperarInstalacaoNaoReconhecidaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarAceiteTermosInput;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarAceiteTermosInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarRecusaTermosInput;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarRecusaTermosInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ResultadoAtivacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ResultadoSincronizacaoCadastro;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ResultadoVerificacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.SincronizarCadastroInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusAtivacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusSincronizacaoCadastro;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusVerificacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.VerificarValidadeLicencaAtualUseCase;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.context.ConfigurableApplicationContext;

public class AppLauncher extends Application {

  private static final Logger LOG = Logger.getLogger(AppLauncher.class.getName());
  /**
   * Makes daemon threads so that a background task still running cannot keep the JVM alive once
   * JavaFX exits.
   */
  private static final class DaemonThreadFactory implements ThreadFactory {
    private final AtomicInteger sequencia = new AtomicInteger();

    @Override
    public Thread newThread(Runnable tarefa) {
      // incrementAndGet starts at 1, so the pool's two threads are named mp3d-background-1 and
      // mp3d-background-2.
      Thread thread = new Thread(tarefa, "mp3d-background-" + sequencia.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  }

  /** Executor das tarefas de inicialização e licenciamento fora da thread JavaFX. */
  private final ExecutorService tarefasSegundoPlano =
      Executors.newFixedThreadPool(2, new DaemonThreadFactory());

  /**
   * Stays null until the startup task succeeds. It is assigned on the JavaFX thread before any
   * terms or license task is submitted, and those tasks then read it from pool threads. stop
   * checks for null because startup may have failed.
   */
  private ConfigurableApplicationContext springContext;
  /**
   * True only while the task started by verificarNovamente is running. At that point the alert has
   * closed and no window may be open, so the empty-window listener must not exit.
   */
  private boolean aguardandoProximaTela;

  /**
   * Runs before start. It creates the folder chain MakerProfit3D/logs/archived under the user's
   * home directory, and createDirectories does nothing for folders that already exist. It then
   * publishes the logs path as the APP_LOG_DIR system property, so anything read afterwards that
   * refers to it finds an existing directory.
   */
  @Override
  public void init() throws Exception {
    Path baseDir = Path.of(System.getProperty("user.home"), "MakerProfit3D");
    Files.createDirectories(baseDir);
    Path logsDir = baseDir.resolve("logs");
    Files.createDirectories(logsDir);
    Files.createDirectories(logsDir.resolve("archived"));
    System.setProperty("APP_LOG_DIR", logsDir.toString());
  }

  /**
   * requireNonNull fails fast with a NullPointerException if the stylesheet is missing from the
   * classpath, instead of silently leaving the scene unstyled.
   */
  private static void aplicarEstilos(Scene scene) {
    // aplica o BootstrapFX e o estilo da aplicação à cena
    scene
        .getStylesheets()
        .addAll(
            BootstrapFX.bootstrapFXStylesheet(),
            Objects.requireNonNull(AppLauncher.class.getResource("/style/style.css"))
                .toExternalForm());
  }

  /**
   * Lets only CONFIRMADO and JA_CONFIRMADO pass. Any other status throws. Because this is called
   * inside the aceitarTermos task, the exception reaches that task's failure handler, which shows
   * the save error on the terms screen.
   */
  private static void exigirCadastroTrialConfirmado(ResultadoSincronizacaoCadastro sincronizacao) {
    if (sincronizacao.status() != StatusSincronizacaoCadastro.CONFIRMADO
        && sincronizacao.status() != StatusSincronizacaoCadastro.JA_CONFIRMADO) {
      // Takes the last error code of the remote record. It falls back to SEM_CODIGO when no record
      // was found or the code is blank, so a status of e.g. PENDENTE with no record yields the
      // message "status=PENDENTE, codigo=SEM_CODIGO".
      String codigo =
          sincronizacao
              .cadastroEncontrado()
              .map(cadastro -> cadastro.ultimoCodigoErro())
              .filter(valor -> !valor.isBlank())
              .orElse("SEM_CODIGO");
      throw new IllegalStateException(
          "cadastro remoto do TRIAL não confirmado: status="
              + sincronizacao.status()
              + ", codigo="
              + codigo);
    }
  }

  /**
   * Shows the trial terms in the main stage, whose accept and decline actions start the background
   * tasks below.
   */
  private void mostrarTermos(Stage stage, StartupResult result) {
    TermosTrial termos = Objects.requireNonNull(result.termos(), "termos não carregados");
    // The callbacks need the view that they are passed into, so they read it through a one-element
    // array. The array is filled right after construction, before the stage is shown and any
    // button can fire.
    TermosTrialView[] referenciaTela = new TermosTrialView[1];
    TermosTrialView tela =
        new TermosTrialView(
            termos,
            () -> aceitarTermos(stage, result, referenciaTela[0]),
            () -> recusarTermos(result, referenciaTela[0]));
    referenciaTela[0] = tela;
    Scene scene = new Scene(tela, 980, 760);
    aplicarEstilos(scene);
    stage.setTitle(I18n.get("termsTrial.title"));
    stage.setScene(scene);
    stage.setMinWidth(760);
    stage.setMinHeight(620);
    stage.setMaximized(false);
    stage.show();
  }

  /**
   * showAndWait blocks until the user clicks Exit. If the alert cannot be shown, the failure is
   * only logged, and the finally block still ends the application in every case.
   */
  private static void encerrarComErro(String mensagem) {
    try {
      ButtonType sair =
          new ButtonType(I18n.get("license.action.exit"), ButtonBar.ButtonData.CANCEL_CLOSE);
      Alert alerta = new Alert(Alert.AlertType.ERROR, mensagem, sair);
      alerta.setTitle(I18n.get("splashView.startFailure"));
      alerta.setHeaderText(I18n.get("splashView.startFailure"));
      alerta.showAndWait();
    } catch (RuntimeException falhaAlerta) {
      LOG.log(Level.WARNING, "Não foi possível exibir a falha de inicialização", falhaAlerta);
    } finally {
      Platform.exit();
    }
  }

  @Override
  public void start(Stage stage) {
    // The splash stage closes before the next window opens, so implicit exit would end the app in
    // that gap. Exiting is handled instead by the close handler and the window-list listener
    // below.
    Platform.setImplicitExit(false);
    stage.setOnCloseRequest(evento -> Platform.exit());
    Window.getWindows()
        .addListener(
            (ListChangeListener<Window>)
                mudanca ->
                    Platform.runLater(
                        () -> {
                          if (Window.getWindows().isEmpty() && !aguardandoProximaTela) {
                            Platform.exit();
                          }
                        }));
    // Applies to the JavaFX thread only. A failure is always logged, but the error alert and exit
    // happen only while the main stage is not yet showing, so later screens stay open after a
    // logged failure.
    Thread.currentThread()
        .setUncaughtExceptionHandler(
            (thread, falha) -> {
              LOG.log(Level.SEVERE, "Falha não tratada na thread JavaFX", falha);
              if (!stage.isShowing()) {
                encerrarComErro(mensagemFalhaStartup(falha));
              }
            });
    // Define o icone da janela do aplicativo
    for (int tamanho :
        new int[] {16, 24, 32, 48, 64, 128, 256}) { // tamanhos comuns para ícones de janela
      Image icone =
          new Image(
              Objects.requireNonNull(
                      AppLauncher.class.getResource("/images/logo/app-icone-" + tamanho + ".png"))
                  .toExternalForm());
      stage.getIcons().add(icone);
    }
    // Copies the main stage's icons to every stage opened later that has none of its own, such as
    // the splash, alerts and license dialogs. This listener is added before the splash stage is
    // created, so the splash also gets them.
    Window.getWindows()
        .addListener(
            (ListChangeListener<Window>)
                mudanca -> {
                  while (mudanca.next()) {
                    for (Window janela : mudanca.getAddedSubList()) {
                      if (janela instanceof Stage outra && outra.getIcons().isEmpty()) {
                        outra.getIcons().setAll(stage.getIcons());
                      }
                    }
                  }
                });
    // The transparent fill and TRANSPARENT stage style let the splash show without window
    // decorations. The same two stylesheets as aplicarEstilos are added directly here.
    SplashView splash = new SplashView();
    Scene splashScene = new Scene(splash, 620, 430);
    splashScene.setFill(Color.TRANSPARENT);
    splashScene
        .getStylesheets()
        .addAll(
            BootstrapFX.bootstrapFXStylesheet(),
            Objects.requireNonNull(AppLauncher.class.getResource("/style/style.css"))
                .toExternalForm());
    transicao(splash);
    Stage splashStage = new Stage(StageStyle.TRANSPARENT);
    splashStage.setScene(splashScene);
    splashStage.show();

    // call runs on a pool thread. The orchestrator reports progress on a 0–100 scale, and
    // updateProgress and updateMessage hand the values to the JavaFX thread. Checked exceptions
    // are wrapped, and mensagemFalhaStartup later searches the cause chain, so an INST code inside
    // the wrapped exception is still found.
    Task<StartupResult> startupTask =
        new javafx.concurrent.Task<>() {
          @Override
          protected StartupResult call() {
            try {
              StartupOrchestrator orchestrator = new StartupOrchestrator();
              return orchestrator.run(
                  getParameters().getRaw().toArray(new String[0]),
                  (progress, message) -> {
                    updateProgress(progress, 100);
                    updateMessage(message);
                  });
            } catch (Exception e) {
              throw new RuntimeException("Application startup failed", e);
            }
          }
        };
    splash.bind(startupTask);

    startupTask.setOnSucceeded(
        evento -> {
          // The context is stored before either branch, because both the terms path and the
          // license path fetch beans from it in later tasks.
          StartupResult result = startupTask.getValue();
          springContext = result.springContext();
          splashStage.close();
          if (result.situacaoAceite().liberarTrabalho()) {
            tratarResultadoLicenca(
                stage, result.instalacaoId(), result.resultadoLicenca(), result.workspace());
          } else {
            mostrarTermos(stage, result);
          }
        });
    // Shows the error on the splash and then in a modal alert, and exits once that alert is
    // dismissed.
    startupTask.setOnFailed(
        evento -> {
          Throwable ex = startupTask.getException();
          LOG.log(Level.SEVERE, "Falha na inicialização", ex);
          splash.showError(mensagemFalhaStartup(ex));
          encerrarComErro(mensagemFalhaStartup(ex));
        });

    // Submitted only after the success and failure handlers are attached.
    tarefasSegundoPlano.execute(startupTask);
  }

  /**
   * The background task records acceptance and then synchronises the remote registration. It
   * requires that registration to be confirmed, consolidates the trial grant, rejects an
   * unavailable validation, and finally prepares access. Any exception along this chain leaves the
   * terms screen open with an error so the user can accept again.
   */
  private void aceitarTermos(Stage stage, StartupResult result, TermosTrialView tela) {
    tela.setProcessando(true);
    javafx.concurrent.Task<AcessoInicializado> tarefa =
        new javafx.concurrent.Task<>() {
          @Override
          protected AcessoInicializado call() {
            ConfiguracaoLicenciamentoDesktop configuracao =
                springContext.getBean(ConfiguracaoLicenciamentoDesktop.class);
            springContext
                .getBean(RegistrarAceiteTermosInstalacaoUseCase.class)
                .executar(
                    new RegistrarAceiteTermosInput(
                        result.instalacaoId(),
                        result.termos(),
                        AppVersionResolver.resolve(),
                        configuracao.plataforma(),
                        configuracao.destino()));
            ResultadoSincronizacaoCadastro sincronizacao =
                springContext
                    .getBean(SincronizarCadastroInstalacaoUseCase.class)
                    .executar(result.instalacaoId(), configuracao.destino());
            exigirCadastroTrialConfirmado(sincronizacao);
            ResultadoVerificacaoLicenca verificacao =
                springContext.getBean(ConsolidarConcessaoTrialUseCase.class).executar(sincronizacao);
            // After a confirmed remote grant, an unavailable validation means the local state
            // could not be written or read. Failing here keeps the user on the terms screen
            // instead of routing to the retry alert.
            if (verificacao.status() == StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL) {
              throw new IllegalStateException(
                  "concessão do TRIAL confirmada, mas não pôde ser persistida ou avaliada");
            }
            return prepararAcesso(verificacao);
          }
        };
    tarefa.setOnSucceeded(
        evento -> {
          // The processing state is cleared in both handlers, so the terms screen becomes usable
          // again whichever way the task ends.
          tela.setProcessando(false);
          AcessoInicializado acesso = tarefa.getValue();
          tratarResultadoLicenca(
              stage, result.instalacaoId(), acesso.resultado(), acesso.workspace());
        });
    tarefa.setOnFailed(
        evento -> {
          LOG.log(
              Level.SEVERE,
              "Falha ao registrar aceite dos termos",
              tarefa.getException());
          tela.setProcessando(false);
          tela.mostrarErro(I18n.get("termsTrial.saveError"));
        });
    tarefasSegundoPlano.execute(tarefa);
  }

  /**
   * Runs on a pool thread. The workspace bean is fetched and the startup recorded only when
   * liberarAcesso is true; otherwise the workspace is null. If the status still asks for the
   * workspace in that case, tratarResultadoLicenca throws a NullPointerException.
   */
  private AcessoInicializado prepararAcesso(ResultadoVerificacaoLicenca verificacao) {
    WorkspaceView workspace = null;
    if (verificacao.liberarAcesso()) {
      workspace = springContext.getBean(WorkspaceView.class);
      springContext
          .getBean(RegistrarStartupInstalacaoUseCase.class)
          .executar(AppVersionResolver.resolve());
    }
    return new AcessoInicializado(verificacao, workspace);
  }

  /**
   * Both outcomes exit the application. A failure to record the refusal is only logged and does
   * not keep the app open.
   */
  private void recusarTermos(StartupResult result, TermosTrialView tela) {
    tela.setProcessando(true);
    javafx.concurrent.Task<Void> tarefa =
        new javafx.concurrent.Task<>() {
          @Override
          protected Void call() {
            springContext
                .getBean(RegistrarRecusaTermosInstalacaoUseCase.class)
                .executar(
                    new RegistrarRecusaTermosInput(
                        result.instalacaoId(),
                        result.termos(),
                        AppVersionResolver.resolve()));
            return null;
          }
        };
    tarefa.setOnSucceeded(evento -> Platform.exit());
    tarefa.setOnFailed(
        evento -> {
          LOG.log(Level.WARNING, "Falha ao registrar recusa dos termos", tarefa.getException());
          Platform.exit();
        });
    tarefasSegundoPlano.execute(tarefa);
  }

  /**
   * Built at 1400×900 and then maximized, which sets the size restored when the user leaves
   * maximized mode. The new-version check starts only once the workspace is on screen.
   */
  private void mostrarWorkspace(Stage stage, WorkspaceView workspace) {
    Scene mainScene = new Scene(workspace, 1400, 900);
    aplicarEstilos(mainScene);
    stage.setScene(mainScene);
    stage.setMaximized(true);
    stage.show();
    workspace.verificarNovaVersaoEmSegundoPlano();
  }

  /**
   * Runs on the JavaFX thread and maps the verification status to the next screen. The statuses
   * that show the workspace require a loaded workspace. The expired, absent, invalid and
   * unrecognised-installation statuses all lead to the same activation dialog.
   */
  private void tratarResultadoLicenca(
      Stage stage,
      IdentificadorInstalacao instalacaoId,
      ResultadoVerificacaoLicenca resultado,
      WorkspaceView workspace) {
    Objects.requireNonNull(resultado, "resultado da licença é obrigatório");
    switch (resultado.status()) {
      case ACESSO_LIBERADO -> mostrarWorkspace(stage, Objects.requireNonNull(workspace, "workspace não carregado"));
      case AVISO_TRIAL ->
          mostrarAvisoTrial(
              stage,
              Objects.requireNonNull(workspace, "workspace não carregado"),
              resultado.diasRestantesEncontrados().orElseThrow());
      case LICENCA_VENCIDA, LICENCA_AUSENTE, LICENCA_INVALIDA, INSTALACAO_NAO_RECONHECIDA ->
          mostrarAtivacao(stage, instalacaoId, resultado);
      case VALIDACAO_INDISPONIVEL -> mostrarValidacaoIndisponivel(stage, instalacaoId);
      default -> {}
    }
  }

  /**
   * The close request is consumed while no button was chosen, so only the Continue button
   * dismisses the warning. The workspace is shown only after it closes. The day count, e.g. 5,
   * fills the placeholder of license.warning.message.
   */
  private void mostrarAvisoTrial(Stage stage, WorkspaceView workspace, int dias) {
    ButtonType continuar =
        new ButtonType(I18n.get("license.action.continue"), ButtonBar.ButtonData.OK_DONE);
    Alert alerta = new Alert(Alert.AlertType.WARNING);
    alerta.setTitle(I18n.get("license.warning.title"));
    alerta.setHeaderText(I18n.get("license.warning.header"));
    alerta.setContentText(I18n.get("license.warning.message", dias));
    alerta.getButtonTypes().setAll(continuar);
    alerta.setOnCloseRequest(
        evento -> {
          if (alerta.getResult() == null) {
            evento.consume();
          }
        });
    alerta.showAndWait();
    mostrarWorkspace(stage, workspace);
  }

  /**
   * Desktop.browse throws IOException or UnsupportedOperationException when no browser can be
   * opened. The dialog then displays the login URL instead, and the update is posted with runLater
   * because the dialog may only be changed on the JavaFX thread.
   */
  private static void abrirNavegador(URI url, LicencaBloqueadaDialog dialog) {
    try {
      Desktop.getDesktop().browse(url);
    } catch (IOException | UnsupportedOperationException falha) {
      Platform.runLater(() -> dialog.mostrarUrlLogin(url.toString()));
    }
  }

  /**
   * Shows the localized expiry date only for LICENCA_VENCIDA when a license with a non-null end
   * exists. The date is formatted in MEDIUM style for the I18n locale and the system time zone.
   * Every other case uses the generic blocked message.
   */
  private String mensagemBloqueio(ResultadoVerificacaoLicenca resultado) {
    if (resultado.status() == StatusVerificacaoLicenca.LICENCA_VENCIDA
        && resultado.licencaEncontrada().flatMap(licenca -> Optional.ofNullable(licenca.termino()))
            .isPresent()) {
      String data =
          DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
              .withLocale(I18n.getLocale())
              .format(resultado.licencaEncontrada().orElseThrow().termino().atZone(ZoneId.systemDefault()));
      return I18n.get("license.expired.message", data);
    }
    return I18n.get("license.blocked.message");
  }

  /**
   * The dialog's callbacks need both the dialog and the latest login task, and neither exists yet
   * when the lambdas are built, so both are held in one-element arrays. Login stores the task it
   * starts, cancel interrupts that task with cancel(true) and clears the waiting state, and the
   * third action exits.
   */
  private void mostrarAtivacao(
      Stage stage, IdentificadorInstalacao instalacaoId, ResultadoVerificacaoLicenca resultado) {
    String mensagem = mensagemBloqueio(resultado);
    LicencaBloqueadaDialog[] referencia = new LicencaBloqueadaDialog[1];
    Task<AtivacaoInicializada>[] tentativa = new Task[1];
    LicencaBloqueadaDialog dialog =
        new LicencaBloqueadaDialog(
            stage,
            mensagem,
            () -> tentativa[0] = entrarNoNavegador(stage, instalacaoId, referencia[0]),
            () -> {
              tentativa[0].cancel(true);
              referencia[0].setAguardando(false);
            },
            Platform::exit);
    referencia[0] = dialog;
    dialog.show();
  }

  /**
   * Returns the submitted task so that the dialog's cancel action can stop it. A cancelled task
   * fires neither handler below, which is why the cancel action itself clears the waiting state.
   */
  private Task<AtivacaoInicializada> entrarNoNavegador(
      Stage stage, IdentificadorInstalacao instalacaoId, LicencaBloqueadaDialog dialog) {
    dialog.setAguardando(true);
    Task<AtivacaoInicializada> tarefa =
        new Task<>() {
          @Override
          protected AtivacaoInicializada call() {
            ResultadoAtivacaoLicenca ativacao =
                springContext
                    .getBean(AutenticarUsuarioValidarLicencaUseCase.class)
                    .executar(
                        instalacaoId,
                        AppVersionResolver.resolve(),
                        url -> abrirNavegador(url, dialog));
            WorkspaceView workspace = null;
            // Loads the workspace and records the startup only for ATIVADA, keeping the other
            // outcomes free of those side effects.
            if (ativacao.status() == StatusAtivacaoLicenca.ATIVADA) {
              workspace = springContext.getBean(WorkspaceView.class);
              springContext
                  .getBean(RegistrarStartupInstalacaoUseCase.class)
                  .executar(AppVersionResolver.resolve());
            }
            return new AtivacaoInicializada(ativacao, workspace);
          }
        };
    tarefa.setOnSucceeded(
        evento -> {
          dialog.setAguardando(false);
          AtivacaoInicializada inicializada = tarefa.getValue();
          // Only ATIVADA closes the dialog. The rejected, unavailable and save-failure outcomes
          // keep it open with a message so the user can try again, and other statuses just clear
          // the waiting state.
          switch (inicializada.resultado().status()) {
            case ATIVADA -> {
              dialog.close();
              mostrarWorkspace(stage, Objects.requireNonNull(inicializada.workspace()));
            }
            case CHAVE_RECUSADA ->
                dialog.mostrarErro(I18n.get("license.login.rejected"));
            case VALIDACAO_INDISPONIVEL ->
                dialog.mostrarErro(I18n.get("license.validation.unavailable"));
            case FALHA_GRAVACAO ->
                dialog.mostrarErro(I18n.get("license.activation.saveError"));
            default -> {}
          }
        });
    // The exception is only logged. The user sees the same generic unavailable message as for a
    // VALIDACAO_INDISPONIVEL result.
    tarefa.setOnFailed(
        evento -> {
          LOG.log(
              Level.WARNING,
              "Falha sanitizada ao validar licença pelo login",
              tarefa.getException());
          dialog.setAguardando(false);
          dialog.mostrarErro(I18n.get("license.validation.unavailable"));
        });
    tarefasSegundoPlano.execute(tarefa);
    return tarefa;
  }

  /**
   * Consuming the close request while no button was chosen leaves Retry and Exit as the only ways
   * out, and an empty result counts as Exit. Retry leads to verificarNovamente, whose failure
   * handler calls this method again, so the loop repeats until a check succeeds or the user exits.
   */
  private void mostrarValidacaoIndisponivel(Stage stage, IdentificadorInstalacao instalacaoId) {
    ButtonType tentar =
        new ButtonType(I18n.get("license.action.retry"), ButtonBar.ButtonData.OK_DONE);
    ButtonType sair =
        new ButtonType(I18n.get("license.action.exit"), ButtonBar.ButtonData.CANCEL_CLOSE);
    Alert alerta = new Alert(Alert.AlertType.ERROR);
    alerta.setTitle(I18n.get("license.validation.title"));
    alerta.setHeaderText(I18n.get("license.validation.header"));
    alerta.setContentText(I18n.get("license.validation.unavailable"));
    alerta.getButtonTypes().setAll(tentar, sair);
    alerta.setOnCloseRequest(
        evento -> {
          if (alerta.getResult() == null) {
            evento.consume();
          }
        });
    ButtonType escolha = alerta.showAndWait().orElse(sair);
    if (escolha == tentar) {
      verificarNovamente(stage, instalacaoId);
    } else {
      Platform.exit();
    }
  }

  private void verificarNovamente(Stage stage, IdentificadorInstalacao instalacaoId) {
    javafx.concurrent.Task<AcessoInicializado> tarefa =
        new javafx.concurrent.Task<>() {
          @Override
          protected AcessoInicializado call() {
            // The current-license result is passed through the recovery use case for unrecognised
            // installations, and the result after recovery is the one that decides access.
            ResultadoVerificacaoLicenca verificacao =
                springContext
                    .getBean(VerificarValidadeLicencaAtualUseCase.class)
                    .executar(instalacaoId);
            verificacao =
                springContext
                    .getBean(RecuperarInstalacaoNaoReconhecidaUseCase.class)
                    .executar(
                        verificacao,
                        instalacaoId,
                        springContext.getBean(ConfiguracaoLicenciamentoDesktop.class).destino());
            return prepararAcesso(verificacao);
          }
        };
    tarefa.setOnSucceeded(
        evento -> {
          aguardandoProximaTela = false;
          AcessoInicializado acesso = tarefa.getValue();
          tratarResultadoLicenca(stage, instalacaoId, acesso.resultado(), acesso.workspace());
        });
    tarefa.setOnFailed(
        evento -> {
          aguardandoProximaTela = false;
          LOG.log(Level.WARNING, "Falha ao repetir validação da licença", tarefa.getException());
          mostrarValidacaoIndisponivel(stage, instalacaoId);
        });
    // Set before the task is submitted. When the alert closes, the deferred empty-window check
    // then sees the flag and does not exit. Both handlers clear it before showing the next screen.
    aguardandoProximaTela = true;
    tarefasSegundoPlano.execute(tarefa);
  }

  /**
   * Fades the splash in from fully transparent to opaque over 350 ms.
   */
  private void transicao(SplashView splash) {

    FadeTransition fade = new FadeTransition(Duration.millis(350), splash);
    fade.setFromValue(0);
    fade.setToValue(1);
    fade.play();
  }

  /**
   * Walks the cause chain from the outer exception inward. The first throwable that is a
   * FalhaArmazenamentoInstalacaoException, or whose message matches INST- followed by three digits
   * and an optional colon suffix, has the first eight characters of its message appended. For
   * example, "INST-042: disk full" gives the base message followed by " (INST-042)". Without such
   * a cause, only the base message is returned.
   */
  private static String mensagemFalhaStartup(Throwable falha) {
    for (Throwable atual = falha; atual != null; atual = atual.getCause()) {
      String mensagem = atual.getMessage();
      if (atual instanceof FalhaArmazenamentoInstalacaoException
          || (mensagem != null && mensagem.matches("INST-\\d{3}(:.*)?"))) {
        return I18n.get("appLauncher.startError") + " (" + mensagem.substring(0, 8) + ")";
      }
    }
    return I18n.get("appLauncher.startError");
  }

  /**
   * shutdownNow interrupts running background tasks before the Spring context closes.
   * System.exit(0) in the finally block ends the JVM even if closing the context fails.
   */
  @Override
  public void stop() {
    try {
      tarefasSegundoPlano.shutdownNow();
      if (springContext != null) {
        springContext.close();
      }
    } catch (RuntimeException falha) {
      LOG.log(Level.WARNING, "Falha ao encerrar o contexto da aplicação", falha);
    } finally {
      System.exit(0);
    }
  }

  public static void main(String[] args) {
    launch(args);
  }

  /**
   * Carries a verification result together with the workspace loaded on the pool thread, so the
   * JavaFX handler receives both at once; the workspace is null when access was not granted.
   */
  private record AcessoInicializado(
      ResultadoVerificacaoLicenca resultado, WorkspaceView workspace) {}

  /**
   * Like AcessoInicializado but for the login activation result; the workspace is set only when
   * the status is ATIVADA.
   */
  private record AtivacaoInicializada(
      ResultadoAtivacaoLicenca resultado, WorkspaceView workspace) {}
}
