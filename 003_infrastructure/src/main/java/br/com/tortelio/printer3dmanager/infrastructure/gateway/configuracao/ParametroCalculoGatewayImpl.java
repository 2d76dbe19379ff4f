/*
 * Stores and reads ParametroCalculo records through ParametroCalculoRepository, converting with
 * ParametroCalculoMapper and finding rows by the domain UUID. save updates the entity already
 * stored under that UUID, or maps a new one, and returns the domain view of what the repository
 * saved. findByIds fetches a batch of parameters in a single repository call, and findAll returns
 * every row in repository order.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.configuracao;

import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ParametroCalculoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ParametroCalculoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.ParametroCalculoMapper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ParametroCalculoGatewayImpl implements ParametroCalculoGateway {

    private final ParametroCalculoRepository repository;

    public ParametroCalculoGatewayImpl(ParametroCalculoRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional
    public ParametroCalculo save(ParametroCalculo parametro) {

        // Both branches lead to the same save call. An existing entity is changed in place so its
        // identity is kept, while a missing UUID produces a new entity to insert.
        Optional<ParametroCalculoEntity> optional = repository.findByUuid(parametro.id());

        ParametroCalculoEntity entity;

        if (optional.isPresent()) {
            entity = optional.get();
            ParametroCalculoMapper.copyToEntity(parametro, entity);
        } else {
            entity = ParametroCalculoMapper.toEntity(parametro);
        }

        ParametroCalculoEntity saved = repository.save(entity);

        return ParametroCalculoMapper.toDomain(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ParametroCalculo> findById(UUID id) {

        return repository.findByUuid(id)
                .map(ParametroCalculoMapper::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ParametroCalculo> findAll() {

        // No ordering is requested, so the order is whatever the repository returns.
        return repository.findAll()
                .stream()
                .map(ParametroCalculoMapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public void delete(UUID id) {
        repository.deleteByUuid(id);
    }

    @Override
    public List<ParametroCalculo> findByIds(List<UUID> ids) {
        // Ids with no stored parameter are skipped rather than raising an error, so three ids with
        // one unknown give two parameters. A repeated id matches its row only once in an IN query,
        // so the result can be shorter than ids.
        return repository.findAllByUuidIn(ids).stream()
                .map(ParametroCalculoMapper::toDomain)
                .toList();
    }
}
