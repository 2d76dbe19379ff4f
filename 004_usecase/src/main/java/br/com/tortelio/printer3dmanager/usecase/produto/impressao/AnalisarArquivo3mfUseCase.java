/*
 * Validates a path to a 3MF project and hands it to the injected SlicerProjectReader, whose
 * SlicerMetadata is returned unchanged. The path is made absolute and normalized first, so the
 * checks and the reader see the same file.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.impressao;

import br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

public class AnalisarArquivo3mfUseCase {

    private final SlicerProjectReader reader;

    public AnalisarArquivo3mfUseCase(SlicerProjectReader reader) {
        this.reader = Objects.requireNonNull(reader, "reader obrigatorio");
    }

    public SlicerMetadata executar(Path file) {
        Objects.requireNonNull(file, "file obrigatorio");
        Path normalized = file.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalized)) {
            throw new IllegalArgumentException("Arquivo 3MF nao encontrado");
        }
        // Locale.ROOT keeps the case-insensitive extension check independent of the default
        // locale, so "PECA.3MF" passes.
        if (!normalized.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".3mf")) {
            throw new IllegalArgumentException("O arquivo deve possuir extensao .3mf");
        }
        return reader.read(normalized);
    }
}
