/*
 * Counts the products linked to one category by delegating to the category gateway, after
 * rejecting a null id.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.categoria;

import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;

import java.util.Objects;
import java.util.UUID;

public class ContarProdutosPorCategoriaUseCase {

    private final CategoriaProdutoGateway gateway;

    public ContarProdutosPorCategoriaUseCase(CategoriaProdutoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public int contar(UUID categoriaId) {
        // A null id fails fast with NullPointerException and never reaches the gateway query.
        Objects.requireNonNull(categoriaId, "categoriaId é obrigatório");
        return gateway.contarProdutosPorCategoria(categoriaId);
    }

}
