/*
 * Stores and reads Embalagem records through EmbalagemRepository, doing the entity/domain
 * conversion in private helpers instead of a mapper class. save looks up the row by the domain
 * UUID and copies every field onto it when found. Otherwise it builds a fresh entity through the
 * same copy routine, so inserts and updates write exactly the same fields. Listings are ordered by
 * descricao, findAtivas keeps only rows whose situacao is true, and existsByDescricao checks a
 * trimmed description ignoring case.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.configuracao;

import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.EmbalagemEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.EmbalagemRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EmbalagemGatewayImpl implements EmbalagemGateway {

    private final EmbalagemRepository repository;

    public EmbalagemGatewayImpl(EmbalagemRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional
    public Embalagem save(Embalagem embalagem) {
        // Both branches go through copyToEntity, so a new Embalagem field added there once reaches
        // inserts and updates alike.
        EmbalagemEntity entity = repository.findByUuid(embalagem.id())
                .map(existing -> {
                    copyToEntity(embalagem, existing);
                    return existing;
                })
                .orElseGet(() -> toEntity(embalagem));

        EmbalagemEntity saved = repository.save(entity);
        return toDomain(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Embalagem> findById(UUID id) {
        return repository.findByUuid(id).map(this::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Embalagem> findAll() {
        return repository.findAllByOrderByDescricaoAsc()
                .stream()
                .map(this::toDomain)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<Embalagem> findAtivas() {
        // Keeps only rows whose situacao is true, so inactive packaging is missing here but still
        // returned by findAll.
        return repository.findBySituacaoTrueOrderByDescricaoAsc()
                .stream()
                .map(this::toDomain)
                .toList();
    }

    @Override
    @Transactional(readOnly = true)
    public boolean existsByDescricao(String descricao) {
        // Null or blank descriptions return false without a query. Other values are trimmed, so "
        // Caixa P " is compared as "Caixa P" against stored descriptions, ignoring case.
        if (descricao == null || descricao.isBlank()) {
            return false;
        }
        return repository.existsByDescricaoIgnoreCase(descricao.trim());
    }

    @Override
    @Transactional
    public void delete(UUID id) {
        repository.deleteByUuid(id);
    }

    /**
     * A new entity holds only what copyToEntity sets, including the UUID taken from the domain
     * object.
     */
    private EmbalagemEntity toEntity(Embalagem embalagem) {
        EmbalagemEntity entity = new EmbalagemEntity();
        copyToEntity(embalagem, entity);
        return entity;
    }

    private void copyToEntity(Embalagem embalagem, EmbalagemEntity entity) {
        // The UUID is rewritten on update too; since the entity was found by this same UUID, the
        // value stays the same.
        entity.setUuid(embalagem.id());
        // Descriptions are stored trimmed, matching the trimmed lookup in existsByDescricao. A
        // null descricao throws NullPointerException here.
        entity.setDescricao(embalagem.descricao().trim());
        entity.setValor(embalagem.valor());
        entity.setLarguraMilimetros(embalagem.larguraMilimetros());
        entity.setAlturaMilimetros(embalagem.alturaMilimetros());
        entity.setComprimentoMilimetros(embalagem.comprimentoMilimetros());
        entity.setMaterial(embalagem.material());
        entity.setSituacao(embalagem.situacao());
    }

    /**
     * The stored descricao is returned as it is; rows written through this class already hold it
     * trimmed.
     */
    private Embalagem toDomain(EmbalagemEntity entity) {
        return new Embalagem(
                entity.getUuid(),
                entity.getDescricao(),
                entity.getValor(),
                entity.getLarguraMilimetros(),
                entity.getAlturaMilimetros(),
                entity.getComprimentoMilimetros(),
                entity.getMaterial(),
                entity.isSituacao()
        );
    }
}
