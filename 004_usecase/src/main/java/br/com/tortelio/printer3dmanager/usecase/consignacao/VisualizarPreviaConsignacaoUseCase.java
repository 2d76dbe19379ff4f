/*
 * Produces a preview document for a consignment. The storage gateway chooses the target path for
 * the preview, and the PDF generator is called with that path; the Path it returns is passed back
 * to the caller.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ArmazenamentoDocumentoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.GeradorPdfConsignacao;

import java.nio.file.Path;
import java.util.Objects;

public class VisualizarPreviaConsignacaoUseCase {

    private final GeradorPdfConsignacao gerador;
    private final ArmazenamentoDocumentoConsignacao armazenamento;

    public VisualizarPreviaConsignacaoUseCase(GeradorPdfConsignacao gerador,
            ArmazenamentoDocumentoConsignacao armazenamento) {
        this.gerador = Objects.requireNonNull(gerador);
        this.armazenamento = Objects.requireNonNull(armazenamento);
    }

    public Path gerar(Consignacao consignacao) {
        // destinoPrevia is evaluated before gerar runs, and the third argument is always true in
        // this preview flow.
        return gerador.gerar(consignacao, armazenamento.destinoPrevia(consignacao), true);
    }
}
