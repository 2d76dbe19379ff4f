/*
 * Repository for product categories, looked up by UUID or by name.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.CategoriaProdutoEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoriaProdutoRepository extends JpaRepository<CategoriaProdutoEntity, Integer> {
        Optional<CategoriaProdutoEntity> findByUuid(UUID uuid);

        boolean existsByUuid(UUID uuid);

        /**
         * Name checks ignore case, so "PLA" and "pla" count as the same category name.
         */
        boolean existsByNomeIgnoreCase(String nome);

        Optional<CategoriaProdutoEntity> findByNomeIgnoreCase(String nome);
}
