/*
 * Three-valued registration status for an installation; no behaviour attached.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

public enum StatusCadastroInstalacao {
    PENDENTE,
    CONFIRMADO,
    REQUER_ACAO
}
