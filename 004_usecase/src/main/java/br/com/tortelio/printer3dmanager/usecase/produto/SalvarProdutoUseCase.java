/*
 * Validates a product and then stores it through the gateway unchanged.
 */
package br.com.tortelio.printer3dmanager.usecase.produto;

import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;

import java.util.Objects;

public class SalvarProdutoUseCase {

    private final ProdutoGateway gateway;

    public SalvarProdutoUseCase(ProdutoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    /**
     * A null product gives NullPointerException. A null id, or a model that is null, empty or only
     * whitespace, gives IllegalArgumentException. The model is not trimmed, so " x " is saved with
     * its spaces.
     */
    public Produto salvar(Produto produto) {
        Objects.requireNonNull(produto, "produto é obrigatório");
        if (produto.id() == null) {
            throw new IllegalArgumentException("produto.id é obrigatório");
        }
        if (produto.modelo() == null || produto.modelo().isBlank()) {
            throw new IllegalArgumentException("produto.modelo é obrigatório");
        }
        return gateway.save(produto);
    }

}
