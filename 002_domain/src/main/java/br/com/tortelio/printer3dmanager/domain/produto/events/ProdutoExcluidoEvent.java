/*
 * Event carrying only the id of a product that was deleted.
 */
package br.com.tortelio.printer3dmanager.domain.produto.events;

import java.util.UUID;

public record ProdutoExcluidoEvent(
        UUID produtoId
) {
}
