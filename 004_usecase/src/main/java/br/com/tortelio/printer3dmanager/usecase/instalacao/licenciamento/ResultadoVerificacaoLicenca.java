/*
 * Carries the outcome of a license check: a status, an optional license, and a remaining-days
 * count that exists only with AVISO_TRIAL. Callers decide access through liberarAcesso and read
 * the optional values through the Optional accessors.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/** Resultado da verificação de licença; dias restantes acompanham somente o aviso Trial. */
public record ResultadoVerificacaoLicenca(
    StatusVerificacaoLicenca status,
    LicencaAtual licenca,
    Integer diasRestantes) {

  public ResultadoVerificacaoLicenca {
    Objects.requireNonNull(status, "status e obrigatorio");
    // AVISO_TRIAL needs both a license and days. Other statuses may still carry a license but
    // never days.
    if (status == StatusVerificacaoLicenca.AVISO_TRIAL
        && (licenca == null || diasRestantes == null)) {
      throw new IllegalArgumentException("aviso Trial exige licenca e dias restantes");
    }
    if (status != StatusVerificacaoLicenca.AVISO_TRIAL && diasRestantes != null) {
      throw new IllegalArgumentException("dias restantes so acompanham aviso Trial");
    }
  }

  /**
   * Full access and the trial warning both let the user in; every other status, including
   * VALIDACAO_INDISPONIVEL, denies access.
   */
  public boolean liberarAcesso() {
    return status == StatusVerificacaoLicenca.ACESSO_LIBERADO
        || status == StatusVerificacaoLicenca.AVISO_TRIAL;
  }

  public Optional<LicencaAtual> licencaEncontrada() {
    return Optional.ofNullable(licenca);
  }

  public OptionalInt diasRestantesEncontrados() {
    // The boxed Integer is unboxed into an OptionalInt, with null mapped to empty.
    return diasRestantes == null ? OptionalInt.empty() : OptionalInt.of(diasRestantes);
  }
}
