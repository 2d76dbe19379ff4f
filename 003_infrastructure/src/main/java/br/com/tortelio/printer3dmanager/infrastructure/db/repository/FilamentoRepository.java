/*
 * Repository for filaments, offering sorted listings, the distinct list of brands, a batch lookup
 * by UUIDs and a brand-plus-colour duplicate check.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.FilamentoEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FilamentoRepository extends JpaRepository<FilamentoEntity, Integer> {

        Optional<FilamentoEntity> findByUuid(UUID uuid);

        void deleteByUuid(UUID uuid);

        /**
         * Sorted by tipo, then by marca within the same tipo.
         */
        List<FilamentoEntity> findAllByOrderByTipoAscMarcaAsc();

        /**
         * Returns only the brand strings, each value once, in ascending order.
         */
        @Query("""
                        select distinct f.marca
                        from FilamentoEntity f
                        order by f.marca asc
                        """)
        List<String> findDistinctMarcasOrderByMarcaAsc();

        /**
         * Unmatched UUIDs are absent from the result, so it can be shorter than the list passed
         * in.
         */
        @Query("""
                        select f
                        from FilamentoEntity f
                        where f.uuid in :uuidList
                        """)
        List<FilamentoEntity> findAllByUuid(@Param("uuidList") List<UUID> uuidList);

        /**
         * True when a filament exists with the same brand and the same hex colour, both compared
         * ignoring case. For example, "#FFAA00" equals "#ffaa00".
         */
        boolean existsByMarcaIgnoreCaseAndCorHexadecimalIgnoreCase(String marca, String corHexadecimal);
}
