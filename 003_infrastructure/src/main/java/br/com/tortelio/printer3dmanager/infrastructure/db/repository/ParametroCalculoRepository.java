/*
 * Repository for calculation parameters addressed by UUID.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ParametroCalculoEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ParametroCalculoRepository extends JpaRepository<ParametroCalculoEntity, Integer> {

    Optional<ParametroCalculoEntity> findByUuid(UUID uuid);

    void deleteByUuid(UUID uuid);

    boolean existsByUuid(UUID uuid);

    /**
     * Batch lookup in which UUIDs without a match are left out. The result order is not tied to
     * the input order.
     */
    List<ParametroCalculoEntity> findAllByUuidIn(List<UUID> uuids);
}
