/*
 * Makes the icon-only action buttons of the table rows (edit, delete, view, images), each with its
 * tooltip and the action it runs, in the style of the other table action buttons.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.stereotype.Component;

/**
 * Fábrica dos botões de ação das linhas das tabelas.
 */
@Component
public class TabelaAcaoButtonFactory {

    public Button criarEditar(String tooltip, Runnable acao) {
        return criar(BootstrapIcons.PENCIL_SQUARE, tooltip, acao);
    }

    public Button criarExcluir(String tooltip, Runnable acao) {
        return criar(BootstrapIcons.TRASH, tooltip, acao);
    }

    public Button criarVisualizar(String tooltip, Runnable acao) {
        return criar(BootstrapIcons.EYE, tooltip, acao);
    }

    public Button criarImagens(String tooltip, Runnable acao) {
        return criar(BootstrapIcons.IMAGES, tooltip, acao);
    }

    private static Button criar(Ikon icone, String tooltip, Runnable acao) {
        FontIcon icon = new FontIcon(icone);
        icon.setIconSize(14);
        Button button = new Button();
        button.setGraphic(icon);
        button.setTooltip(new Tooltip(tooltip));
        button.getStyleClass().add("app-table-action-button");
        button.setOnAction(e -> acao.run());
        return button;
    }
}
