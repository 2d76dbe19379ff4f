/*
 * Shows one product category as a pill-shaped label with a small remove button. Clicking the
 * button runs the caller's callback, so the caller decides what removal means. Both arguments are
 * checked at construction, so a missing category or callback fails right away instead of on the
 * first click.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.categoriaproduto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;

import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class CategoriaChip extends HBox {

  public CategoriaChip(CategoriaProduto categoria, Runnable onRemove) {
    Objects.requireNonNull(categoria);
    Objects.requireNonNull(onRemove);

    setAlignment(Pos.CENTER_LEFT);
    setSpacing(4);
    // A radius of 999 is far larger than the chip's height, so both ends of the background and the
    // border are fully rounded.
    setStyle(
        "-fx-background-color: #E9ECEF;"
            + "-fx-background-radius: 999;"
            + "-fx-border-color: #CED4DA;"
            + "-fx-border-radius: 999;"
            + "-fx-padding: 3 6 3 6;");

    Label nome = new Label(categoria.nome());
    nome.setStyle("-fx-text-fill: #495057; -fx-font-size: 12px;");

    Button btnRemover = new Button("×");
    // Tab skips the button. The accessible text gives screen readers a name for it, because its
    // visible label is only a symbol.
    btnRemover.setFocusTraversable(false);
    btnRemover.setAccessibleText(I18n.get("categoriaChip.removeButton"));
    btnRemover.setTooltip(new Tooltip(I18n.get("categoriaChip.removeTooltip")));
    // A minimum of zero lets the button shrink below its skin's default size. Matching pref and
    // max sizes, with zero padding, pin it at 16x16.
    btnRemover.setMinSize(0, 0);
    btnRemover.setPrefSize(16, 16);
    btnRemover.setMaxSize(16, 16);
    btnRemover.setStyle(
        """
            -fx-background-color: transparent;\
            -fx-text-fill: #cc0101;\
            -fx-font-size: 14px;\
            -fx-font-weight: bold;\
            -fx-padding: 0;\
            """);
    // The chip never removes itself from its parent; the callback's owner must detach it.
    btnRemover.setOnAction(e -> onRemove.run());

    getChildren().addAll(nome, btnRemover);
  }
}
