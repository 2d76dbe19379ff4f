/*
 * Carries the outcome of a license activation, with a license present exactly when the status is
 * ATIVADA.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

import java.util.Objects;
import java.util.Optional;

/** Resultado da ativação; somente a ativação concluída possui licença. */
public record ResultadoAtivacaoLicenca(
    StatusAtivacaoLicenca status, LicencaAtual licenca) {

  public ResultadoAtivacaoLicenca {
    Objects.requireNonNull(status, "status e obrigatorio");
    // The inequality rejects both ATIVADA without a license and any other status with one, such as
    // CHAVE_RECUSADA paired with a license.
    if ((status == StatusAtivacaoLicenca.ATIVADA) != (licenca != null)) {
      throw new IllegalArgumentException("somente ativacao concluida possui licenca");
    }
  }

  public Optional<LicencaAtual> licencaAtivada() {
    return Optional.ofNullable(licenca);
  }
}
