/*
 * Port of the technical credential store: besides issuing the credential (obterOuCriar, the use
 * cases' port), it looks up an existing one without creating it, for the gateways that only read.
 */
package br.com.tortelio.printer3dmanager.infrastructure.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.CredencialTecnicaInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ProvedorCredencialTecnicaInstalacao;

import java.util.Optional;

public interface CredencialTecnicaInstalacaoStore extends ProvedorCredencialTecnicaInstalacao {

    Optional<CredencialTecnicaInstalacao> consultar(IdentificadorInstalacao instalacaoId, String destino);
}
