package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;

import org.springframework.stereotype.Component;

@Component
public class DispositivoPaybackPaneFactory {

    private final DispositivoGateway dispositivoGateway;

    public DispositivoPaybackPaneFactory(DispositivoGateway dispositivoGateway) {
        this.dispositivoGateway = dispositivoGateway;
    }

    public DispositivoPaybackPane criar() {
        return new DispositivoPaybackPane(dispositivoGateway.findAll());
    }
}
