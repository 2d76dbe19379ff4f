/*
 * Carries the outcome of a cadastro synchronization; every status except SEM_CADASTRO must carry a
 * cadastro.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;

import java.util.Objects;
import java.util.Optional;

/** Resultado da sincronização do cadastro; apenas SEM_CADASTRO dispensa cadastro. */
public record ResultadoSincronizacaoCadastro(
    StatusSincronizacaoCadastro status, CadastroInstalacaoPendente cadastro) {

  public ResultadoSincronizacaoCadastro {
    Objects.requireNonNull(status, "status e obrigatorio");
    // Only the missing-cadastro direction is checked, so SEM_CADASTRO built with a cadastro is
    // accepted and cadastroEncontrado then returns it.
    if (status != StatusSincronizacaoCadastro.SEM_CADASTRO && cadastro == null) {
      throw new IllegalArgumentException("resultado exige cadastro");
    }
  }

  public Optional<CadastroInstalacaoPendente> cadastroEncontrado() {
    return Optional.ofNullable(cadastro);
  }
}
