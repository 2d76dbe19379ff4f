/*
 * Groups a product's stored files: any number of images and at most one 3MF file.
 */
package br.com.tortelio.printer3dmanager.domain.produto.arquivos;

import java.util.List;
import java.util.Optional;

public record ProdutoArquivosSnapshot(
        List<ArquivoSalvo> imagens,
        Optional<ArquivoSalvo> arquivo3mf
) {
}
