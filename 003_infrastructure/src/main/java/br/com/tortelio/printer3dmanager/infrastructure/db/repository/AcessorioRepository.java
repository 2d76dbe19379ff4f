/*
 * Spring Data JPA repository for accessory entities. The internal key is an Integer, but lookups,
 * existence checks and deletes go through the public UUID.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.AcessorioEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AcessorioRepository extends JpaRepository<AcessorioEntity, Integer> {
        Optional<AcessorioEntity> findByUuid(UUID uuid);

        void deleteByUuid(UUID uuid);

        boolean existsByUuid(UUID uuid);

        /**
         * Loads every accessory whose UUID is in the list. UUIDs with no match are simply absent,
         * so the result can be shorter than the input.
         */
        @Query("""
                        select a
                        from AcessorioEntity a
                        where a.uuid in :uuidList
                        """)
        List<AcessorioEntity> findAllByUuid(@Param("uuidList") List<UUID> uuidList);

        /**
         * Derived query that does the same UUID IN lookup as findAllByUuid.
         */
        List<AcessorioEntity> findAllByUuidIn(List<UUID> uuids);
}
