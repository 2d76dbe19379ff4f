/*
 * Supplies a new IdentificadorInstalacao; InicializarInstalacaoUseCase calls it once per record it
 * creates.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

@FunctionalInterface
public interface GeradorIdentificadorInstalacao {
    IdentificadorInstalacao gerar();
}
