/*
 * Keeps a validated Pix QR code image in one file under the base directory's prefers folder and
 * reports whether that file exists. salvar writes the bytes to a temporary file beside the target
 * and then moves it over any earlier file, turning I/O failures into IllegalStateException.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.pagamento;

import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class QrPagamentoPreferencia {

    private final Path arquivo;

    public QrPagamentoPreferencia(Path appBaseDir) {
        arquivo = appBaseDir.resolve("prefers").resolve("qrcode-pix");
    }

    public Optional<Path> arquivoSalvo() {
        return Files.isRegularFile(arquivo) ? Optional.of(arquivo) : Optional.empty();
    }

    public Path salvar(QrPagamentoValidado qr) {
        try {
            Files.createDirectories(arquivo.getParent());
            // Created in the target's own directory so the move below stays on one file store.
            Path temporario = Files.createTempFile(arquivo.getParent(), ".qrcode-pix-", ".tmp");
            try {
                Files.write(temporario, qr.imagem());
                try {
                    Files.move(temporario, arquivo,
                               StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                    Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move this finds nothing to delete; after a failure it removes
                // the leftover temporary file.
                Files.deleteIfExists(temporario);
            }
            return arquivo;
        } catch (IOException e) {
            throw new IllegalStateException("Nao foi possivel armazenar o QR Code Pix", e);
        }
    }
}
