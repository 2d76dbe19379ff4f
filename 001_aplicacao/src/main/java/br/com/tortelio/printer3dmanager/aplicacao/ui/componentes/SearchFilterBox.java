/*
 * Search box of the list screens: a search icon beside a text field with the given placeholder.
 * corresponde is the filter rule the lists share: a blank term matches everything, otherwise the
 * term must appear in one of the non-null fields, ignoring case and accents.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import java.text.Normalizer;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Campo de busca com ícone usado nos filtros das tabelas.
 */
public class SearchFilterBox extends HBox {

    private final TextField textField = new TextField();

    public SearchFilterBox(String placeholder) {
        super(6);
        textField.setPromptText(placeholder);
        HBox.setHgrow(textField, Priority.ALWAYS);
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("app-search-filter");
        getChildren().addAll(new FontIcon(BootstrapIcons.SEARCH), textField);
    }

    public TextField getTextField() {
        return textField;
    }

    public String getText() {
        return textField.getText();
    }

    public static boolean corresponde(String termo, String... campos) {
        String procurado = normalizar(termo);
        if (procurado.isBlank()) {
            return true;
        }
        for (String campo : campos) {
            if (campo != null && normalizar(campo).contains(procurado)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizar(String texto) {
        if (texto == null) {
            return "";
        }
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).strip();
    }
}
