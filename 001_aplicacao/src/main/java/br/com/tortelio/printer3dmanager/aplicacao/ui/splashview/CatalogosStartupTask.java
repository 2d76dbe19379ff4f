/*
 * Splash-screen startup step that reads every product category, device, filament and calculation
 * parameter through their gateways and discards the results. description returns a localized label
 * for the step, shown while run executes.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;

import org.springframework.stereotype.Component;

@Component
public class CatalogosStartupTask implements StartupTask {
    private final CategoriaProdutoGateway categoriaProdutoGateway;
    private final DispositivoGateway dispositivoGateway;
    private final FilamentoGateway filamentoGateway;
    private final ParametroCalculoGateway parametroCalculoGateway;

    public CatalogosStartupTask(
            CategoriaProdutoGateway categoriaProdutoGateway,
            DispositivoGateway dispositivoGateway,
            FilamentoGateway filamentoGateway,
            ParametroCalculoGateway parametroCalculoGateway
    ) {
        this.categoriaProdutoGateway = categoriaProdutoGateway;
        this.dispositivoGateway = dispositivoGateway;
        this.filamentoGateway = filamentoGateway;
        this.parametroCalculoGateway = parametroCalculoGateway;
    }

    @Override
    public String description() {
        return I18n.get("catalogosStartupTask.description");
    }

    @Override
    public void run() {
        // The reads run in this order. Any exception stops the remaining reads and propagates to
        // the caller. The returned data is ignored, so only the act of reading matters.
        categoriaProdutoGateway.findAll();
        dispositivoGateway.findAll();
        filamentoGateway.findAll();
        parametroCalculoGateway.findAll();
    }
}
