/*
 * A JavaFX modal dialog for choosing, inspecting, replacing or removing the 3MF file tied to a
 * product. It works either for a stored product (a UUID is given) or in draft mode for a product
 * not yet saved (UUID null, checked by rascunho). Both constructors end in init, which builds the
 * layout, wires the handlers, renders the current file and starts a background analysis. Every new
 * pick, from the chooser or a drop, goes through selecionar: it resets the analysis fields, calls
 * refresh and then analisarAtual, whose result comes back on the FX thread in concluirAnalise. The
 * confirm button stays disabled until atualizarConfirmacao sees a pending change and no blocking
 * analysis state; confirmar and excluir then close with a result record, the use case output or
 * Boolean.TRUE.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.DesktopFileOpener;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.FilamentMetadata;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AnalisarArquivo3mfUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AssociarArquivo3mfProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.ExcluirArquivo3mfProdutoUseCase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal dedicado ao arquivo fonte 3MF associado a um produto.
 *
 * <p>Ele funciona em dois modos: associação a um produto já persistido
 * ({@link #ProdutoArquivo3mfModal(Window, UUID, ArquivoSalvo,
 * AssociarArquivo3mfProdutoUseCase, ExcluirArquivo3mfProdutoUseCase,
 * AnalisarArquivo3mfUseCase)}) ou preparação de arquivo para cadastro de novo produto
 * ({@link #ProdutoArquivo3mfModal(Window, Path, AssociarArquivo3mfProdutoUseCase,
 * ExcluirArquivo3mfProdutoUseCase, AnalisarArquivo3mfUseCase)}).</p>
 *
 * <p>No modo de edição, seleção e substituição entram em vigor somente ao confirmar.
 * No modo de novo produto, a seleção apenas devolve o arquivo escolhido e seus metadados
 * como {@link ResultadoNovoProduto}.</p>
 *
 * <p>Ao abrir o modal com um arquivo associado, ou ao escolhê-lo, a análise
 * roda em background através de {@link AnalisarArquivo3mfUseCase}. No modo de edição, uma análise
 * inválida não bloqueia a substituição. No modo de novo produto, a confirmação exige uma análise
 * concluída com sucesso.</p>
 */
public class ProdutoArquivo3mfModal extends ModalDialog {

  /**
   * Analysis failures and failures to open a file or folder are logged here, while the user sees
   * only an alert.
   */
  private static final Logger LOG =
      Logger.getLogger(ProdutoArquivo3mfModal.class.getName());

  /** Resultado do modo de novo produto; origem e metadados nulos indicam remoção do arquivo. */
  public record ResultadoNovoProduto(Path origem, SlicerMetadata metadata) {}

  /**
   * Null only in draft mode; rascunho() reads it, and it picks the branch taken in
   * alteracaoPendente, concluirAnalise, confirmar and excluir.
   */
  private final UUID produtoUuid;
  /**
   * Always null in draft mode; in edit mode null means no file is linked yet, which disables
   * delete and skips the replace prompt in confirmar.
   */
  private final ArquivoSalvo arquivoAtual;
  private final AssociarArquivo3mfProdutoUseCase associarUseCase;
  private final ExcluirArquivo3mfProdutoUseCase excluirUseCase;
  private final AnalisarArquivo3mfUseCase analisarUseCase;
  /**
   * Used only from background tasks started by abrir, never on the FX thread.
   */
  private final DesktopFileOpener desktopOpener = new DesktopFileOpener();
  /**
   * Its text is switched between select and replace by refresh, depending on whether destino()
   * yields a path.
   */
  private final Button selecionar = button(BootstrapIcons.ARROW_REPEAT, "produtoArquivo3mfModal.selectButton");
  private final Button abrirArquivo = button(BootstrapIcons.BOX_ARROW_UP_RIGHT, "produtoArquivo3mfModal.openFile");
  private final Button abrirPasta = button(BootstrapIcons.FOLDER,
      "produtoArquivo3mfModal.openFolder");
  private final Button excluir = button(BootstrapIcons.TRASH, "btn.delete");
  private final Button cancelar = button(BootstrapIcons.X_CIRCLE, "btn.cancel");
  private final Button confirmar = button(BootstrapIcons.CHECK_CIRCLE, "btn.confirm");
  /**
   * Its state is passed to the associate use case; in edit mode with a saved file, ticking it
   * alone counts as a pending change and makes that saved path the origin.
   */
  private final CheckBox mover = new CheckBox(I18n.get("produtoArquivo3mfModal.moveFileLabel"));
  private final Label nome = new Label();
  private final Label pasta = new Label();
  private final Label disponibilidade = new Label();
  private final Label estadoAnalise = new Label();
  private final Label slicer = new Label();
  private final Label impressora = new Label();
  private final Label tempo = new Label();
  private final Label peso = new Label();
  /**
   * Filament rows and warnings are rebuilt in full on each analysis result or reset.
   */
  private final VBox filamentos = new VBox(6);
  private final VBox avisos = new VBox(4);
  private final VBox content = new VBox(12);
  private final VBox arquivoCard = new VBox(12);
  private final ScrollPane scroll = new ScrollPane(content);
  /**
   * Absolute, normalized path picked in this session and not yet saved; when set it takes
   * precedence over arquivoAtual in destino().
   */
  private Path selecionado;
  /**
   * Path of the most recently started analysis; concluirAnalise drops any result whose file
   * differs from it.
   */
  private Path emAnalise;
  /**
   * Metadata from the last successful analysis; null before that, after a failure or after a new
   * pick, and returned as is in the draft result.
   */
  private SlicerMetadata analise;
  /**
   * True from the start of an analysis until its current result is handled; while true,
   * confirmation is blocked.
   */
  private boolean analisando;
  /**
   * Starts true so that edit mode without a file is not blocked. In draft mode it is set false
   * when the dialog is built or a pick or analysis starts, and becomes true only after success.
   */
  private boolean analiseValida = true;

  /**
   * Cria o modal para editar o arquivo vinculado a um produto existente.
   */
  public ProdutoArquivo3mfModal(
      Window owner,
      UUID produtoUuid,
      ArquivoSalvo arquivoAtual,
      AssociarArquivo3mfProdutoUseCase associarUseCase,
      ExcluirArquivo3mfProdutoUseCase excluirUseCase,
      AnalisarArquivo3mfUseCase analisarUseCase) {
    super(owner, I18n.get("produtoArquivo3mfModal.title"));
    this.produtoUuid = Objects.requireNonNull(produtoUuid);
    this.arquivoAtual = arquivoAtual;
    this.associarUseCase = Objects.requireNonNull(associarUseCase);
    this.excluirUseCase = Objects.requireNonNull(excluirUseCase);
    this.analisarUseCase = Objects.requireNonNull(analisarUseCase);
    // init must run last, because refresh and analisarAtual read produtoUuid, arquivoAtual and
    // selecionado.
    init();
  }

  /**
   * Cria o modal em modo de preparação, sem produto persistido. Um {@code pendente} informado
   * fica imediatamente selecionado.
   */
  public ProdutoArquivo3mfModal(
      Window owner,
      Path pendente,
      AssociarArquivo3mfProdutoUseCase associarUseCase,
      ExcluirArquivo3mfProdutoUseCase excluirUseCase,
      AnalisarArquivo3mfUseCase analisarUseCase) {
    super(owner, I18n.get("produtoArquivo3mfModal.title"));
    // Both nulls put this instance in draft mode for its whole life.
    this.produtoUuid = null;
    this.arquivoAtual = null;
    this.associarUseCase = Objects.requireNonNull(associarUseCase);
    this.excluirUseCase = Objects.requireNonNull(excluirUseCase);
    this.analisarUseCase = Objects.requireNonNull(analisarUseCase);
    // Stored absolute and normalized, like a pick made through selecionar, so the folder label and
    // the returned result use a full path.
    this.selecionado = pendente == null
        ? null
        : pendente.toAbsolutePath().normalize();
    // In draft mode the file is always handed over with the move flag; the box is shown ticked and
    // locked so the user cannot change it.
    this.mover.setSelected(true);
    this.mover.setDisable(true);
    this.analiseValida = false;
    init();
  }

  /**
   * Order matters: the card must exist before drag handlers are set, and analisarAtual runs after
   * refresh so its running message replaces refresh's placeholder. The focus request is deferred
   * with Platform.runLater, out of the constructor.
   */
  private void init() {
    setWidth(820).setMinHeight(680).setResizable(true);
    montarTela();
    ligarEventos();
    refresh();
    rebuild();
    analisarAtual();
    Platform.runLater(content::requestFocus);
  }

  @Override
  protected Node buildTop() {
    FontIcon icon = new FontIcon(BootstrapIcons.FILE_CODE);
    icon.setIconSize(24);
    StackPane iconBox = new StackPane(icon);
    iconBox.getStyleClass().add("arquivo-3mf-header-icon");
    Label title = label("produtoArquivo3mfModal.header", "app-modal-title");
    Label subtitle = label("produtoArquivo3mfModal.subtitle", "app-modal-subtitle");
    subtitle.setWrapText(true);
    VBox texts = new VBox(3, title, subtitle);
    HBox.setHgrow(texts, Priority.ALWAYS);
    HBox header = new HBox(12, iconBox, texts);
    header.getStyleClass().add("app-modal-header");
    header.setAlignment(Pos.CENTER_LEFT);
    header.setPadding(new Insets(0, 0, 12, 0));
    return header;
  }

  @Override
  protected Node buildContent() {
    return scroll;
  }

  @Override
  protected Node buildButtons() {
    // The spacer grows, pushing delete to the left edge and cancel and confirm to the right.
    Region space = spacer();
    HBox footer = new HBox(10, excluir, space, cancelar, confirmar);
    footer.getStyleClass().add("app-modal-footer");
    footer.setAlignment(Pos.CENTER_RIGHT);
    footer.setPadding(new Insets(12, 0, 0, 0));
    return footer;
  }

  /**
   * Stacks three sections in content: the file card with its actions, the move checkbox row, and
   * the data card for analysis results.
   */
  private void montarTela() {
    content.setFocusTraversable(true);
    content.setPadding(new Insets(2));
    content.getStyleClass().add("arquivo-3mf-content");
    scroll.setFitToWidth(true);
    scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scroll.getStyleClass().add("arquivo-3mf-scroll");

    arquivoCard.getStyleClass().add("arquivo-3mf-file-card");
    arquivoCard.setPadding(new Insets(14));
    FontIcon fileIcon = new FontIcon(BootstrapIcons.FILE_CODE);
    fileIcon.setIconSize(28);
    StackPane thumb = new StackPane(fileIcon);
    thumb.getStyleClass().add("arquivo-3mf-thumbnail");
    thumb.setMinSize(64, 64);
    thumb.setMaxSize(64, 64);
    nome.getStyleClass().add("arquivo-3mf-file-name");
    nome.setTextOverrun(OverrunStyle.ELLIPSIS);
    nome.setMaxWidth(Double.MAX_VALUE);
    disponibilidade.getStyleClass().add("arquivo-3mf-availability");
    pasta.getStyleClass().add("arquivo-3mf-folder");
    // A middle ellipsis keeps both the start and the end of a long folder path visible.
    pasta.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
    pasta.setMaxWidth(Double.MAX_VALUE);
    VBox identityText = new VBox(5, nome, disponibilidade, pasta);
    HBox.setHgrow(identityText, Priority.ALWAYS);
    HBox identity = new HBox(12, thumb, identityText);
    identity.setAlignment(Pos.CENTER_LEFT);
    HBox actions = new HBox(8, abrirArquivo, abrirPasta, selecionar);
    arquivoCard.getChildren().addAll(identity, actions);

    mover.getStyleClass().add("arquivo-3mf-move-checkbox");
    Label moveHelp = label("produtoArquivo3mfModal.moveFileHelp", "arquivo-3mf-help");
    moveHelp.setWrapText(true);
    VBox moveRow = new VBox(3, mover, moveHelp);
    moveRow.getStyleClass().add("arquivo-3mf-move-row");
    moveRow.setPadding(new Insets(10, 12, 10, 12));

    Label dataTitle = label("produtoArquivo3mfModal.loadedDataTitle",
        "arquivo-3mf-section-title");
    slicer.getStyleClass().add("arquivo-3mf-slicer-badge");
    HBox dataHeader = new HBox(8, dataTitle, spacer(), slicer);
    dataHeader.setAlignment(Pos.CENTER_LEFT);
    GridPane metrics = new GridPane();
    metrics.setHgap(8);
    metrics.add(metric("produtoArquivo3mfModal.printer", impressora), 0, 0);
    metrics.add(metric("produtoArquivo3mfModal.printTime", tempo), 1, 0);
    metrics.add(metric("produtoArquivo3mfModal.totalWeight", peso), 2, 0);
    // Every metric card may grow, so the three columns share the width.
    metrics.getChildren().forEach(n -> GridPane.setHgrow(n, Priority.ALWAYS));
    Label filamentTitle = label("produtoArquivo3mfModal.filaments",
        "arquivo-3mf-subsection-title");
    estadoAnalise.getStyleClass().add("arquivo-3mf-analysis-state");
    estadoAnalise.setWrapText(true);
    avisos.getStyleClass().add("arquivo-3mf-warnings");
    VBox dataCard = new VBox(10, dataHeader, estadoAnalise, metrics, filamentTitle, filamentos,
        avisos);
    dataCard.getStyleClass().add("arquivo-3mf-data-card");
    dataCard.setPadding(new Insets(14));

    content.getChildren().addAll(arquivoCard, moveRow, dataCard);
    for (Button b : List.of(selecionar, abrirArquivo, abrirPasta)) {
      b.getStyleClass().add("arquivo-3mf-secondary-button");
    }
    excluir.getStyleClass().add("arquivo-3mf-danger-button");
    cancelar.getStyleClass().add("app-button-cancel");
    confirmar.getStyleClass().add("app-button-save");
    // Enter triggers confirm, but only while atualizarConfirmacao leaves it enabled.
    confirmar.setDefaultButton(true);
    abrirArquivo.setTooltip(new Tooltip(I18n.get("produtoArquivo3mfModal.openFileTooltip")));
    abrirPasta.setTooltip(new Tooltip(I18n.get("produtoArquivo3mfModal.openFolderTooltip")));
    selecionar.setTooltip(new Tooltip(I18n.get("produtoArquivo3mfModal.fileChooserTitle")));
    excluir.setTooltip(new Tooltip(I18n.get("produtoArquivo3mfModal.deleteTitle")));
  }

  /**
   * Wraps a caption above a value label; the label is a field that later analysis results
   * overwrite.
   */
  private VBox metric(String key, Label nodeValue) {
    Label caption = label(key, "arquivo-3mf-metric-label");
    nodeValue.getStyleClass().add("arquivo-3mf-metric-value");
    nodeValue.setWrapText(true);
    VBox box = new VBox(4, caption, nodeValue);
    box.getStyleClass().add("arquivo-3mf-metric-card");
    box.setMaxWidth(Double.MAX_VALUE);
    box.setPadding(new Insets(10));
    return box;
  }

  private void ligarEventos() {
    // Only the file card accepts dropped files.
    configurarDrag(arquivoCard);
    selecionar.setOnAction(e -> escolher());
    abrirArquivo.setOnAction(e -> abrir(false));
    abrirPasta.setOnAction(e -> abrir(true));
    cancelar.setOnAction(e -> close());
    excluir.setOnAction(e -> excluir());
    confirmar.setOnAction(e -> confirmar());
    // Toggling the checkbox can change alteracaoPendente in edit mode, so the confirm state is
    // re-evaluated.
    mover.selectedProperty()
        .addListener((observable, oldValue, newValue) -> atualizarConfirmacao());
  }

  /**
   * Shows the pending pick first, then the saved file, then an empty prompt. Example: in edit mode
   * with a saved file missing on disk, the status reads missing, but the open buttons stay enabled
   * because destino() is non-null; abrir then warns.
   */
  private void refresh() {
    Path target = destino();
    if (selecionado != null) {
      identificar(selecionado.getFileName().toString(),
          selecionado,
          Files.isRegularFile(selecionado)
              ? "produtoArquivo3mfModal.pendingFileStatus"
              : "produtoArquivo3mfModal.missingFileStatus");
    } else if (arquivoAtual != null) {
      identificar(arquivoAtual.nomeOriginal(),
          target,
          Files.isRegularFile(target)
              ? "produtoArquivo3mfModal.availableFileStatus"
              : "produtoArquivo3mfModal.missingFileStatus");
    } else {
      nome.setText(I18n.get("produtoArquivo3mfModal.dropFileLabel"));
      nome.setTooltip(null);
      disponibilidade.setText(I18n.get("produtoArquivo3mfModal.noFileStatus"));
      pasta.setText(I18n.get("produtoArquivo3mfModal.noFileHelp"));
      pasta.setTooltip(null);
    }
    // Set whenever a path is known, whether or not the file exists.
    boolean temDestino = target != null;
    abrirArquivo.setDisable(!temDestino);
    abrirPasta.setDisable(!temDestino);
    // Draft mode needs a pending pick to discard; edit mode needs a saved file to delete.
    excluir.setDisable(rascunho() ? selecionado == null : arquivoAtual == null);
    selecionar.setText(I18n.get(temDestino
        ? "produtoArquivo3mfModal.replaceButton"
        : "produtoArquivo3mfModal.selectButton"));
    // With a target the data card is left for analisarAtual to fill; without one it is reset here.
    if (!temDestino) {
      dadosVazios(I18n.get("produtoArquivo3mfModal.noData"));
    }
    atualizarConfirmacao();
  }

  /**
   * A path with no parent, such as a root, shows the not-informed text as its folder.
   */
  private void identificar(String filename, Path path, String statusKey) {
    nome.setText(filename);
    nome.setTooltip(new Tooltip(filename));
    disponibilidade.setText(I18n.get(statusKey));
    Path parent = path.getParent();
    String folder = parent == null ? ausente() : parent.toString();
    pasta.setText(I18n.get("produtoArquivo3mfModal.folder", folder));
    pasta.setTooltip(new Tooltip(path.toString()));
  }

  private void atualizarConfirmacao() {
    // Confirmation needs a pending change, no running analysis and an analysis not marked invalid.
    confirmar.setDisable(!alteracaoPendente() || analisando || !analiseValida);
  }

  /**
   * && binds before ||. Example: edit mode, no new pick, saved file present and mover ticked gives
   * true; with mover unticked it gives false.
   */
  private boolean alteracaoPendente() {
    return rascunho()
        ? selecionado != null
        : selecionado != null || arquivoAtual != null && mover.isSelected();
  }

  /**
   * The pending pick wins; otherwise the saved file's absolute, normalized path; null when neither
   * exists.
   */
  private Path destino() {
    return selecionado != null
        ? selecionado
        : arquivoAtual == null ? null : arquivoAtual.pathAbsoluto().toAbsolutePath().normalize();
  }

  /**
   * A missing or non-regular file starts nothing and leaves the labels as refresh set them. With
   * no executor, supplyAsync uses the common ForkJoinPool; the callback runs off the FX thread, so
   * the result is passed back with Platform.runLater.
   */
  private void analisarAtual() {
    Path file = destino();
    if (file == null || !Files.isRegularFile(file)) {
      return;
    }
    emAnalise = file;
    analisando = true;
    if (rascunho()) {
      analiseValida = false;
    }
    dadosVazios(I18n.get("produtoArquivo3mfModal.analysisRunning"));
    atualizarConfirmacao();
    CompletableFuture.supplyAsync(() -> analisarUseCase.executar(file))
        .whenComplete((metadata, error) ->
            Platform.runLater(
                () -> concluirAnalise(file, metadata, error)));
  }

  /**
   * Both checks must match or the result is dropped and the newer run's flags stay. Example: pick
   * A, then B before A finishes; A's result arrives with emAnalise equal to B and is ignored.
   */
  private void concluirAnalise(Path file, SlicerMetadata metadata, Throwable error) {
    // Ignora resultados de análises já substituídas por outra seleção
    if (!Objects.equals(file, emAnalise) || !Objects.equals(file, destino())) {
      return;
    }
    analisando = false;
    if (error == null) {
      analise = metadata;
      analiseValida = true;
      mostrarMetadata(metadata);
    } else {
      analise = null;
      // A failure blocks confirmation only in draft mode; in edit mode replacement is still
      // allowed.
      analiseValida = !rascunho();
      dadosVazios(I18n.get("produtoArquivo3mfModal.analysisInvalid"));
      LOG.log(Level.WARNING, "Falha ao analisar arquivo 3MF " + file, error);
      // An alert appears in draft mode or for a fresh pick; a failed analysis of the saved file
      // when the dialog opens in edit mode is only logged and shown as the invalid message.
      if (rascunho() || selecionado != null) {
        erro("produtoArquivo3mfModal.analysisError", exception(error));
      }
    }
    atualizarConfirmacao();
  }

  /**
   * Hides the state label and fills each metric; a missing slicer, printer or metrics object shows
   * the not-informed text instead.
   */
  private void mostrarMetadata(SlicerMetadata m) {
    estadoAnalise.setManaged(false);
    estadoAnalise.setVisible(false);
    slicer.setText(m.slicer() == null ? ausente() : juntar(m.slicer().name(), m.slicer().version()));
    impressora.setText(m.printer() == null ? ausente() : texto(m.printer().model()));
    tempo.setText(
        formatarDuracao(m.metrics() == null ? null : m.metrics().estimatedTime()));
    peso.setText(formatarPeso(m.metrics() == null ? null : m.metrics().totalWeightG()));
    filamentos.getChildren().clear();
    if (m.filaments().isEmpty()) {
      filamentos.getChildren().add(muted(ausente()));
    } else {
      m.filaments().forEach(f -> filamentos.getChildren().add(filamento(f)));
    }
    avisos.getChildren().clear();
    m.warnings()
        .forEach(w -> {
          Label l = new Label("⚠ " + w);
          l.setWrapText(true);
          avisos.getChildren().add(l);
        });
    // An empty warning list leaves the box unmanaged, so it takes no space in the layout.
    avisos.setManaged(!m.warnings().isEmpty());
    avisos.setVisible(!m.warnings().isEmpty());
  }

  /**
   * Resets every data label to the not-informed text and shows the message in the state label.
   */
  private void dadosVazios(String message) {
    estadoAnalise.setText(message);
    estadoAnalise.setManaged(true);
    estadoAnalise.setVisible(true);
    slicer.setText(ausente());
    impressora.setText(ausente());
    tempo.setText(ausente());
    peso.setText(ausente());
    filamentos.getChildren().setAll(muted(ausente()));
    avisos.getChildren().clear();
    avisos.setManaged(false);
    avisos.setVisible(false);
  }

  /**
   * Material and colour stack on the left and the growing description pushes the used weight to
   * the right edge.
   */
  private HBox filamento(FilamentMetadata f) {
    Label material = new Label(texto(f.material()));
    material.getStyleClass().add("arquivo-3mf-filament-material");
    Label color = new Label(I18n.get("produtoArquivo3mfModal.filamentColor",
        texto(f.colorHex())));
    color.getStyleClass().add("arquivo-3mf-filament-detail");
    VBox desc = new VBox(2, material, color);
    HBox.setHgrow(desc, Priority.ALWAYS);
    Label weight = new Label(formatarPeso(f.usedWeightG()));
    weight.getStyleClass().add("arquivo-3mf-filament-weight");
    HBox row = new HBox(10, desc, weight);
    row.getStyleClass().add("arquivo-3mf-filament-row");
    row.setAlignment(Pos.CENTER_LEFT);
    row.setPadding(new Insets(7, 9, 7, 9));
    return row;
  }

  /**
   * Folder mode opens the parent of destino(). Existence is checked first so a missing target
   * gives a warning without starting a task. The desktop call runs off the FX thread; checked
   * exceptions are wrapped in CompletionException to leave the lambda, and unwrap recovers them.
   */
  private void abrir(boolean folder) {
    Path file = destino();
    Path target = folder && file != null ? file.getParent() : file;
    boolean exists = folder
        ? target != null && Files.isDirectory(target)
        : target != null && Files.isRegularFile(target);
    if (!exists) {
      aviso(folder ? "produtoArquivo3mfModal.folderNotFound" : "produtoArquivo3mfModal.fileNotFound");
      return;
    }
    CompletableFuture.runAsync(() -> {
      try {
        if (folder) {
          desktopOpener.openDirectory(target);
        } else {
          desktopOpener.openFile(target);
        }
      } catch (Exception ex) {
        throw new CompletionException(ex);
      }
    }).whenComplete((v, error) -> {
      if (error == null) {
        return;
      }
      Throwable cause = unwrap(error);
      LOG.log(Level.WARNING, "Falha ao abrir " + target, cause);
      // whenComplete runs on a background thread, so the alert goes through Platform.runLater; an
      // UnsupportedOperationException gets a warning instead of an error.
      Platform.runLater(() -> {
        if (cause instanceof UnsupportedOperationException) {
          aviso("produtoArquivo3mfModal.desktopUnsupported");
        } else {
          erro(folder
                ? "produtoArquivo3mfModal.openFolderError"
                : "produtoArquivo3mfModal.openFileError",
              exception(cause));
        }
      });
    });
  }

  /**
   * Entry point for both the chooser and a drop. Files.size throws on an I/O error, so it works as
   * a read check: on failure the catch shows the read error and no state changes.
   */
  private void selecionar(Path path) {
    try {
      Path normalized = path.toAbsolutePath().normalize();
      if (!Files.isRegularFile(normalized)) {
        aviso("produtoArquivo3mfModal.fileNotFound");
        return;
      }
      Files.size(normalized);
      selecionado = normalized;
      analise = null;
      // Draft mode stays blocked until the new analysis succeeds; edit mode does not wait for it.
      analiseValida = !rascunho();
      refresh();
      analisarAtual();
    } catch (Exception ex) {
      erro("produtoArquivo3mfModal.readError", ex);
    }
  }

  /**
   * The origin is the pending pick, else the saved path when mover is ticked. Draft mode closes at
   * once with that path and the last analysis. Edit mode asks before replacing a saved file, then
   * uses the use case's return value as the dialog result; on failure it shows an error and stays
   * open.
   */
  private void confirmar() {
    Path origem = selecionado != null
        ? selecionado
        : arquivoAtual != null && mover.isSelected() ? arquivoAtual.pathAbsoluto() : null;
    if (origem == null) {
      aviso("produtoArquivo3mfModal.fileRequired");
      return;
    }
    if (rascunho()) {
      closeWithResult(new ResultadoNovoProduto(origem.toAbsolutePath().normalize(), analise));
      return;
    }
    boolean replace = false;
    if (arquivoAtual != null) {
      if (!Alerts.confirm(content,
          I18n.get("produtoArquivo3mfModal.replaceTitle"),
          I18n.get("produtoArquivo3mfModal.replaceMessage"),
          I18n.get("btn.confirm"))) {
        return;
      }
      replace = true;
    }
    try {
      closeWithResult(
          associarUseCase.executar(
              new AssociarArquivo3mfProdutoUseCase.Input(
                  produtoUuid, origem, mover.isSelected(), replace)));
    } catch (Exception ex) {
      erro("produtoArquivo3mfModal.associateError", ex);
    }
  }

  /**
   * Draft mode closes at once with an all-null result, which the record defines as removal. Edit
   * mode asks first, then runs the delete and closes with TRUE; on failure it shows an error and
   * stays open.
   */
  private void excluir() {
    if (rascunho()) {
      closeWithResult(new ResultadoNovoProduto(null, null));
      return;
    }
    if (!Alerts.confirm(content,
        I18n.get("produtoArquivo3mfModal.deleteTitle"),
        I18n.get("produtoArquivo3mfModal.deleteMessage"),
        I18n.get("btn.delete"))) {
      return;
    }
    try {
      excluirUseCase.executar(produtoUuid);
      closeWithResult(Boolean.TRUE);
    } catch (Exception ex) {
      erro("produtoArquivo3mfModal.deleteError", ex);
    }
  }

  /**
   * Opens in the current file's folder when that folder exists; a cancelled chooser returns null
   * and nothing changes.
   */
  private void escolher() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(I18n.get("produtoArquivo3mfModal.fileChooserTitle"));
    chooser.getExtensionFilters()
        .add(new FileChooser.ExtensionFilter(
            I18n.get("produtoArquivo3mfModal.fileFilter"), "*.3mf"));
    Path ref = destino();
    if (ref != null && ref.getParent() != null && Files.isDirectory(ref.getParent())) {
      chooser.setInitialDirectory(ref.getParent().toFile());
    }
    File file = chooser.showOpenDialog(stage());
    if (file != null) {
      selecionar(file.toPath());
    }
  }

  private void configurarDrag(Region area) {
    area.setOnDragOver(this::dragOver);
    area.setOnDragDropped(this::dragDropped);
  }

  /**
   * Copy or move is accepted only when at least one file ends in .3mf; the event is consumed
   * either way.
   */
  private void dragOver(DragEvent e) {
    if (e.getDragboard().hasFiles() && contem3mf(e.getDragboard().getFiles())) {
      e.acceptTransferModes(TransferMode.COPY, TransferMode.MOVE);
    }
    e.consume();
  }

  private void dragDropped(DragEvent e) {
    // Locale.ROOT keeps the lowercase check independent of the user's locale; only the first
    // matching file is used.
    Optional<File> file = e.getDragboard().getFiles().stream()
        .filter(f -> f.getName().toLowerCase(Locale.ROOT).endsWith(".3mf"))
        .findFirst();
    file.ifPresent(f -> selecionar(f.toPath()));
    // The drop counts as completed when a 3MF name was found, even if selecionar later rejects the
    // file.
    e.setDropCompleted(file.isPresent());
    e.consume();
  }

  private boolean contem3mf(List<File> files) {
    return files.stream().anyMatch(f -> f.getName().toLowerCase(Locale.ROOT).endsWith(".3mf"));
  }

  /**
   * Seconds are dropped. Example: 95 minutes gives h=1 and min=35, using the hours-and-minutes
   * key; 45 minutes gives h=0, using the minutes-only key with 45.
   */
  private String formatarDuracao(Duration d) {
    if (d == null) {
      return ausente();
    }
    long h = d.toHours();
    long min = d.minusHours(h).toMinutes();
    return I18n.get(h > 0
            ? "produtoArquivo3mfModal.durationHoursMinutes"
            : "produtoArquivo3mfModal.durationMinutes",
        h > 0 ? new Object[] {h, min} : new Object[] {min});
  }

  /**
   * Formats in the I18n locale with at most one fraction digit; example: 12.34 becomes 12.3, or
   * 12,3 in a comma-decimal locale.
   */
  private String formatarPeso(BigDecimal value) {
    if (value == null) {
      return ausente();
    }
    NumberFormat f = NumberFormat.getNumberInstance(I18n.getLocale());
    f.setMaximumFractionDigits(1);
    return I18n.get("produtoArquivo3mfModal.weightGrams", f.format(value));
  }

  private String ausente() {
    return I18n.get("produtoArquivo3mfModal.notInformed");
  }

  /**
   * Null and blank values both become the not-informed text.
   */
  private String texto(String value) {
    return value == null || value.isBlank() ? ausente() : value;
  }

  /**
   * Null parts become empty before joining and trimming. Example: a="X", b=null gives "X"; both
   * null trim to empty, which becomes the not-informed text.
   */
  private String juntar(String a, String b) {
    String result = ((a == null ? "" : a) + " " + (b == null ? "" : b)).trim();
    return result.isEmpty() ? ausente() : result;
  }

  private Label muted(String text) {
    Label l = new Label(text);
    l.getStyleClass().add("arquivo-3mf-muted");
    return l;
  }

  private void aviso(String key) {
    Alerts.showWarning(content, I18n.get("msg.warning"), I18n.get(key));
  }

  private void erro(String key, Exception ex) {
    Alerts.showError(content, I18n.get(key), ex);
  }

  private boolean rascunho() {
    return produtoUuid == null;
  }

  /**
   * Peels nested CompletionException layers until it reaches another type or one with no cause.
   */
  private static Throwable unwrap(Throwable error) {
    Throwable current = error;
    while (current instanceof CompletionException && current.getCause() != null) {
      current = current.getCause();
    }
    return current;
  }

  /**
   * Alerts.showError takes an Exception, so any other Throwable is wrapped in a RuntimeException.
   */
  private static Exception exception(Throwable error) {
    return error instanceof Exception ex ? ex : new RuntimeException(error);
  }

  private static Region spacer() {
    Region r = new Region();
    HBox.setHgrow(r, Priority.ALWAYS);
    return r;
  }

  private static Label label(String key, String style) {
    Label l = new Label(I18n.get(key));
    l.getStyleClass().add(style);
    return l;
  }

  /**
   * Every button gets a 15px icon beside its translated label.
   */
  private static Button button(BootstrapIcons icon, String key) {
    FontIcon i = new FontIcon(icon);
    i.setIconSize(15);
    return new Button(I18n.get(key), i);
  }
}
