/*
 * Saves and reads Filamento records through FilamentoRepository with FilamentoMapper, keyed by the
 * domain UUID. save updates the loaded entity when one exists and inserts otherwise. Besides basic
 * CRUD, the class lists distinct brand names and checks whether a brand and colour pair is already
 * registered. Listings are ordered by tipo, then marca. findAllMarcas and existsByMarcaAndCor have
 * no Transactional annotation, so they join a caller's transaction when one is active.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.configuracao;

import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.FilamentoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.FilamentoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.FilamentoMapper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FilamentoGatewayImpl implements FilamentoGateway {

    private final FilamentoRepository repository;

    public FilamentoGatewayImpl(FilamentoRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional
    public Filamento save(Filamento filamento) {
        // Updating the managed entity in place keeps its identity, so saving an existing filament
        // changes its row rather than adding a new one.
        FilamentoEntity entity = repository.findByUuid(filamento.id())
                .map(existing -> {
                    FilamentoMapper.copyToEntity(filamento, existing);
                    return existing;
                })
                .orElseGet(() -> FilamentoMapper.toEntity(filamento));

        FilamentoEntity saved = repository.save(entity);
        return FilamentoMapper.toDomain(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Filamento> findById(UUID id) {
        return repository.findByUuid(id).map(FilamentoMapper::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Filamento> findAll() {
        return repository.findAllByOrderByTipoAscMarcaAsc()
                .stream()
                .map(FilamentoMapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public void delete(UUID id) {
        repository.deleteByUuid(id);
    }

    @Override
    public List<String> findAllMarcas() {
        return repository.findDistinctMarcasOrderByMarcaAsc();
    }

    @Override
    public boolean existsByMarcaAndCor(String nomeMarca, String hex) {
        // If either value is null the result is false, with no query issued.
        if (nomeMarca == null || hex == null) return false;

        String marcaBusca = nomeMarca.trim();
        // The hex code is trimmed and upper-cased, so " #ff00aa " is sent as "#FF00AA". The
        // repository comparison also ignores case on both columns.
        String hexBusca = hex.trim().toUpperCase();

        return repository.existsByMarcaIgnoreCaseAndCorHexadecimalIgnoreCase(marcaBusca, hexBusca);
    }
}
