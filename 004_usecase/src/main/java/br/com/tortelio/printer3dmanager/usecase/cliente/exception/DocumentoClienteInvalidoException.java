/*
 * Error for a CPF/CNPJ that does not fit the client's person type. It carries a fixed message and
 * a localization code, with no arguments from this class.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente.exception;

import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;

/**
 * Documento inválido para o tipo de pessoa informado.
 */
public class DocumentoClienteInvalidoException extends IllegalArgumentException implements ErroLocalizavel {

    /**
     * Key returned by codigo() to look up the localized text for this error.
     */
    public static final String CODIGO = "erro.cliente.documentoInvalido";

    public DocumentoClienteInvalidoException() {
        super("CPF/CNPJ inválido para o tipo de pessoa informado.");
    }

    @Override
    public String codigo() {
        return CODIGO;
    }
}
