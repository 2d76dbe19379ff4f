/*
 * Builds JavaFX buttons that open an ImagensFormModal for managing the images in an ImagensDraft.
 * padrao builds a full-width icon-and-text button through build, while icone asks
 * TabelaAcaoButtonFactory for a compact table button. Both click paths do the same work in the
 * same order. First, when the draft has a product UUID, they refresh it with the stored images
 * from the list use case. Then they open the modal, owned by the button's window, with the save
 * and delete use cases, and wait until it closes.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ExcluirImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ListarImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.SalvarImagemProdutoArquivoUseCase;

import java.util.List;
import java.util.Objects;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Paint;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.stereotype.Component;

/**
 * Botão/ação para gerenciar as imagens vinculadas a um produto.
 *
 * <p>Duas formas de uso:</p>
 * <ul>
 *   <li>{@link #padrao(ImagensDraft)} – Botão padrão com texto + ícone</li>
 *   <li>{@link #icone(ImagensDraft)} – Botão de ação para tabelas</li>
 * </ul>
 */
@Component
public class BotaoImagensProduto {

    /**
     * Icon color on hover in the table style; it is the same color as the rgba(129,140,248) tint
     * in styleHover.
     */
    private static final String COR_DESTAQUE = "#818CF8";

    private final ListarImagemProdutoArquivoUseCase listarImagemUseCase;
    private final SalvarImagemProdutoArquivoUseCase salvarImagemUseCase;
    private final ExcluirImagemProdutoArquivoUseCase excluirImagemUseCase;
    private final TabelaAcaoButtonFactory tabelaAcaoButtonFactory;

    public BotaoImagensProduto(ListarImagemProdutoArquivoUseCase listarImagemUseCase, SalvarImagemProdutoArquivoUseCase salvarImagemUseCase, ExcluirImagemProdutoArquivoUseCase excluirImagemUseCase, TabelaAcaoButtonFactory tabelaAcaoButtonFactory) {
        this.listarImagemUseCase = Objects.requireNonNull(listarImagemUseCase);
        this.salvarImagemUseCase = Objects.requireNonNull(salvarImagemUseCase);
        this.excluirImagemUseCase = Objects.requireNonNull(excluirImagemUseCase);
        // Only icone uses this factory; padrao and build do not touch it.
        this.tabelaAcaoButtonFactory = tabelaAcaoButtonFactory;
    }

    /**
     * Botão padrão: ícone + texto.
     */
    public Button padrao(ImagensDraft draft) {
        Objects.requireNonNull(draft, "draft é obrigatório");
        // Passes compacto=false, so the button stretches to its container's width and gets a plain
        // tooltip. The leading space in the text separates it from the icon.
        return build(
                draft,
                " " + I18n.get("botaoImagensProduto.button"),
                Paint.valueOf("#222087"),
                16,
                I18n.get("botaoImagensProduto.modalTitle"),
                1024,
                false,
                I18n.get("botaoImagensProduto.tooltip")
        );
    }

    /**
     * Botão compacto para tabelas, criado pela fábrica de botões de ação.
     */
    public Button icone(ImagensDraft draft) {
        Objects.requireNonNull(draft, "draft é obrigatório");
        // The action lambda is created before the factory returns the button, so this one-element
        // array lets the lambda reach the button later; ref[0] is set before any click can run the
        // lambda.
        final Button[] ref = new Button[1];

        Button btn = tabelaAcaoButtonFactory.criarImagens(
                I18n.get("botaoImagensProduto.openTooltip"),
                () -> {
                    syncPersistidosIfPossible(draft);

                    // The button must be attached to a scene when clicked, because the modal's
                    // owner is taken from its window.
                    Window owner = ref[0].getScene().getWindow();
                    ImagensFormModal modal = new ImagensFormModal(
                            owner,
                            I18n.get("botaoImagensProduto.modalTitle"),
                            draft,
                            salvarImagemUseCase,
                            excluirImagemUseCase
                    );
                    // showAndWait blocks this handler until the user closes the modal.
                    modal.setWidth(1024)
                            .setResizable(true)
                            .showAndWait();
                });

        ref[0] = btn;
        return btn;
    }

    private Button build(ImagensDraft draft,
                         String texto,
                         Paint iconColor,
                         int iconSize,
                         String tituloModal,
                         double modalMinWidth,
                         boolean compacto,
                         String tooltipText) {

        FontIcon icon = new FontIcon(BootstrapIcons.IMAGES);
        icon.setIconColor(iconColor);
        // A size of zero or less falls back to 16.
        icon.setIconSize(iconSize > 0 ? iconSize : 16);

        Button btn = new Button(texto == null ? "" : texto, icon);

        // Compact mode hides the text and applies the transparent table styling; otherwise the
        // button fills the available width.
        if (compacto) {
            aplicarEstiloProfissionalTabela(btn, icon, tooltipText, iconColor);
        } else {
            btn.setMaxWidth(Double.MAX_VALUE);
            if (tooltipText != null && !tooltipText.isBlank()) {
                btn.setTooltip(new Tooltip(tooltipText));
            }
        }

        btn.setOnAction(e -> {
            // Syncing before the modal is built means it opens with the images currently stored
            // for the product.
            syncPersistidosIfPossible(draft);

            Window owner = btn.getScene().getWindow();
            ImagensFormModal modal = new ImagensFormModal(
                    owner,
                    tituloModal,
                    draft,
                    salvarImagemUseCase,
                    excluirImagemUseCase);
            // A width of zero or less falls back to 1024.
            modal.setWidth(modalMinWidth > 0 ? modalMinWidth : 1024)
                    .setResizable(true)
                    .showAndWait();
        });

        return btn;
    }

    private void syncPersistidosIfPossible(ImagensDraft draft) {
        // A draft with no produtoUuid is left as it is and the list use case is not called.
        if (draft.produtoUuid() == null) {
            return;
        }
        List<ArquivoSalvo> salvos = listarImagemUseCase.listar(draft.produtoUuid());
        draft.syncPersistidos(salvos);
    }

    private void aplicarEstiloProfissionalTabela(Button btn, FontIcon icon, String tooltipText, Paint iconColor) {
        btn.setText("");
        btn.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        btn.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Clearing the style classes removes the default button look, so only the inline styles
        // below apply.
        btn.getStyleClass().clear();
        btn.setStyle(styleBase());

        // Uses the localized default tooltip when the given text is null or blank.
        Tooltip.install(btn, new Tooltip(tooltipText != null && !tooltipText.isBlank()
                ? tooltipText
                : I18n.get("botaoImagensProduto.tooltip")));

        // pickOnBounds lets the whole bounds receive clicks even where the background is
        // transparent.
        btn.setFocusTraversable(false);
        btn.setPickOnBounds(true);

        // Both transitions are created once and reused; each handler stops them before replaying,
        // so quick enter and exit events restart the animation from the current value.
        FadeTransition fade = new FadeTransition(Duration.millis(120), btn);
        ScaleTransition scaleIcon = new ScaleTransition(Duration.millis(120), icon);

        btn.setOnMouseEntered(e -> {
            btn.setStyle(styleHover());
            icon.setIconColor(Paint.valueOf(COR_DESTAQUE));
            fade.stop();
            fade.setToValue(1.0);
            fade.playFromStart();
            scaleIcon.stop();
            // The icon grows by 12% on hover, and the exit handler scales it back to 1.0.
            scaleIcon.setToX(1.12);
            scaleIcon.setToY(1.12);
            scaleIcon.playFromStart();
        });

        btn.setOnMouseExited(e -> {
            btn.setStyle(styleBase());
            icon.setIconColor(iconColor);
            scaleIcon.stop();
            scaleIcon.setToX(1.0);
            scaleIcon.setToY(1.0);
            scaleIcon.playFromStart();
        });

        // After a click, the style is chosen by whether the pointer is still over the button.
        btn.setOnMouseReleased(e -> btn.setStyle(btn.isHover() ? styleHover() : styleBase()));
    }

    private String styleBase() {
        // Transparent background and border, so the button shows only its icon until it is
        // hovered.
        return """
                -fx-background-color: transparent;
                -fx-border-color: transparent;
                -fx-padding: 6;
                -fx-cursor: hand;
                """;
    }

    private String styleHover() {
        // The hover tint uses 10% opacity.
        return """
                -fx-background-color: rgba(129,140,248,0.10);
                -fx-padding: 6;
                -fx-cursor: hand;
                """;
    }
}
