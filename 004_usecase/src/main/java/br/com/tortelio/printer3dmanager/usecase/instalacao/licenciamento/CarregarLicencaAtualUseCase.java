/*
 * Loads the stored license for one installation through the local license gateway, returning the
 * gateway's Optional unchanged.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

import java.util.Objects;
import java.util.Optional;

public final class CarregarLicencaAtualUseCase {

    private final LicencaAtualLocalGateway gateway;

    public CarregarLicencaAtualUseCase(LicencaAtualLocalGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway, "gateway e obrigatorio");
    }

    public Optional<LicencaAtual> executar(IdentificadorInstalacao instalacaoId) {
        // A null installation id fails with NullPointerException before the gateway is called.
        return gateway.carregar(Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio"));
    }
}
