/*
 * Creates the application's standard buttons: the "new" action button, in either text-plus-icon or
 * compact icon-only form as chosen by a ButtonSpec, and a clear-filter button tied to a TextField.
 * criar(spec) supplies a plus icon to criar(spec, icon). That method applies the common styling,
 * then the variant's text, sizing and classes, then the optional tooltip and the click action. The
 * text variant's label always comes from the btn.novo key, whatever the spec holds.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Factory centralizada para criação de botões reutilizáveis do sistema.
 *
 * <p>Responsável por padronizar a criação de botões principais
 * e utilitários.</p>
 */
public final class ButtonFactory {

    /**
     * Side length in pixels of icon-only buttons, used as min, pref and max so the button stays a
     * fixed square.
     */
    private static final double ICON_BUTTON_SIZE = 32;

    // =========================================================================================
    // Construtor
    // =========================================================================================

    /**
     * Construtor privado.
     *
     * <p>Classe utilitária.</p>
     */
    private ButtonFactory() {
        // Utility class
    }

    // =========================================================================================
    // Criação de botões principais
    // =========================================================================================

    /**
     * Cria botão principal padrão.
     *
     * <p>O botão usa o ícone padrão de adição e delega sua ação através
     * da callback informada no {@link ButtonSpec}.</p>
     *
     * @param spec especificação do botão
     * @return botão configurado
     */
    public static Button criar(ButtonSpec spec) {
        // A new FontIcon is made on every call because a JavaFX node can sit in only one place in
        // the scene graph.
        return criar(spec, new FontIcon(BootstrapIcons.PLUS));
    }

    /**
     * Cria botão principal padrão com ícone customizado.
     *
     * @param spec especificação do botão
     * @param icon ícone do botão
     * @return botão configurado
     */
    public static Button criar(ButtonSpec spec, FontIcon icon) {

        // Only spec is checked; a null icon throws NullPointerException at setIconSize.
        Objects.requireNonNull(spec, "spec é obrigatório");

        icon.setIconSize(18);

        Button btn = new Button();
        btn.getStyleClass().add("app-button-new");
        btn.setGraphic(icon);
        btn.setAlignment(Pos.CENTER);
        // Keeps the button out of the keyboard Tab order.
        btn.setFocusTraversable(false);

        switch (spec.variante()) {

            case TEXTO_COM_ICONE -> {

                // The label is always the btn.novo text; the spec's tooltip does not change it.
                btn.setText(I18n.get("btn.novo"));
                btn.setContentDisplay(ContentDisplay.LEFT);
                btn.setGraphicTextGap(6);
            }

            case SOMENTE_ICONE -> {

                btn.setText("");
                btn.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                btn.setGraphicTextGap(0);

                btn.getStyleClass().add("btn-icon");

                // Padding is removed so the 18-pixel icon fits inside the 32-pixel square.
                btn.setPadding(Insets.EMPTY);
                btn.setMinSize(
                        ICON_BUTTON_SIZE,
                        ICON_BUTTON_SIZE
                );
                btn.setPrefSize(
                        ICON_BUTTON_SIZE,
                        ICON_BUTTON_SIZE
                );
                btn.setMaxSize(
                        ICON_BUTTON_SIZE,
                        ICON_BUTTON_SIZE
                );

                // Stops a parent HBox from stretching the compact button beyond its fixed size.
                HBox.setHgrow(btn, Priority.NEVER);
            }

            // Reached only if a Variante is added without a matching case here.
            default -> throw new IllegalStateException(
                    "Unexpected value: " + spec.variante()
            );
        }

        // Null or blank tooltips are skipped, so no empty tooltip is attached.
        if (spec.tooltip() != null && !spec.tooltip().isBlank()) {
            btn.setTooltip(new Tooltip(spec.tooltip()));
        }

        // onAction is non-null by ButtonSpec's constructor check and is invoked on every click.
        btn.setOnAction(e -> spec.onAction().run());

        // Every button built here gets the id btnNovo, whichever spec is used.
        btn.setId("btnNovo");

        return btn;
    }

    // =========================================================================================
    // Botões utilitários
    // =========================================================================================

    /**
     * Cria botão utilitário para limpeza de filtros textuais.
     *
     * <p>O botão permanece desabilitado automaticamente enquanto
     * o {@link TextField} estiver vazio.</p>
     *
     * @param filtro campo textual vinculado ao botão
     * @return botão configurado
     */
    public static Button criarLimparFiltro(TextField filtro) {

        Button btn = new Button(
                I18n.get("btn.clearFilter")
        );

        btn.getStyleClass().add("app-button-default");
        // Using the preferred size as the minimum width keeps the layout from shrinking the button
        // and truncating its label.
        btn.setMinWidth(Region.USE_PREF_SIZE);

        // The binding keeps the disabled state in step with the field's text for as long as it
        // holds, and because disableProperty is bound, calling setDisable on this button throws; a
        // null filtro throws NullPointerException here.
        btn.disableProperty().bind(
                filtro.textProperty().isEmpty()
        );

        // Clearing the field empties its text, which in turn disables the button through the
        // binding above.
        btn.setOnAction(
                e -> filtro.clear()
        );

        return btn;
    }
}
