/*
 * Immutable record of a product file after it is stored, pairing the upload's original name and
 * type with its stored name and absolute location.
 */
package br.com.tortelio.printer3dmanager.domain.produto.arquivos;

import java.nio.file.Path;
import java.util.UUID;

public record ArquivoSalvo(
        UUID uuid,
        ArquivoCategoria categoria,
        String nomeOriginal,
        String nomeArmazenado,
        String contentType,
        long tamanhoBytes,
        Path pathAbsoluto
) {
}
