/*
 * Obtains a LicencaAtual by browser sign-in for an installation and version, handing the given
 * consumer the URI to open; failures come as FalhaLicencaException.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

import java.net.URI;
import java.util.function.Consumer;

@FunctionalInterface
public interface AutenticacaoLicencaNavegadorGateway {
    LicencaAtual autenticar(IdentificadorInstalacao instalacaoId, String versaoAplicacao,
                            Consumer<URI> abrirNavegador) throws FalhaLicencaException;
}
