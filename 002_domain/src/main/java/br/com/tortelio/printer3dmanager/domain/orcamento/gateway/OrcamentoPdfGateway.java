/*
 * Port that generates a document for a quote at the destino path and returns the resulting Path.
 */
package br.com.tortelio.printer3dmanager.domain.orcamento.gateway;

import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;

import java.nio.file.Path;

public interface OrcamentoPdfGateway {
    Path gerar(Orcamento orcamento, Path destino);
}
