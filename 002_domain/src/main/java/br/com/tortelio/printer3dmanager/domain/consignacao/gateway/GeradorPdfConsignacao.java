/*
 * Declares PDF generation for a consignment into a destination path, with a flag that marks the
 * output as a preview.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao.gateway;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;

import java.nio.file.Path;

public interface GeradorPdfConsignacao {

    Path gerar(Consignacao consignacao, Path destino, boolean previa);
}
