/*
 * Looks a client up by id through the gateway and turns an empty result into
 * ClienteNaoEncontradoException, so callers always get either a Cliente or a localized error,
 * never an empty Optional.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException;

import java.util.Objects;
import java.util.UUID;

/** Busca cliente pelo identificador. */
public class BuscarClienteUseCase {

    private final ClienteGateway gateway;

    /**
     * Cria o caso de uso.
     *
     * @param clienteGateway gateway de clientes
     */
    public BuscarClienteUseCase(final ClienteGateway clienteGateway) {
        this.gateway = Objects.requireNonNull(clienteGateway, "clienteGateway é obrigatório");
    }

    /**
     * Obtém cliente existente.
     *
     * @param clienteId identificador do cliente
     * @return cliente encontrado
     * @throws NullPointerException se argumento for nulo
     * @throws br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException se não existir
     */
    public Cliente buscar(final UUID clienteId) {
        // Checked before the gateway call, so a null id fails with a clear message instead of
        // reaching the gateway implementation.
        Objects.requireNonNull(clienteId, "clienteId é obrigatório");
        // The exception keeps the missing id as its only argument, and argumentos() exposes that
        // id for message formatting.
        return gateway.findById(clienteId)
            .orElseThrow(() -> new ClienteNaoEncontradoException(clienteId));
    }
}
