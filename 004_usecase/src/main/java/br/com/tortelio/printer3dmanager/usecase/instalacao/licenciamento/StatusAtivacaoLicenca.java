/*
 * Lists license activation outcomes; ResultadoAtivacaoLicenca pairs a license only with ATIVADA.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

/**
 * Resultados possíveis da ativação de licença.
 */
public enum StatusAtivacaoLicenca {

  ATIVADA,
  CHAVE_RECUSADA,
  VALIDACAO_INDISPONIVEL,
  FALHA_GRAVACAO
}
