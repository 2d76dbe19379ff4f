/*
 * Repository for consignment revisions, with queries that fetch the parent consignment and the
 * items together with each revision.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ConsignacaoRevisaoEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ConsignacaoRevisaoRepository extends JpaRepository<ConsignacaoRevisaoEntity, Integer> {

        /**
         * Join fetch loads consignacao and itens in one query, and distinct drops the repeated
         * revision rows produced by the items join. The inner join excludes revisions without a
         * consignment.
         */
        @Query("select distinct r from ConsignacaoRevisaoEntity r join fetch r.consignacao left join fetch r.itens where r.uuid = :uuid")
        Optional<ConsignacaoRevisaoEntity> findCompletaByUuid(@Param("uuid") UUID uuid);

        /**
         * Same fetches for all revisions, most recently updated first.
         */
        @Query("select distinct r from ConsignacaoRevisaoEntity r join fetch r.consignacao left join fetch r.itens order by r.updatedAt desc")
        List<ConsignacaoRevisaoEntity> findAllCompletas();

        Optional<ConsignacaoRevisaoEntity> findByUuid(UUID uuid);
}
