/*
 * Repository for quotes, with fetch queries that load the items together with each quote.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.OrcamentoEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrcamentoRepository extends JpaRepository<OrcamentoEntity, Integer> {

        /**
         * Left join fetch keeps quotes without items, and distinct collapses the one-row-per-item
         * duplicates.
         */
        @Query("select distinct o from OrcamentoEntity o left join fetch o.itens where o.uuid = :uuid")
        Optional<OrcamentoEntity> findCompletoByUuid(@Param("uuid") UUID uuid);

        /**
         * There is no order by, so the list order is not fixed.
         */
        @Query("select distinct o from OrcamentoEntity o left join fetch o.itens")
        List<OrcamentoEntity> findAllCompletos();

        Optional<OrcamentoEntity> findByUuid(UUID uuid);

        /**
         * Highest number among quotes sharing the prefix, with numbers compared as strings.
         */
        Optional<OrcamentoEntity> findTopByNumeroStartingWithOrderByNumeroDesc(String prefixoNumero);
}
