/*
 * Resolves the file of an issued consignment: it loads the consignment by id and has
 * ArmazenamentoDocumentoConsignacao turn the stored document path into a real path. That path is
 * returned only if a regular file exists there. ExportarDocumentoConsignacaoUseCase relies on this
 * to find the source it copies.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ArmazenamentoDocumentoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ConsignacaoGateway;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public class ObterDocumentoConsignacaoUseCase {
    private final ConsignacaoGateway gateway;
    private final ArmazenamentoDocumentoConsignacao armazenamento;

    public ObterDocumentoConsignacaoUseCase(
        final ConsignacaoGateway gateway, final ArmazenamentoDocumentoConsignacao armazenamento) {
        this.gateway = Objects.requireNonNull(gateway);
        this.armazenamento = Objects.requireNonNull(armazenamento);
    }

    public Path obter(final UUID id) {
        final Consignacao consignacao = gateway.buscarPorId(id).orElseThrow();
        // A null document means the consignment was never issued, and this is reported before any
        // file access.
        if (consignacao.documento() == null) {
            throw new IllegalStateException("Consignação ainda não emitida");
        }
        final Path arquivo = armazenamento.resolver(consignacao.documento().caminho());
        // A stored path may point at a file that no longer exists or at a directory. Both cases
        // fail here rather than later in the caller's copy.
        if (!Files.isRegularFile(arquivo)) {
            throw new IllegalStateException("PDF emitido não foi encontrado");
        }
        return arquivo;
    }
}
