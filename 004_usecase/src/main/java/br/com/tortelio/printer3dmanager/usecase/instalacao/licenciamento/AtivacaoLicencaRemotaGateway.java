/*
 * Turns a license key and an installation identifier into a LicencaAtual, signalling failure
 * through FalhaLicencaException, whose classification callers map onto a status.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.ChaveLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

@FunctionalInterface
public interface AtivacaoLicencaRemotaGateway {
    LicencaAtual ativar(ChaveLicenca chaveLicenca, IdentificadorInstalacao instalacaoId) throws FalhaLicencaException;
}
