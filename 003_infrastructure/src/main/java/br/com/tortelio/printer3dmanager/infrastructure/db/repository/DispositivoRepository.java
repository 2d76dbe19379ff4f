/*
 * Repository for devices, with name-uniqueness checks and a listing sorted by name and brand.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.DispositivoEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DispositivoRepository extends JpaRepository<DispositivoEntity, Integer> {
    Optional<DispositivoEntity> findByUuid(UUID uuid);

    void deleteByUuid(UUID uuid);

    boolean existsByNomeIgnoreCase(String nome);

    /**
     * Case-insensitive name check that skips the device with the given UUID. Renaming a device to
     * its own current name is therefore not reported as a duplicate.
     */
    boolean existsByNomeIgnoreCaseAndUuidNot(String nome, UUID uuid);

    List<DispositivoEntity> findAllByOrderByNomeAscMarcaAsc();

    /**
     * Returns only the internal id, without loading the full entity.
     */
    @Query("select d.id from DispositivoEntity d where d.uuid = :uuid")
    Optional<Integer> findIdByUuid(UUID uuid);
}
