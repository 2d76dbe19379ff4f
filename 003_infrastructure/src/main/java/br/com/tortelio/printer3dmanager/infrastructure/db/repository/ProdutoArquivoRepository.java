/*
 * Repository for files attached to products. It lists a product's files and selects or deletes a
 * product's .3mf file by its extension.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoArquivoEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProdutoArquivoRepository extends JpaRepository<ProdutoArquivoEntity, Integer> {

    List<ProdutoArquivoEntity> findAllByProdutoUuid(UUID produtoUuid);

    /**
     * Bulk JPQL delete that runs directly in the database, bypassing entities already loaded in
     * the persistence context. It returns the number of rows removed, so 0 means no file matched
     * that product and stored name.
     */
    @Modifying
    @Query("delete from ProdutoArquivoEntity a where a.produto.id = :produtoId and a.nomeArmazenado = :nomeArmazenado")
    int deleteByProdutoIdAndNomeArmazenado(@Param("produtoId") Integer produtoId, @Param("nomeArmazenado") String nomeArmazenado);

    /**
     * A file counts as 3mf when either its stored or its original name ends in .3mf, in any letter
     * case. Because a single Optional is returned, more than one matching file raises an error
     * instead of picking one.
     */
    @Query("""
            select a
            from ProdutoArquivoEntity a
            where a.produto.uuid = :produtoUuid
              and (
                   lower(a.nomeArmazenado) like '%.3mf'
                   or lower(a.nomeOriginal) like '%.3mf'
              )
            """)
    Optional<ProdutoArquivoEntity> find3mfByProdutoUuid(@Param("produtoUuid") UUID produtoUuid);

    /**
     * Bulk delete using the same 3mf rule. It removes every matching file of the product and
     * returns how many rows went.
     */
    @Modifying
    @Query("""
            delete from ProdutoArquivoEntity a
            where a.produto.uuid = :produtoUuid
              and (
                   lower(a.nomeArmazenado) like '%.3mf'
                   or lower(a.nomeOriginal) like '%.3mf'
              )
            """)
    int delete3mfByProdutoUuid(@Param("produtoUuid") UUID produtoUuid);
}
