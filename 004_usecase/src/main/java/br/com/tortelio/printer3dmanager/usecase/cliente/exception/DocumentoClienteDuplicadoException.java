/*
 * Raised when a CPF/CNPJ already belongs to another client. As an IllegalArgumentException it
 * signals bad input, and it supplies only the CODIGO key, with no message arguments from this
 * class.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente.exception;

import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;

/**
 * Erro localizável para CPF/CNPJ repetido entre clientes distintos.
 */
public class DocumentoClienteDuplicadoException extends IllegalArgumentException implements ErroLocalizavel {

    /** Código de erro de documento duplicado. */
    public static final String CODIGO = "erro.cliente.documentoDuplicado";

    /**
     * Cria a exceção sem expor o documento informado.
     */
    public DocumentoClienteDuplicadoException() {
        super("CPF/CNPJ já cadastrado para outro cliente.");
    }

    @Override
    public String codigo() {
        return CODIGO;
    }
}
