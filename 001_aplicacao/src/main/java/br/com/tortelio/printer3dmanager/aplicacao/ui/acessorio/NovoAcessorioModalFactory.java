/*
 * Creates new-accessory dialogs, each wrapping an AcessorioFormCard obtained from the Spring
 * ObjectProvider. Each form card has novo() called on it before it is handed to the dialog with
 * the given owner window.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import java.util.Objects;

import javafx.stage.Window;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class NovoAcessorioModalFactory {

    private final ObjectProvider<AcessorioFormCard> formCardProvider;

    public NovoAcessorioModalFactory(ObjectProvider<AcessorioFormCard> formCardProvider) {
        this.formCardProvider = Objects.requireNonNull(formCardProvider, "formCardProvider é obrigatório");
    }

    public NovoAcessorioModal create(Window owner) {
        AcessorioFormCard formCard = formCardProvider.getObject();
        formCard.novo();
        return new NovoAcessorioModal(owner, formCard);
    }
}
