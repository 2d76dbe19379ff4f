/*
 * Reactivates a client by loading it by id, asking the domain object for its activated form
 * through Cliente.ativar and persisting that result through the gateway.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException;

import java.util.Objects;
import java.util.UUID;

/**
 * Reativa cliente inativo.
 */
public class AtivarClienteUseCase {

    private final ClienteGateway gateway;

    /**
     * Cria o caso de uso.
     *
     * @param clienteGateway gateway de clientes
     */
    public AtivarClienteUseCase(final ClienteGateway clienteGateway) {
        this.gateway = Objects.requireNonNull(clienteGateway, "clienteGateway é obrigatório");
    }

    /**
     * Ativa um cliente existente.
     *
     * @param clienteId identificador do cliente
     * @return cliente ativo
     * @throws NullPointerException se argumento for nulo
     * @throws br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException se não existir
     */
    public Cliente ativar(final UUID clienteId) {
        Objects.requireNonNull(clienteId, "clienteId é obrigatório");
        // An absent id is reported as ClienteNaoEncontradoException carrying that id, which
        // exposes it as a message argument.
        final Cliente cliente = gateway.findById(clienteId)
            .orElseThrow(() -> new ClienteNaoEncontradoException(clienteId));
        // The caller receives whatever the gateway's save returns, not the in-memory result of
        // ativar. This class checks no current status and leaves any such rule to Cliente.ativar.
        return gateway.save(cliente.ativar());
    }
}
