/*
 * Lists synchronization outcomes; ResultadoSincronizacaoCadastro lets only SEM_CADASTRO omit the
 * cadastro.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

/** Resultados possíveis da sincronização do cadastro. */
public enum StatusSincronizacaoCadastro {

  SEM_CADASTRO,
  AINDA_NAO_ELEGIVEL,
  JA_CONFIRMADO,
  CONFIRMADO,
  REAGENDADO,
  REQUER_ACAO
}
