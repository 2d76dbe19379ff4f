/*
 * Classifies a license failure; only RECUSADA is reported as a refused key.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

public enum ClassificacaoFalhaLicenca {
    RECUSADA,
    INDISPONIVEL
}
