/*
 * Shows a window-modal dialog over an owner window: a transparent backdrop stage is stretched over
 * the owner, and the decorated dialog stage is owned by that backdrop. Subclasses supply the top,
 * content and button nodes, which `rebuild` places into the inner surface on every `showAndWait`.
 * Opening and closing fade and scale the surface and fade the backdrop in parallel, unless
 * animation is turned off. A result can be stored by `closeWithResult` and read back typed through
 * `resultAs` after `showAndWait` returns.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import java.util.Objects;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;

/**
 * Subclasses must call nothing before `showAndWait`: the constructor builds both stages and
 * scenes, and `showAndWait` calls `rebuild`, so the three builder methods run once per show.
 */
public abstract class ModalDialog {

    // ==== Infra ====
    private final Stage stage;
    /**
     * Sits between the owner and the dialog: it is owned by the owner window, and the dialog stage
     * is owned by it, so modality blocks the owner while the backdrop covers it.
     */
    private final Stage backdropStage;
    private final BorderPane root;
    /**
     * The inner surface is the node the open and close animations change; `root` only adds a 12 px
     * margin around it.
     */
    private final BorderPane rootInside;
    private final StackPane backdropRoot;
    /**
     * Stays null until `closeWithResult` sets it, so a dialog closed with ESC or `close()` yields
     * an empty `resultAs`.
     */
    private Object result;

    // ==== Config animação/comportamento ====
    private Duration animDuration = Duration.millis(160);
    private boolean animated = true;
    /**
     * Read only once in the constructor; later size changes go through `setWidth` and
     * `setMinHeight`, which act on the stage directly.
     */
    private double minWidth = 560;
    private double minHeight = 360;

    /** Construtor único. Monta toda a infra e carrega CSS. */
    protected ModalDialog(Window owner, String title) {
        Objects.requireNonNull(owner, "owner é obrigatório");
        Objects.requireNonNull(title, "title é obrigatório");

        backdropRoot = new StackPane();
        backdropRoot.getStyleClass().add("app-modal-backdrop");

        Scene backdropScene = new Scene(backdropRoot);
        backdropScene.setFill(Color.TRANSPARENT);

        backdropStage = new Stage(StageStyle.TRANSPARENT);
        backdropStage.initOwner(owner);
        backdropStage.initModality(Modality.WINDOW_MODAL);
        backdropStage.setScene(backdropScene);

        stage = new Stage(StageStyle.DECORATED);
        // Owning the dialog by the backdrop rather than the window keeps the dialog stacked above
        // the backdrop.
        stage.initOwner(backdropStage);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);
        stage.setTitle(title);

        rootInside = new BorderPane();
        rootInside.getStyleClass().add("app-modal-surface");
        rootInside.setPadding(new Insets(16));

        root = new BorderPane(rootInside);
        root.getStyleClass().add("app-modal-root");
        root.setPadding(new Insets(12));

        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);

        // ESC fecha
        scene.setOnKeyPressed(e -> {
            // Escape goes through the same path as `closeWithResult`, so it animates when enabled
            // but leaves `result` unchanged.
            if (e.getCode() == KeyCode.ESCAPE) closeAnimatedOrDirect();
        });

        // CSS
        String appStylesheet = Objects.requireNonNull(getClass().getResource("/style/style.css")).toExternalForm();
        scene.getStylesheets().addAll(BootstrapFX.bootstrapFXStylesheet(), appStylesheet);
        // The backdrop scene only gets the application sheet, where its `app-modal-backdrop` class
        // is styled.
        backdropScene.getStylesheets().add(appStylesheet);
    }

    // ==== Contrato que cada subclasse implementa ====
    protected abstract Node buildTop();

    protected abstract Node buildContent();

    protected abstract Node buildButtons();

    /** Monta/atualiza a superfície a partir dos 3 pedaços. */
    protected final void rebuild() {
        Node top = buildTop();
        // Only the content is required; a null top or bottom just leaves that BorderPane region
        // empty.
        Node center = Objects.requireNonNull(buildContent(), "buildContent() é obrigatório");
        Node bottom = buildButtons();

        rootInside.setTop(top);
        rootInside.setCenter(wrapCenter(center));
        rootInside.setBottom(bottom);
    }

    // ==== API pública ====
    public void showAndWait() {
        result = null;
        rebuild();

        // A previous animated close leaves the surface at opacity 0 and scale 0.98, so these
        // resets keep a reopened dialog from showing up invisible.
        rootInside.setOpacity(1);
        rootInside.setScaleX(1);
        rootInside.setScaleY(1);
        // With animation on, the backdrop starts transparent and `playOpenAnimation` fades it to
        // 1.
        backdropRoot.setOpacity(animated ? 0 : 1);

        // The backdrop must be sized over the owner before it is shown, because `centerOnOwner`
        // later reads its bounds.
        positionBackdrop();
        backdropStage.show();

        // Centering waits for the shown event because the dialog's width and height are only known
        // once it is on screen.
        stage.setOnShown(e -> {
            centerOnOwner();
            if (animated) playOpenAnimation();
        });

        try {
            stage.showAndWait();
        } finally {
            // The backdrop is hidden even if showing the dialog throws, so the owner is never left
            // covered.
            backdropStage.hide();
        }
    }

    /**
     * Closes at once, skipping the close animation and leaving `result` as it was.
     */
    public void close() {
        stage.close();
    }

    public void closeWithResult(Object result) {
        this.result = result;
        closeAnimatedOrDirect();
    }

    /**
     * `type.cast` throws ClassCastException when the stored result is not of the requested type.
     */
    public <T> Optional<T> resultAs(Class<T> type) {
        if (result == null) return Optional.empty();
        return Optional.of(type.cast(result));
    }

    public Stage stage() {
        return stage;
    }

    // ==== Setters utilitários ====
    public ModalDialog setWidth(double w) {
        // Non-positive widths are ignored; a valid width also becomes the minimum, so the user
        // cannot shrink the dialog below it.
        if (w > 0) {
            stage.setMinWidth(w);
            stage.setWidth(w);
        }
        return this;
    }

    public ModalDialog setMinHeight(double h) {
        if (h > 0) stage.setMinHeight(h);
        return this;
    }

    public ModalDialog setResizable(boolean resizable) {
        stage.setResizable(resizable);
        return this;
    }

    public ModalDialog setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    // ==== Animação ====
    private void closeAnimatedOrDirect() {
        // Returns early when the stage is already closed, so a late ESC or a second close does
        // nothing.
        if (!stage.isShowing()) return;
        if (!animated) {
            stage.close();
            return;
        }

        Node target = rootInside;
        FadeTransition fade = new FadeTransition(animDuration, target);
        // Starting from the current values lets a close begun during the open animation continue
        // from where the surface is.
        fade.setFromValue(target.getOpacity());
        fade.setToValue(0);

        ScaleTransition scale = new ScaleTransition(animDuration, target);
        scale.setFromX(target.getScaleX());
        scale.setFromY(target.getScaleY());
        scale.setToX(0.98);
        scale.setToY(0.98);

        FadeTransition backdropFade = new FadeTransition(animDuration, backdropRoot);
        backdropFade.setFromValue(backdropRoot.getOpacity());
        backdropFade.setToValue(0);

        ParallelTransition pt = new ParallelTransition(fade, scale, backdropFade);
        // The stage closes only after the animation ends, and that is when `showAndWait` returns.
        pt.setOnFinished(e -> stage.close());
        pt.play();
    }

    private void playOpenAnimation() {
        Node target = rootInside;
        target.setOpacity(0);
        target.setScaleX(0.98);
        target.setScaleY(0.98);

        FadeTransition fade = new FadeTransition(animDuration, target);
        fade.setFromValue(0);
        fade.setToValue(1);

        ScaleTransition scale = new ScaleTransition(animDuration, target);
        scale.setFromX(0.98);
        scale.setFromY(0.98);
        scale.setToX(1);
        scale.setToY(1);

        FadeTransition backdropFade = new FadeTransition(animDuration, backdropRoot);
        backdropFade.setFromValue(0);
        backdropFade.setToValue(1);

        new ParallelTransition(fade, scale, backdropFade).play();
    }

    private void positionBackdrop() {
        Window owner = backdropStage.getOwner();
        backdropStage.setX(owner.getX());
        backdropStage.setY(owner.getY());
        backdropStage.setWidth(owner.getWidth());
        backdropStage.setHeight(owner.getHeight());
    }

    private void centerOnOwner() {
        // Centers within the backdrop, which matches the owner's bounds; for a backdrop at x=100
        // with width 1200 and a dialog 560 wide, x = 100 + (1200 − 560) / 2 = 420.
        stage.setX(backdropStage.getX() + (backdropStage.getWidth() - stage.getWidth()) / 2);
        stage.setY(backdropStage.getY() + (backdropStage.getHeight() - stage.getHeight()) / 2);
    }

    /**
     * The content gets 8 px of space above and below to separate it from the top and button rows.
     */
    private static Node wrapCenter(Node content) {
        BorderPane wrapper = new BorderPane(content);
        wrapper.setPadding(new Insets(8, 0, 8, 0));
        return wrapper;
    }
}
