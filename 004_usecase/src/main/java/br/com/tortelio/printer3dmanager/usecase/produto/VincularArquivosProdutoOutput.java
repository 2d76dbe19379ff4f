/*
 * Result of linking files: the images that were saved, plus the saved 3MF file wrapped in an
 * Optional.
 */
package br.com.tortelio.printer3dmanager.usecase.produto;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;

import java.util.List;
import java.util.Optional;

public record VincularArquivosProdutoOutput(
        List<ArquivoSalvo> imagensSalvas,
        Optional<ArquivoSalvo> arquivo3mfSalvo
) {
}
