/*
 * An upload held at a local path, with its original name, content type and byte size.
 */
package br.com.tortelio.printer3dmanager.domain.produto.arquivos;

import java.nio.file.Path;

public record UploadArquivoPath(
        String nomeOriginal,
        String contentType,
        long tamanhoBytes,
        Path path
) {
}
