/*
 * Repository for packaging, keyed by a Long id and addressed by UUID.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.EmbalagemEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EmbalagemRepository extends JpaRepository<EmbalagemEntity, Long> {

    Optional<EmbalagemEntity> findByUuid(UUID uuid);

    boolean existsByDescricaoIgnoreCase(String descricao);

    /**
     * Lists only packaging whose situacao flag is true, sorted by description. The findAll variant
     * below includes the rest.
     */
    List<EmbalagemEntity> findBySituacaoTrueOrderByDescricaoAsc();

    List<EmbalagemEntity> findAllByOrderByDescricaoAsc();

    void deleteByUuid(UUID uuid);
}
