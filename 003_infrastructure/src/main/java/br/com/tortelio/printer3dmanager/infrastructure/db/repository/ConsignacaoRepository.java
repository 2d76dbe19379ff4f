/*
 * Repository for consignments, found by UUID or by number prefix.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ConsignacaoEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConsignacaoRepository extends JpaRepository<ConsignacaoEntity, Integer> {

        Optional<ConsignacaoEntity> findByUuid(UUID uuid);

        /**
         * Picks the largest number among those starting with the prefix. The comparison is by
         * string, so "9" sorts after "10" unless the digits have equal width.
         */
        Optional<ConsignacaoEntity> findTopByNumeroStartingWithOrderByNumeroDesc(String prefixoNumero);
}
