/*
 * Saves, reads and deletes Acessorio records through AcessorioRepository, converting with
 * AcessorioMapper and finding rows by the domain UUID. save updates the loaded entity when the
 * UUID already exists and inserts a newly mapped one otherwise. delete first asks
 * ProdutoAcessorioRepository whether any product still links to the accessory and refuses with
 * RegistroJaAssociadoException if so, with the check and the removal sharing one transaction.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.configuracao;

import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.exception.RegistroJaAssociadoException;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.AcessorioEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.AcessorioRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ProdutoAcessorioRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.AcessorioMapper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AcessorioGatewayImpl implements AcessorioGateway {

    private final AcessorioRepository repo;
    private final ProdutoAcessorioRepository produtoAcessorioRepository;

    public AcessorioGatewayImpl(AcessorioRepository repo, ProdutoAcessorioRepository produtoAcessorioRepository) {
        this.repo = repo;
        this.produtoAcessorioRepository = produtoAcessorioRepository;
    }

    @Override
    @Transactional
    public Acessorio save(Acessorio acessorio) {

        // On update the managed entity is reused so its persisted identity is kept. Nothing checks
        // acessorio for null before acessorio.id() is called here.
        AcessorioEntity entity = repo.findByUuid(acessorio.id())
                .map(e -> {
                    AcessorioMapper.copyToEntity(acessorio, e);
                    return e;
                })
                .orElseGet(() -> AcessorioMapper.toEntity(acessorio));

        // Returns the domain view of the entity the repository hands back, not the object passed
        // in.
        AcessorioEntity saved = repo.save(entity);
        return AcessorioMapper.toDomain(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Acessorio> findById(UUID id) {
        return repo.findByUuid(id).map(AcessorioMapper::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Acessorio> findAll() {
        // No ordering is requested, so the list comes back in whatever order the repository
        // returns it.
        return repo.findAll().stream()
                .map(AcessorioMapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public void delete(UUID id) {
        // Checked first so an accessory still used by a product is never removed; an id with no
        // links goes straight to deleteByUuid.
        if (produtoAcessorioRepository.existsByAcessorioUuid(id)) {
            throw new RegistroJaAssociadoException();
        }
        repo.deleteByUuid(id);
    }
}
