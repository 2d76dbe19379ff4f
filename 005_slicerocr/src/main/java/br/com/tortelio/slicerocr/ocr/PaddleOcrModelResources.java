/*
 * Copies the PaddleOCR detection and recognition model files from the classpath into two
 * subdirectories of a cache directory and returns their paths. materialize creates both
 * directories, and copyGroup then copies each listed file of a group through copyResource. Any I/O
 * failure, including a missing resource, is rethrown as a SlicerExtractorException that names the
 * cache root. The files are rewritten on every call and replace earlier copies.
 */
package br.com.tortelio.slicerocr.ocr;

import br.com.tortelio.slicerocr.exception.SlicerExtractorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class PaddleOcrModelResources {
    private static final String RESOURCE_ROOT = "/ocr/paddle/";
    private static final List<String> DETECTION_FILES = List.of(
            "inference.pdmodel",
            "inference.pdiparams",
            "inference.pdiparams.info");
    private static final List<String> RECOGNITION_FILES = List.of(
            "inference.pdmodel",
            "inference.pdiparams",
            "inference.pdiparams.info",
            "ppocr_keys_v1.txt");

    private PaddleOcrModelResources() {}

    public static ModelDirectories materialize(Path cacheRoot) {
        if (cacheRoot == null) throw new SlicerExtractorException("Diretorio de cache PaddleOCR nao informado.");
        Path detection = cacheRoot.resolve("detection");
        Path recognition = cacheRoot.resolve("recognition");
        try {
            Files.createDirectories(detection);
            Files.createDirectories(recognition);
            copyGroup("detection", DETECTION_FILES, detection);
            copyGroup("recognition", RECOGNITION_FILES, recognition);
            return new ModelDirectories(detection, recognition);
        } catch (IOException e) {
            throw new SlicerExtractorException("Nao foi possivel preparar os modelos PaddleOCR em " + cacheRoot + ".", e);
        }
    }

    private static void copyGroup(String group, List<String> files, Path destination) throws IOException {
        for (String file : files) {
            copyResource(RESOURCE_ROOT + group + "/" + file, destination.resolve(file));
        }
    }

    private static void copyResource(String resource, Path destination) throws IOException {
        try (InputStream input = PaddleOcrModelResources.class.getResourceAsStream(resource)) {
            if (input == null) throw new IOException("Recurso PaddleOCR ausente no classpath: " + resource);
            // The temporary file is created in the destination's own directory, so the move is a
            // rename within one file system. When the atomic move is supported, a reader never
            // sees a half-written model file.
            Path temporary = Files.createTempFile(destination.getParent(), destination.getFileName().toString(), ".tmp");
            try {
                Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
                try {
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary file is already gone and this does
                // nothing. After a failed copy or move it removes the leftover file.
                Files.deleteIfExists(temporary);
            }
        }
    }

    public record ModelDirectories(Path detection, Path recognition) {}
}
