/*
 * Carries the data for a terms refusal and validates it on construction: the installation id and
 * terms must be non-null, and the application version must contain non-whitespace text.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.TermosTrial;

import java.util.Objects;

/** Dados para registrar uma recusa dos termos da instalação. */
public record RegistrarRecusaTermosInput(
    IdentificadorInstalacao instalacaoId, TermosTrial termos, String versaoAplicacao) {

  public RegistrarRecusaTermosInput {
    Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
    Objects.requireNonNull(termos, "termos sao obrigatorios");
    if (versaoAplicacao == null || versaoAplicacao.isBlank()) {
      throw new IllegalArgumentException("versaoAplicacao e obrigatoria");
    }
    // The stored version is trimmed, so " 2.0 " is kept as "2.0".
    versaoAplicacao = versaoAplicacao.trim();
  }
}
