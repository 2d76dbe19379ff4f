/*
 * Startup outcome of the licensing flow: show the terms, or allow use with the registration
 * pending, requiring action, or confirmed.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

public enum EstadoInicializacaoLicenciamento {
    APRESENTAR_TERMOS,
    LIBERAR_COM_CADASTRO_PENDENTE,
    LIBERAR_COM_CADASTRO_REQUER_ACAO,
    LIBERAR_COM_CADASTRO_CONFIRMADO
}
