/*
 * Builds the splash screen as a fixed-size card. The card shows the logo, the application name and
 * the version, then a status row, a thin progress bar, a footer and an error label. bind ties the
 * step label, the bar width and the percentage text to a JavaFX Task. showError breaks those
 * bindings to show a failure message with a full bar.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

import br.com.tortelio.printer3dmanager.aplicacao.AppVersionResolver;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.Aplicacao;

import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class SplashView extends StackPane {

    /**
     * Holds placeholder text until bind replaces it with the resolved version.
     */
    private final Label versao = new Label(I18n.get("splashView.versionPlaceholder"));
    private final Label etapa = new Label(I18n.get("splashView.initializingModules"));
    private final Label percentual = new Label(I18n.get("splashView.initialPercent"));
    /**
     * Empty until showError.
     */
    private final Label erro = new Label();
    private final StackPane progressTrack = new StackPane();
    /**
     * The fill is a child of the track, and its width, rather than a ProgressBar control, shows
     * progress.
     */
    private final Region progressFill = new Region();

    public SplashView() {
        getStyleClass().add("splash-root");

        // With pick-on-bounds off, mouse events hit only where children are drawn, not the root's
        // empty area.
        setPickOnBounds(false);

        VBox card = new VBox();
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(40));
        card.setMaxWidth(536);
        card.setPrefWidth(536);
        card.setMaxHeight(280);
        card.setPrefHeight(280);
        card.getStyleClass().add("splash-card");

        VBox brandBox = criarBrandBox();
        VBox loaderBox = criarLoaderBox();

        card.getChildren().addAll(brandBox, loaderBox);
        getChildren().add(card);
    }

    private VBox criarBrandBox() {
        VBox box = new VBox(14);
        box.setAlignment(Pos.CENTER);

        // requireNonNull fails fast with NullPointerException if the logo resource is absent from
        // the classpath.
        ImageView logo = new ImageView(
                new Image(Objects.requireNonNull(
                        SplashView.class.getResource("/images/logo/icone-escuro-transparente-256.png")
                ).toExternalForm())
        );
        logo.setFitWidth(56);
        logo.setFitHeight(56);
        logo.setSmooth(true);

        HBox title = new HBox(6);
        title.setAlignment(Pos.CENTER);

        Label titleLeft = new Label(Aplicacao.getNome());
        titleLeft.getStyleClass().add("splash-title");

        title.getChildren().addAll(titleLeft);

        HBox versionBox = new HBox(10);
        versionBox.setAlignment(Pos.CENTER);

        Region lineLeft = new Region();
        Region lineRight = new Region();
        lineLeft.getStyleClass().add("splash-version-line");
        lineRight.getStyleClass().add("splash-version-line");

        versao.getStyleClass().add("splash-version");
        versionBox.getChildren().addAll(lineLeft, versao, lineRight);

        box.getChildren().addAll(logo, title, versionBox);
        return box;
    }

    private VBox criarLoaderBox() {
        VBox box = new VBox(12);
        box.setPadding(new Insets(40, 0, 0, 0));

        HBox statusRow = new HBox();
        statusRow.setAlignment(Pos.CENTER);
        statusRow.setSpacing(10);

        HBox stepBox = new HBox(8);
        stepBox.setAlignment(Pos.CENTER_LEFT);

        Label spinner = new Label("◔");
        spinner.getStyleClass().add("splash-spinner");

        etapa.getStyleClass().add("splash-step");
        stepBox.getChildren().addAll(spinner, etapa);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        percentual.getStyleClass().add("splash-percent");
        statusRow.getChildren().addAll(stepBox, spacer, percentual);

        progressTrack.getStyleClass().add("splash-progress-track");
        progressFill.getStyleClass().add("splash-progress-fill");
        progressTrack.setMaxWidth(Double.MAX_VALUE);
        progressTrack.setMinHeight(6);
        progressTrack.setPrefHeight(6);
        progressTrack.setMaxHeight(6);
        progressFill.setMinWidth(0);
        progressFill.setPrefWidth(0);
        // Pref and max width start at 0, so the bar is empty until bind. StackPane stretches
        // resizable children up to their max width, so the max must track the desired width too,
        // which is why bind and showError set both.
        progressFill.setMaxWidth(0);
        progressFill.setMinHeight(6);
        progressFill.setPrefHeight(6);
        progressFill.setMaxHeight(6);
        // Anchors the fill to the left so it grows rightward within the track.
        StackPane.setAlignment(progressFill, Pos.CENTER_LEFT);
        progressTrack.getChildren().add(progressFill);

        HBox footer = new HBox();
        footer.setPadding(new Insets(4, 0, 0, 0));
        footer.setAlignment(Pos.CENTER);

        Label production = new Label(I18n.get("splashView.productionSuite"));
        Label copyright = new Label(I18n.get("splashView.copyright"));
        production.getStyleClass().add("splash-footer");
        copyright.getStyleClass().add("splash-footer");

        Region footerSpacer = new Region();
        HBox.setHgrow(footerSpacer, Priority.ALWAYS);
        footer.getChildren().addAll(production, footerSpacer, copyright);

        erro.getStyleClass().add("splash-error");

        box.getChildren().addAll(statusRow, progressTrack, footer, erro);
        return box;
    }

    public void bind(Task<?> task) {
        // The version text is set here rather than in the constructor, so the resolver runs only
        // when a task is bound.
        versao.setText(I18n.get("splashView.version", AppVersionResolver.resolve().toUpperCase()));
        // Follows the task's updateMessage calls.
        etapa.textProperty().bind(task.messageProperty());
        // Recomputed whenever progress or the track width changes. For example, progress 0.4 on a
        // 500-pixel track gives a 200-pixel fill.
        DoubleBinding progressWidthBinding = Bindings.createDoubleBinding(
                () -> {
                    double p = task.getProgress();
                    // Task progress is -1 while indeterminate, so negative values become 0 and the
                    // bar stays empty. Values above 1 are capped.
                    if (p < 0) {
                        p = 0;
                    }
                    p = Math.min(1, Math.max(0, p));
                    return progressTrack.getWidth() * p;
                },
                task.progressProperty(),
                progressTrack.widthProperty()
        );
        progressFill.prefWidthProperty().bind(progressWidthBinding);
        progressFill.maxWidthProperty().bind(progressWidthBinding);
        percentual.textProperty().bind(
                Bindings.createStringBinding(
                        () -> {
                            double p = task.getProgress();
                            if (p < 0) {
                                p = 0;
                            }
                            p = Math.min(1, Math.max(0, p));
                            // The fraction is passed as a percentage, so 0.4 becomes 40.0, and the
                            // message key formats it.
                            return I18n.get("splashView.percent", p * 100);
                        },
                        task.progressProperty()
                )
        );
    }

    public void showError(String message) {
        erro.setText(message);
        // A bound property can't be set directly, so each binding is removed before new text or a
        // new binding is applied.
        etapa.textProperty().unbind();
        etapa.setText(I18n.get("splashView.startFailure"));
        progressFill.prefWidthProperty().unbind();
        progressFill.maxWidthProperty().unbind();
        // On failure the fill follows the full track width, so the bar shows as complete.
        progressFill.prefWidthProperty().bind(progressTrack.widthProperty());
        progressFill.maxWidthProperty().bind(progressTrack.widthProperty());
        percentual.textProperty().unbind();
        percentual.setText(I18n.get("splashView.completePercent"));
    }

    private double progressoNormalizado(Task<?> task) {
        // Applies the same clamp as in bind: negative progress gives 0.0, and values above 1 give
        // 1.0.
        double p = task.getProgress();
        if (p < 0) {
            return 0.0;
        }
        return Math.min(1.0, Math.max(0.0, p));
    }
}
