/*
 * Deletes a product by id, removing its stored files first and then its record.
 */
package br.com.tortelio.printer3dmanager.usecase.produto;

import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;

import java.util.Objects;
import java.util.UUID;

public class ExcluirProdutoUseCase {

    private final ProdutoGateway produtoGateway;
    private final ProdutoArquivosGateway produtoArquivosGateway;

    public ExcluirProdutoUseCase(
            ProdutoGateway produtoGateway,
            ProdutoArquivosGateway produtoArquivosGateway
    ) {
        this.produtoGateway = Objects.requireNonNull(produtoGateway, "produtoGateway é obrigatório");
        this.produtoArquivosGateway = Objects.requireNonNull(produtoArquivosGateway, "produtoArquivosGateway é obrigatório");
    }

    public void excluir(UUID produtoUuid) {
        Objects.requireNonNull(produtoUuid, "produtoUuid é obrigatório");
        // Files go first, so if their removal throws, the record is never deleted and the product
        // stays in place for another attempt.
        produtoArquivosGateway.removerArquivosProduto(produtoUuid);
        produtoGateway.deleteById(produtoUuid);
    }

}
