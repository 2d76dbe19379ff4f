/*
 * Exports a budget to PDF. After the null checks the budget validates itself for export, and only
 * then is the PDF gateway asked to write it at the destination. The method returns the path the
 * gateway reports.
 */
package br.com.tortelio.printer3dmanager.usecase.orcamento;

import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.gateway.OrcamentoPdfGateway;

import java.nio.file.Path;
import java.util.Objects;

public class ExportarOrcamentoPdfUseCase {

    private final OrcamentoPdfGateway pdf;

    public ExportarOrcamentoPdfUseCase(OrcamentoPdfGateway pdf) {
        this.pdf = Objects.requireNonNull(pdf);
    }

    public Path exportar(Orcamento orcamento, Path destino) {
        Objects.requireNonNull(orcamento);
        Objects.requireNonNull(destino);
        // If this validation throws, gerar is never called.
        orcamento.validarExportacao();
        return pdf.gerar(orcamento, destino);
    }
}
