/*
 * Input holding the id of a product along with the uploaded image paths and the 3MF file path to
 * link to it.
 */
package br.com.tortelio.printer3dmanager.usecase.produto;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.UploadArquivoPath;

import java.util.List;
import java.util.UUID;

public record VincularArquivosProdutoInput(
        UUID produtoUuid,
        List<UploadArquivoPath> imagens,
        UploadArquivoPath arquivo3mf
) {
}
