/*
 * Declares where consignment documents are stored: one path for the final document and one for a
 * preview, plus conversion between relative text paths and absolute paths.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao.gateway;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;

import java.nio.file.Path;

public interface ArmazenamentoDocumentoConsignacao {

    Path destinoDefinitivo(Consignacao consignacao);

    Path destinoPrevia(Consignacao consignacao);

    Path resolver(String caminhoRelativo);

    String relativizar(Path caminhoAbsoluto);
}
