/*
 * Lists license check outcomes; ResultadoVerificacaoLicenca grants access only for ACESSO_LIBERADO
 * and AVISO_TRIAL.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

/** Resultados possíveis da verificação de licença. */
public enum StatusVerificacaoLicenca {

  ACESSO_LIBERADO,
  AVISO_TRIAL,
  LICENCA_VENCIDA,
  LICENCA_AUSENTE,
  LICENCA_INVALIDA,
  INSTALACAO_NAO_RECONHECIDA,
  VALIDACAO_INDISPONIVEL
}
