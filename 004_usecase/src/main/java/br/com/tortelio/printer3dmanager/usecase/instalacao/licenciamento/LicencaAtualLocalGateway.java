/*
 * Local persistence port for the installation's current license. ConsolidarConcessaoTrialUseCase
 * saves trials through salvar and treats any RuntimeException from it as validation unavailable.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

import java.util.Optional;

/**
 * Contrato local para carregar e salvar a licença atual da instalação.
 */
public interface LicencaAtualLocalGateway {

    Optional<LicencaAtual> carregar(IdentificadorInstalacao instalacaoId);

    void salvar(LicencaAtual licenca);
}
