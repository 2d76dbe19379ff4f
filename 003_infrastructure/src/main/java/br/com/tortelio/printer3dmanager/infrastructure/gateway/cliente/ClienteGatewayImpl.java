/*
 * Saves and queries Cliente domain objects through ClienteRepository, converting with
 * ClienteMapper in both directions. Rows are found by the domain UUID, so save updates the stored
 * row when that UUID exists and inserts a new entity otherwise. Read methods run in read-only
 * transactions, and search and findByCpfCnpj clean up blank or padded input before it reaches the
 * repository.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ClienteEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ClienteRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.ClienteMapper;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ClienteGatewayImpl implements ClienteGateway {

    private final ClienteRepository repository;

    public ClienteGatewayImpl(ClienteRepository repository) {
        this.repository = Objects.requireNonNull(repository, "clienteRepository é obrigatório");
    }

    @Override
    @Transactional
    public Cliente save(Cliente cliente) {
        Objects.requireNonNull(cliente, "cliente é obrigatório");
        // Copying onto the loaded entity instead of building a new one keeps its persisted
        // identity, so the row is updated rather than duplicated.
        ClienteEntity entity = repository.findByUuid(cliente.id())
                .map(existente -> {
                    ClienteMapper.copyToEntity(cliente, existente);
                    return existente;
                })
                .orElseGet(() -> ClienteMapper.toEntity(cliente));

        // saveAndFlush writes immediately, so database constraint errors surface inside save
        // rather than at commit. The returned Cliente is built from the flushed entity.
        return ClienteMapper.toDomain(repository.saveAndFlush(entity));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Cliente> findById(UUID id) {
        Objects.requireNonNull(id, "clienteId é obrigatório");
        return repository.findByUuid(id).map(ClienteMapper::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> findAll() {
        return repository.findAllByOrderByNomeAsc()
                .stream()
                .map(ClienteMapper::toDomain)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Cliente> search(String termo) {
        // A null or blank term returns the full list sorted by nome instead of querying with an
        // empty string. Other terms are trimmed first, so "  abc " searches for "abc".
        if (termo == null || termo.isBlank()) {
            return findAll();
        }

        return repository.search(termo.trim())
                .stream()
                .map(ClienteMapper::toDomain)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Cliente> findByCpfCnpj(String cpfCnpj) {
        // Blank or null input returns empty without querying; other values are trimmed before the
        // lookup.
        if (cpfCnpj == null || cpfCnpj.isBlank()) {
            return Optional.empty();
        }
        return repository.findByCpfCnpj(cpfCnpj.trim()).map(ClienteMapper::toDomain);
    }
}
