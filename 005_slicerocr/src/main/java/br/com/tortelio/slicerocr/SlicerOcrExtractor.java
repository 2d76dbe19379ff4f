/*
 * Turns an image of a Slicer cost sheet into extracted data. The OCR engine reads the image into
 * text blocks, and the parser factory picks a strategy from the block texts alone. The blocks then
 * go to the parser, along with an OpenCV Mat built from the image when the profile is
 * FULL_WITH_COLORS. A Path is handed straight to engines that cannot take a BufferedImage;
 * otherwise the file is decoded first and the image route is used. Each call builds its own Mat
 * and closes it after parsing, and close releases only the engine.
 */
package br.com.tortelio.slicerocr;

import br.com.tortelio.slicerocr.exception.SlicerExtractorException;
import br.com.tortelio.slicerocr.model.OcrBlock;
import br.com.tortelio.slicerocr.model.SlicerExtractedData;
import br.com.tortelio.slicerocr.ocr.OcrEngine;
import br.com.tortelio.slicerocr.parser.SlicerParserFactory;
import br.com.tortelio.slicerocr.parser.SlicerParserStrategy;
import br.com.tortelio.slicerocr.vision.BufferedImageMatConverter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.bytedeco.opencv.opencv_core.Mat;

/**
 * Fachada principal de extracao. O motor OCR pode ser substituido sem alterar parsers ou consumidores.
 */
public final class SlicerOcrExtractor implements AutoCloseable {
    private final OcrEngine ocr;
    private final SlicerParserFactory parsers;
    private final ColorImageFactory colorImages;

    public SlicerOcrExtractor(final OcrEngine ocr) {
        this(ocr, SlicerParserFactory.defaults());
    }

    public SlicerOcrExtractor(final OcrEngine ocr, final SlicerParserFactory parsers) {
        // The default colour factory converts through BufferedImageMatConverter; the
        // package-private constructor below lets a different factory be injected.
        this(ocr, parsers, new BufferedImageMatConverter()::convert);
    }

    SlicerOcrExtractor(final OcrEngine ocr, final SlicerParserFactory parsers,
            final ColorImageFactory colorImages) {
        this.ocr = Objects.requireNonNull(ocr);
        this.parsers = Objects.requireNonNull(parsers);
        this.colorImages = Objects.requireNonNull(colorImages);
    }

    /**
     * Processa a imagem e folha Slicer aceitas pelo leitor ImageIO do Java.
     */
    public SlicerExtractedData extract(final Path path) {
        return extract(path, ExtractionProfile.FULL_WITH_COLORS);
    }

    /**
     * Processa um caminho com menor uso de memoria quando o perfil nao usa cores.
     */
    public SlicerExtractedData extract(final Path path, final ExtractionProfile profile) {
        Objects.requireNonNull(path, "Caminho da imagem obrigatorio.");
        Objects.requireNonNull(profile, "Perfil de extracao obrigatorio.");
        // Engines without BufferedImage support read the file themselves, and the image is decoded
        // only when colours are needed, so FAST_TEXT never loads the picture here.
        if (!ocr.supportsBufferedImage()) {
            final List<OcrBlock> blocks = ocr.recognize(path);
            final BufferedImage colorSource = profile == ExtractionProfile.FULL_WITH_COLORS ? read(path) : null;
            return parse(blocks, colorSource, profile);
        }
        return extract(read(path), profile);
    }

    private BufferedImage read(final Path path) {
        try {
            // ImageIO.read returns null when no registered reader accepts the file; that case and
            // any I/O error both surface as SlicerExtractorException with the cause kept.
            final BufferedImage image = ImageIO.read(path.toFile());
            if (image == null) {
                throw new IOException("Arquivo nao e uma imagem valida: " + path);
            }
            return image;
        } catch (final IOException exception) {
            throw new SlicerExtractorException("Imagem invalida: " + path, exception);
        }
    }

    /**
     * Processa a imagem e folha Slicer.
     */
    public SlicerExtractedData extract(final BufferedImage image) {
        return extract(image, ExtractionProfile.FULL_WITH_COLORS);
    }

    /**
     * Processa um BufferedImage com perfil explicito de dependencias.
     */
    public SlicerExtractedData extract(final BufferedImage image, final ExtractionProfile profile) {
        Objects.requireNonNull(image, "Imagem obrigatoria.");
        Objects.requireNonNull(profile, "Perfil de extracao obrigatorio.");
        final List<OcrBlock> blocks = ocr.recognize(image);
        return parse(blocks, image, profile);
    }

    private SlicerExtractedData parse(final List<OcrBlock> blocks, final BufferedImage image,
            final ExtractionProfile profile) {
        // Strategy selection sees only block texts, in the order the engine returned them; boxes
        // and confidences are ignored at this step.
        final List<String> lines = blocks.stream().map(OcrBlock::text).toList();
        final SlicerParserStrategy parser = parsers.select(lines);
        if (profile == ExtractionProfile.FAST_TEXT) {
            // FAST_TEXT gives the parser a null Mat, and the result is rebuilt with an empty
            // filament list, so any filaments the parser produced are dropped.
            final SlicerExtractedData parsed = parser.parseBlocks(blocks, null);
            return new SlicerExtractedData(
                    parsed.totalTimeHours(), parsed.totalWeightGrams(), List.of());
        }
        if (image == null) {
            throw new SlicerExtractorException("Imagem obrigatoria para extracao de cores.");
        }
        // try-with-resources frees the native Mat once parseBlocks returns, so the parser must not
        // keep a reference to it after the call.
        try (Mat colorImage = colorImages.create(image)) {
            if (colorImage == null || colorImage.empty()) {
                throw new SlicerExtractorException("Imagem invalida para cores.");
            }
            return parser.parseBlocks(blocks, colorImage);
        }
    }

    @Override
    public void close() {
        // Only the OCR engine is released; the parsers and the colour factory hold nothing that is
        // closed here.
        ocr.close();
    }

    @FunctionalInterface
    interface ColorImageFactory {
        Mat create(BufferedImage image);
    }
}
