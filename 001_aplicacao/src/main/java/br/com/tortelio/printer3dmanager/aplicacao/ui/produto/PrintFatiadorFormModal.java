/*
 * Modal dialog that takes a slicer screenshot and runs OCR on it when OK is pressed. The image
 * comes from a PNG/JPEG file picked on disk or is pasted from the clipboard, and is previewed
 * first. The constructor builds the nodes, wires the handlers, then syncs visibility with refresh.
 * After that, the UI state depends only on whether imagemSelecionada is set and whether OCR is
 * running. OCR runs as a JavaFX Task on the supplied executor. Its handlers run back on the FX
 * thread, re-enable the controls, and either close the dialog with the result or show an error.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.slicerocr.ExtractionProfile;
import br.com.tortelio.slicerocr.SlicerOcrExtractor;
import br.com.tortelio.slicerocr.exception.SlicerExtractorException;
import br.com.tortelio.slicerocr.model.SlicerExtractedData;
import br.com.tortelio.slicerocr.model.SlicerExtractionPartialData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public class PrintFatiadorFormModal extends ModalDialog {

    /**
     * Called inside the task's call(), so an extractor is obtained on the worker thread for each
     * OCR run and never on the FX thread.
     */
    private final Supplier<SlicerOcrExtractor> extractorSupplier;
    /**
     * Any Executor works here, because Task still posts its succeeded and failed handlers to the
     * FX thread.
     */
    private final Executor ocrExecutor;

    private final Button btnSelecionar = iconButton(BootstrapIcons.IMAGE, " " + I18n.get("printFatiadorFormModal.selectButton"));
    private final Button btnCancelar = iconButton(BootstrapIcons.X_CIRCLE, " " + I18n.get("btn.cancel"));
    private final Button btnOk = iconButton(BootstrapIcons.CHECK_CIRCLE, " " + I18n.get("btn.ok"));

    private final BorderPane contentRoot = new BorderPane();
    private final StackPane theater = new StackPane();
    private final ImageView preview = new ImageView();
    private final FontIcon emptyIcon = new FontIcon(BootstrapIcons.CLIPBOARD_PLUS);
    private final Label instrucao = new Label(I18n.get("printFatiadorFormModal.emptyMessage"));
    private final ProgressIndicator progresso = new ProgressIndicator();
    private final Label processando = new Label(I18n.get("printFatiadorFormModal.processing"));

    /**
     * The decoded image waiting for OCR; it is null until a file read or paste succeeds, and
     * whether it is null decides preview visibility and the OK button state.
     */
    private BufferedImage imagemSelecionada;

    public PrintFatiadorFormModal(
        Window owner,
        Supplier<SlicerOcrExtractor> extractorSupplier,
        Executor ocrExecutor
    ) {
        super(owner, I18n.get("printFatiadorFormModal.title"));
        this.extractorSupplier = Objects.requireNonNull(extractorSupplier);
        this.ocrExecutor = Objects.requireNonNull(ocrExecutor);

        // Order matters: refresh looks up nodes by the ids set in buildLocalUI, so the UI must be
        // built before refresh runs.
        buildLocalUI();
        wire();
        refresh();
        rebuild();

        // Deferred with runLater so the focus request happens after construction returns;
        // buildLocalUI makes contentRoot focus-traversable so it can take focus.
        Platform.runLater(contentRoot::requestFocus);
    }

    @Override
    protected Node buildTop() {
        HBox top = new HBox(btnSelecionar);
        top.setAlignment(Pos.CENTER_LEFT);
        top.setPadding(new Insets(10, 0, 0, 0));
        return top;
    }

    @Override
    protected Node buildContent() {
        return contentRoot;
    }

    @Override
    protected Node buildButtons() {
        HBox buttons = new HBox(10, btnCancelar, btnOk);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        return buttons;
    }

    private void buildLocalUI() {
        contentRoot.setFocusTraversable(true);
        contentRoot.setPrefWidth(900);
        contentRoot.setMinWidth(800);

        theater.setMinHeight(360);
        theater.setPrefHeight(480);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker, so the minimum width follows the
        // preferred width.
        theater.setMinWidth(Double.NEGATIVE_INFINITY);
        theater.setStyle(
            "-fx-background-color: rgba(0,0,0,0.04);" +
            "-fx-background-radius: 14;" +
            "-fx-border-color: rgba(0,0,0,0.10);" +
            "-fx-border-radius: 14;" +
            "-fx-padding: 16;"
        );

        preview.setPreserveRatio(true);
        preview.setSmooth(true);
        preview.setFitWidth(820);
        preview.setFitHeight(430);

        emptyIcon.setIconSize(64);
        emptyIcon.setIconColor(Paint.valueOf("rgba(0,0,0,0.35)"));

        instrucao.setWrapText(true);
        instrucao.setMaxWidth(520);
        instrucao.setAlignment(Pos.CENTER);
        instrucao.setStyle("-fx-text-fill: #46545C; -fx-font-size: 14px;");

        VBox estadoVazio = new VBox(14, emptyIcon, instrucao);
        estadoVazio.setAlignment(Pos.CENTER);
        // Mouse-transparent so clicks on the icon or text fall through to the theater's click
        // handler, which opens the file chooser.
        estadoVazio.setMouseTransparent(true);

        progresso.setMaxSize(56, 56);
        VBox carregando = new VBox(12, progresso, processando);
        carregando.setAlignment(Pos.CENTER);
        carregando.setStyle("-fx-background-color: rgba(255,255,255,0.88); -fx-background-radius: 12;");
        // Hidden and unmanaged until setProcessando(true), so it neither shows nor takes layout
        // space.
        carregando.setVisible(false);
        carregando.setManaged(false);
        carregando.setId("ocr-loading");

        // Stack order puts the loading overlay above the empty state and the preview; refresh and
        // setProcessando find the overlays by the ids ocr-empty and ocr-loading.
        theater.getChildren().addAll(preview, estadoVazio, carregando);
        estadoVazio.setId("ocr-empty");

        contentRoot.setCenter(theater);

        btnSelecionar.getStyleClass().addAll("btn", "btn-primary");
        btnCancelar.getStyleClass().addAll("btn", "btn-light");
        btnOk.getStyleClass().addAll("btn", "btn-success");

        btnSelecionar.setTooltip(new Tooltip(I18n.get("printFatiadorFormModal.selectTooltip")));
        btnOk.setTooltip(new Tooltip(I18n.get("printFatiadorFormModal.okTooltip")));
    }

    private void wire() {
        btnSelecionar.setOnAction(e -> selecionarArquivo());
        btnCancelar.setOnAction(e -> close());
        btnOk.setOnAction(e -> processarImagem());

        theater.setOnMouseClicked(e -> {
            // The click opens the chooser only while OCR is not running, since setProcessando
            // disables btnSelecionar for that time.
            if (!btnSelecionar.isDisable()) selecionarArquivo();
        });

        // Ctrl+V / Cmd+V cola uma imagem da área de transferência
        stage().getScene().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if ((e.isControlDown() || e.isMetaDown()) && e.getCode() == KeyCode.V) {
                // A scene-level filter sees the key before any focused node; during OCR the key is
                // left untouched and nothing is pasted.
                if (btnSelecionar.isDisable()) return;
                colarDaAreaDeTransferencia();
                e.consume();
            }
        });
    }

    private void selecionarArquivo() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.get("printFatiadorFormModal.fileChooserTitle"));
        chooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(I18n.get("printFatiadorFormModal.fileFilter"), "*.png", "*.jpg", "*.jpeg")
        );

        // Starts in the first screenshot folder that exists; if none exists, the chooser keeps its
        // own default directory.
        diretorioInicialCapturas()
            .map(Path::toFile)
            .ifPresent(chooser::setInitialDirectory);

        File arquivo = chooser.showOpenDialog(stage());
        // Null means the user cancelled the chooser; the current image is kept.
        if (arquivo == null) return;

        try {
            BufferedImage imagem = ImageIO.read(arquivo);
            // ImageIO.read returns null when no installed reader understands the file, so that
            // case becomes an IOException and uses the same error alert as a failed read.
            if (imagem == null) throw new IOException("Formato de imagem inválido.");
            definirImagem(imagem);
        } catch (IOException ex) {
            Alerts.showError(contentRoot, I18n.get("printFatiadorFormModal.readErrorTitle"), ex);
        }
    }

    private void colarDaAreaDeTransferencia() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // When the clipboard holds no image, for example only text, control falls through to the
        // warning below.
        if (clipboard.hasImage() && clipboard.getImage() != null) {
            BufferedImage imagem = SwingFXUtils.fromFXImage(clipboard.getImage(), null);
            if (imagem != null) {
                definirImagem(imagem);
            }
            return;
        }

        Alerts.showWarning(
            contentRoot,
            I18n.get("printFatiadorFormModal.clipboardTitle"),
            I18n.get("printFatiadorFormModal.clipboardEmpty")
        );
    }

    private void definirImagem(BufferedImage imagem) {
        this.imagemSelecionada = imagem;
        // Keeps the AWT image for OCR and a converted FX copy only for display; refresh then shows
        // the preview and enables OK.
        Image imagemFx = SwingFXUtils.toFXImage(imagem, null);
        preview.setImage(imagemFx);
        refresh();
    }

    private void processarImagem() {
        if (imagemSelecionada == null) {
            return;
        }

        // Captured in a local so the background task works on the image as it was when OK was
        // pressed.
        BufferedImage imagemParaProcessar = imagemSelecionada;
        setProcessando(true);

        Task<SlicerExtractedData> tarefa = new Task<>() {
            @Override
            protected SlicerExtractedData call() {
                // Any exception thrown here fails the task and reaches the setOnFailed handler
                // instead of the caller.
                return extractorSupplier.get().extract(imagemParaProcessar, ExtractionProfile.FAST_TEXT);
            }
        };

        // Controls are re-enabled before the dialog closes with the extracted data.
        tarefa.setOnSucceeded(e -> {
            setProcessando(false);
            closeWithResult(tarefa.getValue());
        });

        tarefa.setOnFailed(e -> {
            setProcessando(false);
            Throwable falha = tarefa.getException();
            // getException returns a Throwable but the alert takes an Exception, so an Error is
            // wrapped in a RuntimeException.
            Exception erro = (falha instanceof Exception ex) ? ex : new RuntimeException(falha);
            Alerts.showError(contentRoot, I18n.get("printFatiadorFormModal.ocrErrorTitle"), erro);
            // Dados parciais extraídos antes da falha ainda são aproveitados
            if (falha instanceof SlicerExtractorException extractionException) {
                // The error alert is shown first. The dialog then closes with the partial result
                // only if it holds at least one value; otherwise it stays open for another try.
                extractionException.partialData()
                    .filter(SlicerExtractionPartialData::hasAnyValue)
                    .ifPresent(this::closeWithResult);
            }
        });

        ocrExecutor.execute(tarefa);
    }

    private void setProcessando(boolean ativo) {
        btnSelecionar.setDisable(ativo);
        btnCancelar.setDisable(ativo);
        // OK stays disabled after processing if there is still no image, matching the rule in
        // refresh.
        btnOk.setDisable(ativo || imagemSelecionada == null);

        // Looked up by id because the overlay is a local variable of buildLocalUI, not a field.
        Node carregando = theater.lookup("#ocr-loading");
        carregando.setVisible(ativo);
        carregando.setManaged(ativo);
    }

    private void refresh() {
        // Preview and empty state are mutually exclusive, and each hidden node is also unmanaged
        // so it takes no space in the stack.
        boolean possuiImagem = imagemSelecionada != null;
        preview.setVisible(possuiImagem);
        preview.setManaged(possuiImagem);

        Node vazio = theater.lookup("#ocr-empty");
        vazio.setVisible(!possuiImagem);
        vazio.setManaged(!possuiImagem);

        btnOk.setDisable(!possuiImagem);
    }

    /**
     * Returns the first existing directory from a per-OS list of common screenshot folders,
     * checked in order. When os.name contains mac, Desktop is checked and then Pictures. Any other
     * os.name, or a missing one, checks the OneDrive and local Pictures/Imagens folders and then
     * Desktop. For example, a home without OneDrive but with Pictures/Screenshots yields that
     * folder, and a home with none of them yields an empty Optional.
     */
    static Optional<Path> diretorioInicialCapturas() {
        Path home = Path.of(System.getProperty("user.home"));
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

        List<Path> candidatos = os.contains("mac")
            ? List.of(home.resolve("Desktop"), home.resolve("Pictures"))
            : List.of(
                home.resolve("OneDrive").resolve("Pictures").resolve("Screenshots"),
                home.resolve("OneDrive").resolve("Imagens").resolve("Capturas de Tela"),
                home.resolve("Pictures").resolve("Screenshots"),
                home.resolve("Imagens").resolve("Capturas de Tela"),
                home.resolve("Desktop")
            );

        return candidatos.stream().filter(Files::isDirectory).findFirst();
    }

    private static Button iconButton(BootstrapIcons icon, String text) {
        // Callers prefix the text with a space so the label doesn't touch the 16px icon.
        FontIcon graphic = new FontIcon(icon);
        graphic.setIconSize(16);
        return new Button(text, graphic);
    }
}
