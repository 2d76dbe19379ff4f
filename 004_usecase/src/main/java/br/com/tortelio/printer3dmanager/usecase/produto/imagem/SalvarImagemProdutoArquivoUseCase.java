/*
 * Stores one or more new images for a product through the file gateway and returns the saved file
 * records.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.imagem;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SalvarImagemProdutoArquivoUseCase {

    private final ProdutoArquivosGateway gateway;

    public SalvarImagemProdutoArquivoUseCase(ProdutoArquivosGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public List<ArquivoSalvo> salvar(UUID produtoUuid, List<ProdutoArquivosGateway.NovoArquivo> imagens) {
        Objects.requireNonNull(produtoUuid, "produtoUuid é obrigatório");
        Objects.requireNonNull(imagens, "imagens é obrigatório");
        // An empty list is an error, not a no-op, so every successful call hands the gateway at
        // least one image. Null entries inside the list are not checked here and are passed to the
        // gateway.
        if (imagens.isEmpty()) {
            throw new IllegalArgumentException("É necessário informar ao menos uma imagem");
        }
        return gateway.salvarImagens(produtoUuid, imagens);
    }

}
