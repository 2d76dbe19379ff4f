/*
 * Unchecked error for a client id that has no record. It carries that id in its message and as the
 * single argument for localized text keyed by CODIGO.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente.exception;

import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;

import java.util.UUID;

/**
 * Erro localizável para consulta, alteração ou status de cliente inexistente.
 */
public class ClienteNaoEncontradoException extends RuntimeException implements ErroLocalizavel {

    /** Código de erro de cliente inexistente. */
    public static final String CODIGO = "erro.cliente.naoEncontrado";

    /**
     * Stored as given with no null check, and returned inside argumentos().
     */
    private final UUID clienteId;

    /**
     * Cria a exceção.
     *
     * @param clienteId identificador ausente
     */
    public ClienteNaoEncontradoException(final UUID clienteId) {
        super("Cliente não encontrado: " + clienteId);
        this.clienteId = clienteId;
    }

    @Override
    public String codigo() {
        return CODIGO;
    }

    @Override
    public Object[] argumentos() {
        // A new array is built on every call, so a caller that changes it does not affect later
        // calls.
        return new Object[] {clienteId};
    }
}
