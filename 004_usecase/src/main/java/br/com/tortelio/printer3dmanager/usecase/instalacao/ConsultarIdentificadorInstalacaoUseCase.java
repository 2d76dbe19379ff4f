/*
 * Reads the installation identifier from the local installation gateway inside its
 * executarComBloqueio call, failing when no installation record exists yet.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.InstalacaoAplicacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.gateway.InstalacaoLocalGateway;

import java.util.Objects;

public final class ConsultarIdentificadorInstalacaoUseCase {

    private final InstalacaoLocalGateway gateway;

    public ConsultarIdentificadorInstalacaoUseCase(InstalacaoLocalGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public IdentificadorInstalacao executar() {
        // An empty result throws IllegalStateException with INST-008, so
        // InicializarInstalacaoUseCase must have created the record before this runs.
        return gateway.executarComBloqueio(
                () -> ((InstalacaoAplicacao) gateway.consultar()
                        .orElseThrow(() -> new IllegalStateException("INST-008: instalacao ainda nao inicializada")))
                        .identificador());
    }
}
