/*
 * Looks up a product's stored 3MF file through the gateway after rejecting a null product UUID. An
 * empty Optional means the gateway reported no file; this class adds no other rule.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.impressao;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class ObterArquivo3mfProdutoUseCase {

    private final ProdutoArquivosGateway produtoArquivosGateway;

    public ObterArquivo3mfProdutoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        this.produtoArquivosGateway = Objects.requireNonNull(produtoArquivosGateway, "produtoArquivosGateway é obrigatório");
    }

    public Optional<ArquivoSalvo> executar(UUID produtoUuid) {
        Objects.requireNonNull(produtoUuid, "produtoUuid é obrigatório");
        return produtoArquivosGateway.obter3mf(produtoUuid);
    }
}
