/*
 * Repository for product-accessory links. existsByAcessorioUuid reports whether any link still
 * references the given accessory.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoAcessorioEntity;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProdutoAcessorioRepository extends JpaRepository<ProdutoAcessorioEntity, Long> {

        boolean existsByAcessorioUuid(UUID acessorioUuid);
}
