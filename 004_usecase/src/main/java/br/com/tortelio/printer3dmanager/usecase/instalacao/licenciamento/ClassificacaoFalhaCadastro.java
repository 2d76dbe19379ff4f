/*
 * Classifies a registration failure as either TRANSITORIA or REQUER_ACAO.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

public enum ClassificacaoFalhaCadastro {
    TRANSITORIA,
    REQUER_ACAO
}
