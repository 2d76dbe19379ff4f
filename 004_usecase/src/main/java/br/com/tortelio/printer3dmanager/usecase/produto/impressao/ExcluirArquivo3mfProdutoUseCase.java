/*
 * Removes the 3MF file linked to a product by delegating to the gateway's remover3mf once the
 * product UUID is known to be non-null.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.impressao;

import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;

import java.util.Objects;
import java.util.UUID;

public class ExcluirArquivo3mfProdutoUseCase {

    private final ProdutoArquivosGateway produtoArquivosGateway;

    public ExcluirArquivo3mfProdutoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        this.produtoArquivosGateway = Objects.requireNonNull(produtoArquivosGateway, "produtoArquivosGateway é obrigatório");
    }

    public void executar(UUID produtoUuid) {
        Objects.requireNonNull(produtoUuid, "produtoUuid é obrigatório");
        produtoArquivosGateway.remover3mf(produtoUuid);
    }
}
