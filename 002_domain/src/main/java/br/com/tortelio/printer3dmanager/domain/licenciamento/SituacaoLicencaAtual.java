/*
 * Evaluation outcomes returned by AvaliadorLicencaAtual, from usable to rejected.
 */
package br.com.tortelio.printer3dmanager.domain.licenciamento;

public enum SituacaoLicencaAtual {
    VALIDA,
    AVISO_TRIAL,
    VENCIDA,
    INVALIDA
}
