/*
 * Footer bar of form buttons that places optional extra buttons before cancel and save, all
 * right-aligned. Save and cancel start disabled; callers enable them through disable(false) and
 * attach handlers via the getters. add and remove rebuild the whole row, so extras always stay
 * ahead of the default pair.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public class FormActionsBar {

    private final HBox container = new HBox(10);

    private final Button cancelar = new Button(I18n.get("btn.cancel"));
    private final Button salvar = new Button(I18n.get("btn.save"));

    private final List<Button> extras = new ArrayList<>();

    public FormActionsBar() {
        configureLayout();
        configureDefaultButtons();
        rebuild();
        // Only save and cancel are disabled here; disable never touches extra buttons.
        disable(true);
    }

    private void configureLayout() {
        container.getStyleClass().add("form-card-footer");
        container.setPadding(new Insets(12, 16, 12, 16));
        container.setAlignment(Pos.CENTER_RIGHT);
    }

    private void configureDefaultButtons() {
        salvar.getStyleClass().add("app-button-save");
        cancelar.getStyleClass().add("app-button-cancel");

        salvar.setGraphic(new FontIcon(BootstrapIcons.SAVE));
        cancelar.setGraphic(new FontIcon(BootstrapIcons.X));
    }

    // Botões extras ficam à esquerda de cancelar e salvar
    private void rebuild() {
        // Clearing first avoids adding nodes already present in the row, which JavaFX rejects as
        // duplicate children.
        container.getChildren().clear();

        List<Node> nodes = new ArrayList<>();
        nodes.addAll(extras);
        nodes.add(cancelar);
        nodes.add(salvar);

        container.getChildren().addAll(nodes);
    }

    public FormActionsBar add(Button button) {
        // Null is rejected before the extras list changes.
        Objects.requireNonNull(button);
        extras.add(button);
        rebuild();
        return this;
    }

    public FormActionsBar remove(Button button) {
        // Removing a button that is not in the list leaves extras unchanged, but the row is still
        // rebuilt.
        extras.remove(button);
        rebuild();
        return this;
    }

    public HBox getBar() {
        return container;
    }

    public Button getSalvar() {
        return salvar;
    }

    public Button getCancelar() {
        return cancelar;
    }

    public void disable(boolean isDisabled) {
        salvar.setDisable(isDisabled);
        cancelar.setDisable(isDisabled);
    }
}
