/*
 * Builds header rows that pair a fixed-size icon box with a vertical title and subtitle stack.
 * Page headers and form headers share one layout path through montar. They differ only in the
 * style class on the icon box and, for forms, an extra style class on the whole header.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public final class CabecalhoIcone {

    private CabecalhoIcone() {
    }

    public static HBox pagina(String secaoId, Node titulo, Node subtitulo) {
        return montar("page-section-icon-box", MarcaIcone.paraSecao(secaoId, 20), titulo, subtitulo);
    }

    /**
     * Wraps the Bootstrap icon in a FontIcon sized 17 and delegates to the Node overload, so both
     * form variants end in the same layout.
     */
    public static HBox formulario(BootstrapIcons icone, Node titulo, Node subtitulo) {
        FontIcon icon = new FontIcon(icone);
        icon.setIconSize(17);
        return formulario(icon, titulo, subtitulo);
    }

    public static HBox formulario(Node icone, Node titulo, Node subtitulo) {
        HBox header = montar("form-icon-box", icone, titulo, subtitulo);
        header.getStyleClass().add("form-card-header");
        return header;
    }

    private static HBox montar(String classeIcone, Node icone, Node titulo, Node subtitulo) {
        StackPane iconBox = new StackPane(icone);
        iconBox.getStyleClass().add(classeIcone);
        // Equal min and max sizes pin the icon box at 34×34 whatever the icon's own size.
        iconBox.setMinSize(34, 34);
        iconBox.setMaxSize(34, 34);
        HBox header = new HBox(10, iconBox, new VBox(2, titulo, subtitulo));
        header.setAlignment(Pos.CENTER_LEFT);
        return header;
    }
}
