/*
 * Repository for products, looked up by UUID with or without the linked device, or by category.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProdutoRepository extends JpaRepository<ProdutoEntity, Integer> {

        Optional<ProdutoEntity> findByUuid(UUID uuid);

        /**
         * Fetches only the internal id for a UUID.
         */
        @Query("select p.id from ProdutoEntity p where p.uuid = :uuid")
        Optional<Integer> findIdByUuid(@Param("uuid") UUID uuid);

        List<ProdutoEntity> findByCategoriasContaining(String categoria);

        /**
         * Loads the product with dispositivoEntity fetched in the same query. The left join still
         * returns products that have no device.
         */
        @Query("""
                            select p
                            from ProdutoEntity p
                            left join fetch p.dispositivoEntity
                            where p.uuid = :uuid
                        """)
        Optional<ProdutoEntity> findByUuidBase(@Param("uuid") UUID uuid);
}
