/*
 * Persistence port for product categories, with lookup by UUID or nome and a name existence check.
 * contarProdutosPorCategoria counts the products in a category, which callers can check before
 * deleteById.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.gateway;

import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface CategoriaProdutoGateway {
    CategoriaProduto save(CategoriaProduto categoria);
    Optional<CategoriaProduto> findById(UUID id);
    List<CategoriaProduto> findAll();
    boolean existsByNome(String nome);
    void deleteById(UUID id);
    Optional<CategoriaProduto> findByNome(String nome);
    int contarProdutosPorCategoria(UUID categoriaId);
}
