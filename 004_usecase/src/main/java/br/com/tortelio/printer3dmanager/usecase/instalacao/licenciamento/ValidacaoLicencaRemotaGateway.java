/*
 * A single-method contract for remote license validation that returns a LicencaAtual or reports
 * failure through the checked FalhaLicencaException.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

/** Valida remotamente a licença informada. */
@FunctionalInterface
public interface ValidacaoLicencaRemotaGateway {

  LicencaAtual validar(LicencaAtual licenca) throws FalhaLicencaException;
}
