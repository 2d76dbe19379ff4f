/*
 * Persists quotes through the JPA repository and converts between domain objects and entities with
 * the mapper. Writes run in a transaction and reads in read-only ones, and every read loads the
 * full entity graph before mapping. It also hands out the next sequential quote number for the
 * current year.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.orcamento;

import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.gateway.OrcamentoGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.OrcamentoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.OrcamentoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.OrcamentoMapper;

import java.time.Year;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OrcamentoGatewayImpl implements OrcamentoGateway {

    private final OrcamentoRepository repository;

    public OrcamentoGatewayImpl(OrcamentoRepository repository) {
        this.repository = Objects.requireNonNull(repository);
    }

    @Transactional
    @Override
    public Orcamento save(Orcamento orcamento) {
        // Works as an upsert: it reuses the stored entity with the same UUID when there is one,
        // otherwise starts a blank one, and the mapper then overwrites its fields.
        var entity = repository.findByUuid(orcamento.id()).orElseGet(OrcamentoEntity::new);
        OrcamentoMapper.copyToEntity(orcamento, entity);
        var saved = repository.saveAndFlush(entity);
        // After the flush it reads the record back through the full query, so the result shows
        // what the database now holds, including related data. The orElseThrow only fails if the
        // row just written cannot be found.
        return repository.findCompletoByUuid(saved.getUuid())
                .map(OrcamentoMapper::toDomain)
                .orElseThrow();
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<Orcamento> findById(UUID id) {
        return repository.findCompletoByUuid(id).map(OrcamentoMapper::toDomain);
    }

    @Transactional(readOnly = true)
    @Override
    public List<Orcamento> findAll() {
        return repository.findAllCompletos().stream().map(OrcamentoMapper::toDomain).toList();
    }

    @Transactional(readOnly = true)
    @Override
    public String proximoNumero() {
        String prefixo = Year.now() + "-";
        // Takes the highest number that starts with the current year prefix and parses the part
        // after the last hyphen. For example, a suffix of 000041 parses to 41, giving 42. With no
        // match it starts at 1. The string-descending order is correct because suffixes are
        // zero-padded to six digits.
        int proximo = repository.findTopByNumeroStartingWithOrderByNumeroDesc(prefixo)
                .map(OrcamentoEntity::getNumero)
                .map(numero -> numero.substring(numero.lastIndexOf('-') + 1))
                .map(Integer::parseInt)
                .orElse(0) + 1;
        return prefixo + String.format("%06d", proximo);
    }
}
