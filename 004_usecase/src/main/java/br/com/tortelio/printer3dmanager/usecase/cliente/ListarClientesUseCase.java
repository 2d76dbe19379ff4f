/*
 * Returns clients from the gateway, either all of them or those matching a search term. The result
 * is always an unmodifiable copy, so callers cannot change the list the gateway handed over.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;

import java.util.List;
import java.util.Objects;

/** Lista clientes por padrão ou termo pesquisado. */
public class ListarClientesUseCase {

    private final ClienteGateway gateway;

    /**
     * Cria o caso de uso.
     *
     * @param clienteGateway gateway de clientes
     */
    public ListarClientesUseCase(final ClienteGateway clienteGateway) {
        this.gateway = Objects.requireNonNull(clienteGateway, "clienteGateway é obrigatório");
    }

    /**
     * Lista todos os clientes.
     *
     * @return lista imutável de clientes
     */
    public List<Cliente> listar() {
        // List.copyOf also throws if the gateway returns a null list or a list with null elements.
        return List.copyOf(gateway.findAll());
    }

    /**
     * Pesquisa clientes pelo termo informado, delegando a busca ao gateway.
     *
     * @param termo termo informado; vazio/nulo lista todos
     * @return lista resultante, imutável
     */
    public List<Cliente> pesquisar(final String termo) {
        // A blank term such as "   " falls back to the full list instead of sending an empty
        // search to the gateway.
        if (termo == null || termo.isBlank()) {
            return listar();
        }
        // Surrounding spaces are trimmed, so " ana " is searched as "ana".
        return List.copyOf(gateway.search(termo.trim()));
    }
}
