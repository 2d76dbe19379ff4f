/*
 * Removes one stored image of a product, found by its stored file name, through the file gateway.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.imagem;

import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;

import java.util.Objects;
import java.util.UUID;

public class ExcluirImagemProdutoArquivoUseCase {

    private final ProdutoArquivosGateway gateway;

    public ExcluirImagemProdutoArquivoUseCase(ProdutoArquivosGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public void excluir(UUID produtoUuid, String nomeArmazenado) {
        Objects.requireNonNull(produtoUuid, "produtoUuid é obrigatório");
        // Blank names are refused as well as null ones, with IllegalArgumentException, while a
        // null product id gives NullPointerException; neither case reaches the gateway.
        if (nomeArmazenado == null || nomeArmazenado.isBlank()) {
            throw new IllegalArgumentException("nomeArmazenado é obrigatório");
        }
        gateway.removerImagem(produtoUuid, nomeArmazenado);
    }

}
