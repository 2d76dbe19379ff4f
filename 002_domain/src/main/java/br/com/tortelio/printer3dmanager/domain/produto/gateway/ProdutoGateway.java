/*
 * Persistence port for products: save returns the saved Produto, and findById gives an Optional
 * rather than a nullable result.
 */
package br.com.tortelio.printer3dmanager.domain.produto.gateway;

import br.com.tortelio.printer3dmanager.domain.produto.Produto;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ProdutoGateway {

    Produto save(Produto produto);

    Optional<Produto> findById(UUID id);

    List<Produto> findAll();

    void deleteById(UUID id);

}
