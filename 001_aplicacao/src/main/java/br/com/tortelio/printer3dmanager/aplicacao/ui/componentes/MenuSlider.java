/*
 * Opens and closes a sidebar submenu box with a short animation that grows its max height, fades
 * it in and slides it down at the same time, and does the reverse when closing. The button, icon
 * and toggle label are only restyled to show the state; all motion happens on the content box.
 * That box is clipped to its own size, so children beyond the shrinking height stay hidden. Only
 * one animation runs at a time: a new request stops the current one and starts from the box's
 * current height, opacity and offset. setOpenImmediately sets a state with no animation.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controla a expansao vertical dos submenus da barra lateral com animacoes consistentes.
 */
public final class MenuSlider {

    private static final Duration ANIMATION_DURATION = Duration.millis(240);
    /**
     * Vertical offset of the closed box; opening slides it from here back to 0.
     */
    private static final double TRANSLATE_DISTANCE = -8;

    private final Button button;
    private final FontIcon icon;
    private final Label toggle;
    private final VBox content;

    /**
     * Non-null only while a transition plays; the finish handlers and setOpenImmediately set it
     * back to null.
     */
    private Animation runningAnimation;
    private boolean open;

    public MenuSlider(Button button, FontIcon icon, Label toggle, VBox content) {
        this.button = button;
        this.icon = icon;
        this.toggle = toggle;
        this.content = content;

        configureContent();
    }

    private void configureContent() {
        // A min height of 0 lets the max height animate all the way down to nothing.
        content.setMinHeight(0);

        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(content.widthProperty());
        clip.heightProperty().bind(content.heightProperty());
        content.setClip(clip);
    }

    public void setOpen(boolean open) {
        // A repeat of the current state is ignored only when nothing is animating; during an
        // animation it restarts toward the requested state, for example reversing a half-finished
        // close.
        if (this.open == open && runningAnimation == null) {
            return;
        }

        this.open = open;

        if (runningAnimation != null) {
            // Stopping does not run the stopped animation's finish handler, so its end state is
            // never applied and the new animation starts from wherever the box is.
            runningAnimation.stop();
        }

        updateButtonState(open);

        if (open) {
            animateOpen();
        } else {
            animateClose();
        }
    }

    public void setOpenImmediately(boolean open) {
        if (runningAnimation != null) {
            runningAnimation.stop();
            runningAnimation = null;
        }

        this.open = open;

        updateButtonState(open);
        content.setManaged(open);
        content.setVisible(open);
        content.setOpacity(open ? 1 : 0);
        content.setTranslateY(0);
        // USE_COMPUTED_SIZE lets the open box take its preferred height, while 0 together with
        // unmanaged takes it out of layout.
        content.setMaxHeight(open ? Region.USE_COMPUTED_SIZE : 0);
    }

    public boolean isOpen() {
        return open;
    }

    private void animateOpen() {
        content.setManaged(true);
        content.setVisible(true);
        // CSS is applied and the parent is asked to lay out, so the preferred height read below
        // reflects the current styles.
        content.applyCss();

        if (content.getParent() != null) {
            content.getParent().applyCss();
            content.getParent().requestLayout();
        }

        // The start height is 0 when opening from closed and partial when reversing a close; the
        // target is the preferred height at the current width, falling back to the layout bounds
        // if that is not positive.
        double initialHeight = Math.max(0, content.getHeight());
        double targetHeight = content.prefHeight(content.getWidth() > 0 ? content.getWidth() : Region.USE_COMPUTED_SIZE);
        if (targetHeight <= 0) {
            targetHeight = content.getLayoutBounds().getHeight();
        }

        // Clamping the max height to the current height first keeps the box from jumping open
        // before the timeline starts.
        content.setMaxHeight(initialHeight);
        if (content.getOpacity() <= 0) {
            content.setOpacity(0);
        }
        // Only a fully collapsed box starts from the raised offset; a box caught mid-close keeps
        // its current offset.
        if (initialHeight == 0) {
            content.setTranslateY(TRANSLATE_DISTANCE);
        }

        Timeline heightTransition = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(content.maxHeightProperty(), initialHeight)),
                new KeyFrame(ANIMATION_DURATION, new KeyValue(content.maxHeightProperty(), targetHeight))
        );

        FadeTransition fadeTransition = new FadeTransition(ANIMATION_DURATION, content);
        fadeTransition.setFromValue(content.getOpacity());
        fadeTransition.setToValue(1);

        TranslateTransition slideTransition = new TranslateTransition(ANIMATION_DURATION, content);
        slideTransition.setFromY(content.getTranslateY());
        slideTransition.setToY(0);

        ParallelTransition transition = new ParallelTransition(heightTransition, fadeTransition, slideTransition);
        runningAnimation = transition;
        transition.setOnFinished(event -> {
            // Once the box is open, its max height is released so later content changes can resize
            // it.
            content.setMaxHeight(Region.USE_COMPUTED_SIZE);
            content.setOpacity(1);
            content.setTranslateY(0);
            runningAnimation = null;
        });
        transition.play();
    }

    private void animateClose() {
        // A box that is already hidden or unmanaged has nothing to animate and is set closed at
        // once.
        if (!content.isVisible() || !content.isManaged()) {
            setClosedState();
            return;
        }

        double initialHeight = content.getHeight();
        // A box that reports height 0 uses its preferred height as the starting point instead.
        if (initialHeight <= 0) {
            initialHeight = content.prefHeight(content.getWidth() > 0 ? content.getWidth() : Region.USE_COMPUTED_SIZE);
        }

        content.setMaxHeight(initialHeight);

        Timeline heightTransition = new Timeline(
                new KeyFrame(Duration.ZERO, new KeyValue(content.maxHeightProperty(), initialHeight)),
                new KeyFrame(ANIMATION_DURATION, new KeyValue(content.maxHeightProperty(), 0))
        );

        FadeTransition fadeTransition = new FadeTransition(ANIMATION_DURATION, content);
        fadeTransition.setFromValue(content.getOpacity());
        fadeTransition.setToValue(0);

        TranslateTransition slideTransition = new TranslateTransition(ANIMATION_DURATION, content);
        slideTransition.setFromY(content.getTranslateY());
        slideTransition.setToY(TRANSLATE_DISTANCE);

        ParallelTransition transition = new ParallelTransition(heightTransition, fadeTransition, slideTransition);
        runningAnimation = transition;
        transition.setOnFinished(event -> {
            setClosedState();
            runningAnimation = null;
        });
        transition.play();
    }

    private void setClosedState() {
        // Being unmanaged and invisible means the closed box takes no layout space and receives no
        // mouse input.
        content.setMaxHeight(0);
        content.setOpacity(0);
        content.setTranslateY(TRANSLATE_DISTANCE);
        content.setVisible(false);
        content.setManaged(false);
    }

    private void updateButtonState(boolean open) {
        // Shows a minus sign when open and a plus when closed.
        toggle.setText(open ? "\u2212" : "+");
        // Removing before adding keeps each style class listed at most once, however many times
        // the state is set.
        button.getStyleClass().remove("app-sidebar-nav-button-active");
        icon.getStyleClass().remove("app-sidebar-nav-icon-active");

        if (open) {
            button.getStyleClass().add("app-sidebar-nav-button-active");
            icon.getStyleClass().add("app-sidebar-nav-icon-active");
        }
    }
}
