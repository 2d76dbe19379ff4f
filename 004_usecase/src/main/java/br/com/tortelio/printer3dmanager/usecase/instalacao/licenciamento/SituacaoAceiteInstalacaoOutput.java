/*
 * Describes how licensing startup proceeds after reading local evidence, holding the chosen state
 * plus the latest decision and cadastro found. Every state except APRESENTAR_TERMOS requires both
 * a decision and a cadastro, and liberarTrabalho allows work in exactly those states.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.DecisaoTermosInstalacao;

import java.util.Objects;
import java.util.Optional;

/**
 * Estado de inicialização do licenciamento após consultar a evidência local.
 */
public record SituacaoAceiteInstalacaoOutput(
    EstadoInicializacaoLicenciamento estado,
    DecisaoTermosInstalacao ultimaDecisao,
    CadastroInstalacaoPendente cadastro) {

  public SituacaoAceiteInstalacaoOutput {
    Objects.requireNonNull(estado, "estado e obrigatorio");
    // APRESENTAR_TERMOS may carry either value or neither. Other states fail with
    // IllegalArgumentException when one is missing.
    if (estado != EstadoInicializacaoLicenciamento.APRESENTAR_TERMOS
        && (ultimaDecisao == null || cadastro == null)) {
      throw new IllegalArgumentException("estado liberado exige aceite e cadastro");
    }
  }

  public Optional<DecisaoTermosInstalacao> decisaoEncontrada() {
    return Optional.ofNullable(ultimaDecisao);
  }

  public Optional<CadastroInstalacaoPendente> cadastroEncontrado() {
    return Optional.ofNullable(cadastro);
  }

  public boolean liberarTrabalho() {
    return estado != EstadoInicializacaoLicenciamento.APRESENTAR_TERMOS;
  }
}
