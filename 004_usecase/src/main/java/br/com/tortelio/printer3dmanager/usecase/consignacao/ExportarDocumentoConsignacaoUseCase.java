/*
 * Saves a copy of an issued consignment PDF to a path chosen by the caller. The source path comes
 * from ObterDocumentoConsignacaoUseCase, and the bytes are copied into a temporary file beside the
 * target. That file is then moved onto the target, so the target is replaced in one step and never
 * holds a partly written copy.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.UUID;

public class ExportarDocumentoConsignacaoUseCase {
    private final ObterDocumentoConsignacaoUseCase obter;

    public ExportarDocumentoConsignacaoUseCase(final ObterDocumentoConsignacaoUseCase obter) {
        this.obter = Objects.requireNonNull(obter);
    }

    public Path exportar(final UUID id, final Path destino) {
        // Grava uma cópia no destino sem alterar o documento emitido.
        final Path absoluto = Objects.requireNonNull(destino).toAbsolutePath();
        // A root path has no parent, so there is no directory in which to place the temporary
        // file.
        final Path pai = absoluto.getParent();
        if (pai == null) {
            throw new IllegalArgumentException("Destino inválido");
        }
        Path temporario = null;
        try {
            Files.createDirectories(pai);
            // Creating the temporary file in the target's own directory keeps the later move
            // within one file system.
            temporario = Files.createTempFile(pai, ".mp3d-consignacao-", ".tmp");
            Files.copy(obter.obter(id), temporario, StandardCopyOption.REPLACE_EXISTING);
            try {
                // REPLACE_EXISTING lets an export overwrite an earlier copy at the same path.
                Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException semMoveAtomico) {
                // Um alvo no mesmo diretório conserva o fallback sem usar cópia parcial.
                Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING);
            }
            return absoluto;
        } catch (final IOException e) {
            throw new IllegalStateException("Não foi possível salvar a cópia do documento", e);
        } finally {
            // After a successful move the temporary path no longer exists, so the delete does
            // nothing. After a failure it removes the leftover file.
            if (temporario != null) {
                try {
                    Files.deleteIfExists(temporario);
                } catch (final IOException ignorada) {
                    // O arquivo temporário é local e a falha não deve ocultar o resultado real.
                }
            }
        }
    }
}
