/*
 * Carries no data; only its type marks a request to create a product.
 */
package br.com.tortelio.printer3dmanager.domain.produto.events;

public class ProdutoCreateRequestedEvent {
}
