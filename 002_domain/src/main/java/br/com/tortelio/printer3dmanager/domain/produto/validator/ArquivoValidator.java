/*
 * Validation port for uploads: images are checked together as one list, a 3MF file on its own.
 */
package br.com.tortelio.printer3dmanager.domain.produto.validator;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.UploadArquivoPath;

import java.util.List;

public interface ArquivoValidator {
    void validarImagens(List<UploadArquivoPath> uploads);
    void validar3mf(UploadArquivoPath upload);
}
