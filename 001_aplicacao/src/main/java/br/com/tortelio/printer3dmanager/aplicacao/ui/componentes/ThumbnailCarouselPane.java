/*
 * Shows a product's images: the selected one large, and below it a scrolling strip of thumbnails;
 * clicking a thumbnail selects it. An empty list shows nothing.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Carrossel de miniaturas das imagens do produto.
 */
public class ThumbnailCarouselPane extends VBox {

    public ThumbnailCarouselPane(List<Image> imagens) {
        super(8);
        setAlignment(Pos.CENTER);
        getStyleClass().add("app-thumbnail-carousel");
        if (imagens == null || imagens.isEmpty()) {
            setManaged(false);
            setVisible(false);
            return;
        }
        ImageView destaque = new ImageView(imagens.getFirst());
        destaque.setFitWidth(360);
        destaque.setFitHeight(240);
        destaque.setPreserveRatio(true);
        HBox miniaturas = new HBox(6);
        miniaturas.setAlignment(Pos.CENTER_LEFT);
        for (Image imagem : imagens) {
            ImageView miniatura = new ImageView(imagem);
            miniatura.setFitWidth(72);
            miniatura.setFitHeight(72);
            miniatura.setPreserveRatio(true);
            miniatura.getStyleClass().add("app-thumbnail");
            miniatura.setOnMouseClicked(e -> destaque.setImage(imagem));
            miniaturas.getChildren().add(miniatura);
        }
        ScrollPane faixa = new ScrollPane(miniaturas);
        faixa.setFitToHeight(true);
        faixa.setPrefViewportHeight(80);
        faixa.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        getChildren().addAll(destaque, faixa);
    }
}
