/*
 * Persistence contract for Cliente aggregates, returning Optional for single lookups and lists
 * otherwise; matching and storage rules are left to implementations.
 */
package br.com.tortelio.printer3dmanager.domain.cliente.gateway;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ClienteGateway {
    Cliente save(Cliente cliente);
    Optional<Cliente> findById(UUID id);
    List<Cliente> findAll();
    List<Cliente> search(String termo);
    Optional<Cliente> findByCpfCnpj(String cpfCnpj);
}
