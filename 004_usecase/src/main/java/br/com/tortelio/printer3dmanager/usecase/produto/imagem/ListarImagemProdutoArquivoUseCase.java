/*
 * Lists the stored images of a product by asking the file gateway, after rejecting a null product
 * id.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.imagem;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ListarImagemProdutoArquivoUseCase {

    private final ProdutoArquivosGateway gateway;

    public ListarImagemProdutoArquivoUseCase(ProdutoArquivosGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public List<ArquivoSalvo> listar(UUID produtoUuid) {
        Objects.requireNonNull(produtoUuid, "produtoUuid é obrigatório");
        // The list comes back exactly as the gateway returns it, with no sorting or filtering
        // here.
        return gateway.listarImagens(produtoUuid);
    }

}
