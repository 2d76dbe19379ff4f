/*
 * Port that returns the installation's technical credential for a given destination, creating one
 * when none exists yet.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CredencialTecnicaInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

/**
 * Obtém ou cria a credencial técnica da instalação para o destino informado.
 */
@FunctionalInterface
public interface ProvedorCredencialTecnicaInstalacao {

    CredencialTecnicaInstalacao obterOuCriar(IdentificadorInstalacao instalacaoId, String destino);
}
