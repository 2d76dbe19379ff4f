/*
 * Licence lifecycle states; the evaluator treats only ATIVA as usable.
 */
package br.com.tortelio.printer3dmanager.domain.licenciamento;

public enum EstadoLicenca {
    ATIVA,
    EXPIRADA,
    REVOGADA,
    ACEITE_PENDENTE,
    INATIVA
}
