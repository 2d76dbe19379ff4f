/*
 * Outcome of a terms decision: accepted or refused, nothing else.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

public enum StatusDecisaoTermos {
    ACEITO,
    RECUSADO
}
