/*
 * Deactivates a client by loading it by id, taking the result of Cliente.inativar and saving it.
 * The record stays in the store, and only the state that the domain method changes is persisted.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException;

import java.util.Objects;
import java.util.UUID;

/**
 * Inativa cliente sem removê-lo do cadastro.
 */
public class InativarClienteUseCase {

    private final ClienteGateway gateway;

    /**
     * Cria o caso de uso.
     *
     * @param clienteGateway gateway de clientes
     */
    public InativarClienteUseCase(final ClienteGateway clienteGateway) {
        this.gateway = Objects.requireNonNull(clienteGateway, "clienteGateway é obrigatório");
    }

    /**
     * Inativa um cliente existente.
     *
     * @param clienteId identificador do cliente
     * @return cliente inativo
     * @throws NullPointerException se argumento for nulo
     * @throws br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException se não existir
     */
    public Cliente inativar(final UUID clienteId) {
        // A null id is rejected before any gateway access.
        Objects.requireNonNull(clienteId, "clienteId é obrigatório");
        final Cliente cliente = gateway.findById(clienteId)
            .orElseThrow(() -> new ClienteNaoEncontradoException(clienteId));
        // The caller receives the value returned by the gateway's save. This class checks no prior
        // status and leaves any such rule to Cliente.inativar, mirroring AtivarClienteUseCase.
        return gateway.save(cliente.inativar());
    }
}
