/*
 * Event wrapping the product to be edited, fixed at construction and exposed through an accessor.
 */
package br.com.tortelio.printer3dmanager.domain.produto.events;

import br.com.tortelio.printer3dmanager.domain.produto.Produto;

import java.util.Objects;

public final class ProdutoEditRequestedEvent {
    private final Produto produto;

    public ProdutoEditRequestedEvent(Produto produto) {
        // requireNonNull makes construction fail with a NullPointerException on a null product, so
        // produto() never returns null.
        this.produto = Objects.requireNonNull(produto);
    }

    public Produto produto() {
        return produto;
    }
}
