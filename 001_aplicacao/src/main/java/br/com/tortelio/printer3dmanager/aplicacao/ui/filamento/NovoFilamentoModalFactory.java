/*
 * Spring component that builds NovoFilamentoModal instances. It asks the ObjectProvider for a
 * FilamentoForm on every create call, so the container's scope for FilamentoForm decides whether
 * each dialog gets a fresh form.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.filamento;

import javafx.stage.Window;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class NovoFilamentoModalFactory {

    private final ObjectProvider<FilamentoForm> filamentoFormProvider;

    public NovoFilamentoModalFactory(ObjectProvider<FilamentoForm> filamentoFormProvider) {
        this.filamentoFormProvider = filamentoFormProvider;
    }

    public NovoFilamentoModal create(Window owner, Runnable afterSave) {
        return new NovoFilamentoModal(owner, filamentoFormProvider.getObject(), afterSave);
    }
}
