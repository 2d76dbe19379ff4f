/*
 * Lets the user add, paste, preview and delete a product's images in a working copy, then persist
 * or discard those changes when the dialog closes. The constructor copies the draft's items into
 * the observable list `itens`, and every later change to that list or to `firstIndex` runs
 * `refresh`, which rebuilds a carousel of up to three frames. Include, paste and delete change
 * `draft` first and then reset `itens` from `draft.itens()`, so the list always mirrors the draft.
 * Confirm runs `salvar` and closes with the draft as the result, while Cancel clears everything
 * and closes with null.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.mapper.NovoArquivoImagemMapper;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ExcluirImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.SalvarImagemProdutoArquivoUseCase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public class ImagensFormModal extends ModalDialog {

    /**
     * The working copy that every edit goes through and that Confirm returns as the dialog result.
     */
    private final ImagensDraft draft;
    private final SalvarImagemProdutoArquivoUseCase salvarImagemProdutoArquivoUseCase;
    private final ExcluirImagemProdutoArquivoUseCase excluirImagemProdutoArquivoUseCase;

    /**
     * Mirror of `draft.itens()`, reset with `setAll` after each draft change; its listener keeps
     * `firstIndex` and `selectedId` valid and redraws the carousel.
     */
    private final ObservableList<ImagensDraft.Item> itens = FXCollections.observableArrayList();
    /**
     * Position in `itens` of the leftmost frame in the carousel, kept between 0 and size - 1.
     */
    private final IntegerProperty firstIndex = new SimpleIntegerProperty(0);

    /**
     * Id of the highlighted frame, or null when nothing is selected; the delete button is enabled
     * only while it is set.
     */
    private UUID selectedId;

    /**
     * Normalized names of files and pastes added in this dialog, used to skip repeats; only the
     * include and paste handlers add to it, and only cancel clears it.
     */
    private final Set<String> nomesNormalizados = new HashSet<>();

    private final Label badgeCount = new Label();

    private final StackPane theater = new StackPane();
    private final HBox carousel = new HBox(12);
    private final FontIcon emptyIcon = new FontIcon(BootstrapIcons.FILE_IMAGE_FILL);

    private final Button btnPrev = iconButton(BootstrapIcons.CHEVRON_LEFT, null);
    private final Button btnNext = iconButton(BootstrapIcons.CHEVRON_RIGHT, null);

    private final Button btnIncluir = iconButton(BootstrapIcons.IMAGE, " " + I18n.get("imagensFormModal.includeButton"));
    private final Button btnColar = iconButton(BootstrapIcons.CLIPBOARD, " " + I18n.get("imagensFormModal.pasteButton"));
    private final Button btnExcluir = iconButton(BootstrapIcons.TRASH, " " + I18n.get("btn.delete"));
    private final Button btnCancelar = iconButton(BootstrapIcons.X_CIRCLE, " " + I18n.get("btn.cancel"));
    private final Button btnConfirmar = iconButton(BootstrapIcons.CHECK_CIRCLE, " " + I18n.get("btn.confirm"));

    private final BorderPane contentRoot = new BorderPane();

    public ImagensFormModal(
            Window owner,
            String title,
            ImagensDraft draft,
            SalvarImagemProdutoArquivoUseCase salvarImagemProdutoArquivoUseCase,
            ExcluirImagemProdutoArquivoUseCase excluirImagemProdutoArquivoUseCase
    ) {
        super(owner, title);
        this.draft = Objects.requireNonNull(draft);
        this.salvarImagemProdutoArquivoUseCase = Objects.requireNonNull(salvarImagemProdutoArquivoUseCase);
        this.excluirImagemProdutoArquivoUseCase = Objects.requireNonNull(excluirImagemProdutoArquivoUseCase);

        // Items are copied before the UI is built, so the first `refresh` already shows what the
        // draft holds.
        this.itens.setAll(draft.itens());

        // The order matters: the theater's children must exist before `wire` installs listeners,
        // and `refresh` fills the carousel.
        buildLocalUI();
        wire();
        refresh();
        rebuild();

        // Focus is requested after the dialog is shown, so the Ctrl+V filter on `contentRoot`
        // receives key presses at once.
        Platform.runLater(contentRoot::requestFocus);
    }

    public ImagensDraft draft() { return draft; }
    /**
     * Read-only, so callers can watch the carousel position but cannot move it.
     */
    public ReadOnlyIntegerProperty firstIndexProperty() { return firstIndex; }

    /**
     * `salvar` persists nothing until the draft has a product UUID, so pending images stay in the
     * draft until this is called.
     */
    public void setProdutoUuid(UUID uuid) {
        draft.setProdutoUuid(uuid);
    }

    @Override
    protected Node buildTop() {
        HBox left = new HBox(10, btnIncluir, btnColar, btnExcluir);
        left.setAlignment(Pos.CENTER_LEFT);

        badgeCount.getStyleClass().add("label");
        badgeCount.setStyle(
                "-fx-background-color: #0dcaf0;" +
                        "-fx-text-fill: white;" +
                        "-fx-padding: 4 10 4 10;" +
                        "-fx-background-radius: 999;"
        );

        BorderPane top = new BorderPane();
        top.setLeft(left);
        top.setRight(badgeCount);
        top.setPadding(new Insets(10, 0, 0, 0));

        // Sets the badge text and visibility for the items already loaded when the top bar is
        // built.
        setBadgeCount();
        return top;
    }

    @Override
    protected Node buildContent() {
        return contentRoot;
    }

    @Override
    protected Node buildButtons() {
        HBox buttons = new HBox(10, btnCancelar, btnConfirmar);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        return buttons;
    }


    private void buildLocalUI() {
        // Makes the content area able to take keyboard focus, which the Ctrl+V filter needs.
        contentRoot.setFocusTraversable(true);

        theater.setMinHeight(260);
        theater.setPrefHeight(300);

        theater.setMaxWidth(Double.MAX_VALUE);
        theater.setPrefWidth(900);
        // The minimum width follows the preferred width, so the theater keeps its 900-pixel width
        // and does not shrink.
        theater.setMinWidth(Region.USE_PREF_SIZE);

        VBox centerWrap = new VBox(theater);
        centerWrap.setAlignment(Pos.CENTER);
        centerWrap.setFillWidth(true);

        VBox.setVgrow(theater, Priority.ALWAYS);
        HBox.setHgrow(theater, Priority.ALWAYS);

        contentRoot.setCenter(centerWrap);
        BorderPane.setAlignment(centerWrap, Pos.CENTER);

        contentRoot.setPrefWidth(1000);
        contentRoot.setMinWidth(900);

        theater.setStyle(
                "-fx-background-color: rgba(0,0,0,0.04);" +
                        "-fx-background-radius: 14;" +
                        "-fx-border-color: rgba(0,0,0,0.10);" +
                        "-fx-border-radius: 14;" +
                        "-fx-padding: 16;"
        );

        emptyIcon.setIconSize(64);
        emptyIcon.setIconColor(Paint.valueOf("rgba(0,0,0,0.35)"));

        carousel.setAlignment(Pos.CENTER);
        carousel.setFillHeight(true);
        carousel.setSpacing(12);

        btnPrev.getStyleClass().addAll("btn", "btn-light");
        btnNext.getStyleClass().addAll("btn", "btn-light");

        btnPrev.setMaxWidth(30);
        btnNext.setMaxWidth(30);

        StackPane.setAlignment(btnPrev, Pos.CENTER_LEFT);
        StackPane.setMargin(btnPrev, new Insets(0, 0, 0, 6));

        StackPane.setAlignment(btnNext, Pos.CENTER_RIGHT);
        StackPane.setMargin(btnNext, new Insets(0, 6, 0, 0));

        // Stack order: the arrow buttons are added last, so they are painted over the carousel;
        // the empty icon is shown only when there are no items.
        theater.getChildren().addAll(carousel, emptyIcon, btnPrev, btnNext);

        btnIncluir.getStyleClass().addAll("btn", "btn-primary");
        btnColar.getStyleClass().addAll("btn", "btn-info");
        btnExcluir.getStyleClass().addAll("btn", "btn-danger");
        btnCancelar.getStyleClass().addAll("btn", "btn-light");
        btnConfirmar.getStyleClass().addAll("btn", "btn-success");

        btnIncluir.setTooltip(new Tooltip(I18n.get("imagensFormModal.includeTooltip")));
        btnColar.setTooltip(new Tooltip(I18n.get("imagensFormModal.pasteTooltip")));
        btnExcluir.setTooltip(new Tooltip(I18n.get("imagensFormModal.deleteTooltip")));
        btnCancelar.setTooltip(new Tooltip(I18n.get("imagensFormModal.cancelTooltip")));
        btnConfirmar.setTooltip(new Tooltip(I18n.get("imagensFormModal.confirmTooltip")));
    }

    private void wire() {
        itens.addListener((ListChangeListener<ImagensDraft.Item>) c -> {

            // Pulls the start back when items are removed, e.g. with `firstIndex` 4 and the list
            // shrunk to 2 items, it becomes 1.
            if (firstIndex.get() > Math.max(0, itens.size() - 1)) {
                firstIndex.set(Math.max(0, itens.size() - 1));
            }
            // Drops the selection when its item has gone, so delete never acts on a stale id.
            if (selectedId != null && itens.stream().noneMatch(i -> i.id().equals(selectedId))) {
                selectedId = null;
            }
            refresh();
        });

        // Paging only changes `firstIndex`; this listener redraws the carousel, and it fires only
        // when the value actually changes.
        firstIndex.addListener((obs, ov, nv) -> refresh());

        btnPrev.setOnAction(e -> prev());
        btnNext.setOnAction(e -> next());

        btnIncluir.setOnAction(e -> onIncluir());
        btnColar.setOnAction(e -> onColarDaAreaDeTransferencia());
        btnExcluir.setOnAction(e -> onExcluirSelecionada());
        // The draft is cleared before the dialog closes with a null result.
        btnCancelar.setOnAction(e -> {
            onCancelar();
            closeWithResult(null);
        });
        // Changes are persisted first, then the dialog closes with the updated draft as its
        // result.
        btnConfirmar.setOnAction(e -> {
            salvar();
            closeWithResult(draft);
        });

        // An event filter runs during the capture phase, so Ctrl+V reaches the paste handler
        // before any child control; consuming the event stops further handling.
        contentRoot.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.isControlDown() && e.getCode() == KeyCode.V) {
                onColarDaAreaDeTransferencia();
                e.consume();
            }
        });
    }

    private void onCancelar() {
        // Throws away both the loaded and the pending items in the draft, not just this dialog's
        // view of them.
        draft.clear();

        itens.clear();
        nomesNormalizados.clear();
        selectedId = null;

        btnExcluir.setDisable(true);

        setBadgeCount();
        refresh();
    }

    private void salvar() {
        UUID produtoUuid = draft.produtoUuid();

        // With no product UUID nothing is written; the list is only resynced, and the pending
        // entries stay in the draft.
        if (produtoUuid == null) {
            itens.setAll(draft.itens());
            setBadgeCount();
            refresh();
            return;
        }

        // Removals run before additions; entries that are null or have a blank stored name are
        // skipped.
        for (ImagensDraft.PendenteRemover rem : draft.pendentesParaRemover()) {
            if (rem == null || rem.storedName() == null || rem.storedName().isBlank()) continue;
            excluirImagemProdutoArquivoUseCase.excluir(produtoUuid, rem.storedName());
        }

        List<ImagensDraft.Novo> pendentes = draft.pendentesParaAdicionar();
        if (!pendentes.isEmpty()) {
            // Pending entries are turned into the gateway's `NovoArquivo` form for the save use
            // case.
            List<ProdutoArquivosGateway.NovoArquivo> novoArquivos = NovoArquivoImagemMapper.mapList(pendentes);

            List<ArquivoSalvo> salvos = salvarImagemProdutoArquivoUseCase.salvar(produtoUuid, novoArquivos);
            // The saved results go back to the draft so its entries match what was stored.
            draft.reconcileSaved(salvos);
        }

        // Runs only after the deletes and saves have returned without throwing; an exception
        // leaves the draft uncommitted.
        draft.markCommitted();
        itens.setAll(draft.itens());
        setBadgeCount();
        refresh();
    }

    private void onIncluir() {
        FileChooser fc = new FileChooser();
        fc.setTitle(I18n.get("imagensFormModal.fileChooserTitle"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(I18n.get("imagensFormModal.fileFilter"), "*.png", "*.jpg", "*.jpeg", "*.webp"));
        List<File> files = fc.showOpenMultipleDialog(stage());
        if (files == null || files.isEmpty()) return;

        // Files whose normalized name was already added in this dialog are dropped before any
        // bytes are read.
        List<File> toAdd = files.stream()
                .filter(f -> {
                    String key = normalizeName(f.getName());
                    return !nomesNormalizados.contains(key);
                })
                .collect(Collectors.toList());

        if (toAdd.isEmpty()) return;

        for (File file : toAdd) {
            try {
                String nameKey = normalizeName(file.getName());
                String ext = extOrEmpty(file.getName());
                // The full bytes are kept for saving, and a separate preview is loaded from the
                // file's URI; width and height 0 keep the image's own size.
                byte[] bytes = Files.readAllBytes(file.toPath());
                Image preview = new Image(file.toURI().toString(), 0, 0, true, true);

                UUID tempId = UUID.randomUUID();
                draft.addLocal(tempId, preview, ext, bytes);
                nomesNormalizados.add(nameKey);
            } catch (IOException ex) {
                // Turned into an unchecked exception; files handled before the failing one stay in
                // the draft and in `nomesNormalizados`, but `itens` is not resynced.
                throw new RuntimeException(I18n.get("imagensFormModal.readFileError", file.getName()), ex);
            }
        }

        // `setAll` fires the list listener, which runs `refresh`.
        itens.setAll(draft.itens());
        setBadgeCount();
    }

    private void onColarDaAreaDeTransferencia() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // A warning is shown instead of adding anything when the clipboard holds no image.
        if (!clipboard.hasImage()) {
            Alerts.showWarning(contentRoot, I18n.get("imagensFormModal.clipboardEmptyHeader"), I18n.get("imagensFormModal.clipboardEmptyMessage"));
            return;
        }

        Image image = clipboard.getImage();
        if (image == null) return;

        try {
            // A clipboard image has no file behind it, so it is encoded as PNG and stored with the
            // "png" extension.
            byte[] bytes = imageToPngBytes(image);

            String nomeBase = generateClipboardImageName();
            String normalized = normalizeName(nomeBase);

            // The name has one-second resolution, so a second paste within the same second
            // collides; the first 8 characters of a random UUID are appended to tell them apart.
            if (nomesNormalizados.contains(normalized)) {
                nomeBase = nomeBase + "-" + UUID.randomUUID().toString().substring(0, 8);
                normalized = normalizeName(nomeBase);
            }

            UUID tempId = UUID.randomUUID();
            draft.addLocal(tempId, image, "png", bytes);

            nomesNormalizados.add(normalized);

            itens.setAll(draft.itens());
            setBadgeCount();
            // Selects the pasted image, which redraws the carousel and enables delete.
            select(tempId);
        } catch (IOException ex) {
            throw new RuntimeException(I18n.get("imagensFormModal.pasteError"), ex);
        }
    }

    private void onExcluirSelecionada() {
        if (selectedId == null) return;

        // Looks the id up in the draft itself, the data that `removeById` will change.
        Optional<ImagensDraft.Item> itemOpt = draft.itens().stream()
                .filter(i -> i.id().equals(selectedId))
                .findFirst();

        if (itemOpt.isEmpty()) {
            select(null);
            return;
        }

        // Nothing changes if the user declines the confirmation.
        if (!Alerts.confirmDelete(contentRoot, I18n.get("imagensFormModal.deleteEntity"))) return;

        ImagensDraft.Item item = itemOpt.get();
        draft.removeById(item.id());

        itens.setAll(draft.itens());
        select(null);
        setBadgeCount();
        refresh();
    }

    private void setBadgeCount() {
        if (!itens.isEmpty()) {
            // The message key depends on the count: 1 uses "includedImage", while 3 uses
            // "includedImages" with the argument 3.
            badgeCount.setText(I18n.get(itens.size() > 1 ? "imagensFormModal.includedImages" : "imagensFormModal.includedImage", itens.size()));
            badgeCount.setVisible(true);
            badgeCount.setManaged(true);
        } else {
            // Hidden and unmanaged, so the empty badge takes no space in the layout.
            badgeCount.setText("");
            badgeCount.setVisible(false);
            badgeCount.setManaged(false);
        }
    }

    /**
     * Moves one item to the left and stops at 0.
     */
    private void prev() {
        if (itens.isEmpty()) return;
        int next = clamp(firstIndex.get() - 1, 0, Math.max(0, itens.size() - 1));
        firstIndex.set(next);
    }

    private void next() {
        if (itens.isEmpty()) return;
        // The highest start is size - 1, not size - 3, so paging can go on until only the last
        // item is shown; with 5 items the start runs from 0 to 4.
        int maxStart = Math.max(0, itens.size() - 1);
        int next = clamp(firstIndex.get() + 1, 0, maxStart);
        firstIndex.set(next);
    }

    /**
     * Rebuilds every frame from scratch, so the highlight always matches the current `selectedId`.
     */
    private void refresh() {
        setBadgeCount();

        carousel.getChildren().clear();

        boolean empty = itens.isEmpty();
        emptyIcon.setVisible(empty);
        emptyIcon.setManaged(empty);

        if (empty) {
            btnPrev.setVisible(false);
            btnPrev.setManaged(false);
            btnNext.setVisible(false);
            btnNext.setManaged(false);

            btnExcluir.setDisable(true);
            return;
        }

        int size = itens.size();
        // Shows at most three items from the start; e.g. with 5 items and start 3, items 3 and 4
        // are shown.
        int start = clamp(firstIndex.get(), 0, Math.max(0, size - 1));
        int end = Math.min(size, start + 3);

        for (int i = start; i < end; i++) {
            carousel.getChildren().add(imageFrame(itens.get(i)));
        }

        // The arrows appear only when there are more items than frames, i.e. more than three.
        boolean showNav = itens.size() > 3;
        btnPrev.setVisible(showNav);
        btnPrev.setManaged(showNav);
        btnNext.setVisible(showNav);
        btnNext.setManaged(showNav);

        btnExcluir.setDisable(selectedId == null);
    }

    private Node imageFrame(ImagensDraft.Item item) {
        StackPane frame = new StackPane();
        frame.setPadding(new Insets(12));
        frame.setMinSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        frame.setPrefSize(javafx.scene.layout.Region.USE_COMPUTED_SIZE, javafx.scene.layout.Region.USE_COMPUTED_SIZE);
        // Caps the frame at 320×260; the 280×220 view plus 12 pixels of padding on each side
        // (304×244) fits inside.
        frame.setMaxSize(320, 260);

        ImageView iv = new ImageView(item.preview());
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        iv.setFitWidth(280);
        iv.setFitHeight(220);

        frame.getChildren().add(iv);
        StackPane.setAlignment(iv, Pos.CENTER);

        // Clicking a frame selects its item; `select` ignores a click on the frame that is already
        // selected.
        frame.setOnMouseClicked(e -> select(item.id()));

        boolean selected = item.id().equals(selectedId);
        applyFrameStyle(frame, selected);

        return frame;
    }

    /**
     * The selected frame gets a 2-pixel coloured border and a stronger shadow; other frames get a
     * faint 1-pixel border.
     */
    private static void applyFrameStyle(StackPane frame, boolean selected) {
        if (selected) {
            frame.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-background-radius: 12;" +
                            "-fx-border-color: #4338CA;" +
                            "-fx-border-width: 2;" +
                            "-fx-border-radius: 12;" +
                            "-fx-effect: dropshadow(gaussian, rgba(67,56,202,0.30), 14, 0.12, 0, 4);"
            );
        } else {
            frame.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-background-radius: 12;" +
                            "-fx-border-color: rgba(0,0,0,0.12);" +
                            "-fx-border-width: 1;" +
                            "-fx-border-radius: 12;" +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0.10, 0, 4);"
            );
        }
    }

    /**
     * A null text gives an icon-only button; the unbounded max width lets buttons fill their cell,
     * and the arrow buttons are later capped at 30.
     */
    private static Button iconButton(BootstrapIcons icon, String textOrNull) {
        FontIcon fi = new FontIcon(icon);
        fi.setIconSize(16);

        Button b = new Button(textOrNull == null ? "" : textOrNull, fi);
        b.setMaxWidth(Double.MAX_VALUE);
        return b;
    }

    /**
     * Lower bound first, then upper; callers always pass min 0 and a max of at least 0.
     */
    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        return Math.min(v, max);
    }

    /**
     * Returns the lower-cased part after the last dot: "Foto.JPG" gives "jpg", while "arquivo."
     * and "semext" give "".
     */
    private static String extOrEmpty(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1) return "";
        return filename.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Key used to spot repeats: the extension is removed (only when the dot is not the first
     * character), then the name is trimmed, lower-cased, stripped of accents and has its
     * whitespace collapsed; e.g. "  Ação  Final.PNG" becomes "acao final".
     */
    private static String normalizeName(String filename) {
        String base = filename;
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);

        base = base.trim().toLowerCase(Locale.ROOT);

        // NFD splits accented letters into a base letter plus combining marks, which `\p{M}` then
        // removes.
        base = Normalizer.normalize(base, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        base = base.replaceAll("\\s+", " ");
        return base;
    }

    private static String contentTypeByExt(String ext) {
        return switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "webp" -> "image/webp";
            default -> "application/octet-stream";
        };
    }

    /**
     * A null result from the Swing conversion is turned into an IOException, so the paste
     * handler's catch reports it.
     */
    private static byte[] imageToPngBytes(Image image) throws IOException {
        BufferedImage buffered = SwingFXUtils.fromFXImage(image, null);
        if (buffered == null) {
            throw new IOException(I18n.get("imagensFormModal.convertClipboardError"));
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(buffered, "png", baos);
            return baos.toByteArray();
        }
    }

    /**
     * The timestamp has one-second resolution, which is why the paste handler checks the name for
     * collisions.
     */
    private static String generateClipboardImageName() {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        return "imagem-colada-" + timestamp;
    }

    /**
     * Does nothing when the id is unchanged, avoiding a needless redraw; null clears the selection
     * and disables delete.
     */
    private void select(UUID id) {
        if (Objects.equals(selectedId, id)) return;
        selectedId = id;
        btnExcluir.setDisable(selectedId == null);
        refresh();
    }
}
