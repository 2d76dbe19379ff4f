/*
 * Port through which product code stores, lists, copies and removes a product's image and 3MF
 * files, always keyed by product id. New files arrive as NovoArquivo and stored files come back as
 * ArquivoSalvo, so callers never handle storage paths directly.
 */
package br.com.tortelio.printer3dmanager.domain.produto.gateway;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.UploadArquivoPath;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ProdutoArquivosGateway {

    int contarImagens(UUID produtoId);

    List<ArquivoSalvo> salvarImagens(
            UUID produtoId,
            List<NovoArquivo> novosArquivos
    );

    ArquivoSalvo salvarOuSubstituir3mf(
            UUID produtoId,
            NovoArquivo novoArquivo,
            boolean substituir
    );

    List<ArquivoSalvo> listarImagens(UUID produtoId);

    void removerImagem(UUID produtoId, String nomeArmazenado);

    void removerArquivosProduto(UUID produtoId);

    void remover3mf(UUID produtoId);

    Optional<ArquivoSalvo> obter3mf(UUID produtoId);

    List<ArquivoSalvo> copiarArquivosProduto(UUID origemId, UUID destinoId);

    /**
     * Pairs an upload with the stored name chosen for it; removerImagem later identifies an image
     * by that same stored name.
     */
    record NovoArquivo(
            UploadArquivoPath upload,
            String nomeArmazenado
    ) {
    }
}
