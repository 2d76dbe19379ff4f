/*
 * DJL translator that turns a cropped text-line image into a string. prepare must run before
 * processOutput, because it loads the character table from the model artifact. processInput
 * resizes the crop to height 32, with the width taken from its aspect ratio, and normalises with
 * 0.5 mean and std. processOutput picks the best class at each step and maps it through the table.
 */
package br.com.tortelio.slicerocr.ocr;

import ai.djl.modality.cv.Image;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.types.Shape;
import ai.djl.translate.NoBatchifyTranslator;
import ai.djl.translate.TranslatorContext;
import ai.djl.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reconhecedor PP-OCR com largura de entrada normalizada ate 960 px.
 */
final class CompatibleWordRecognitionTranslator implements NoBatchifyTranslator<Image, String> {
    /**
     * volatile lets processOutput see the list published by the synchronized prepare without
     * locking. Index 0 is "blank", then come the dictionary lines, and the list ends with an empty
     * entry.
     */
    private volatile List<String> characters;

    @Override
    public synchronized void prepare(final TranslatorContext context) throws IOException {
        if (characters != null) {
            return;
        }
        try (InputStream input = context.getModel().getArtifact("ppocr_keys_v1.txt").openStream()) {
            final List<String> loaded = Utils.readLines(input, true);
            // Inserting "blank" first shifts dictionary line i to class i + 1. The empty entry
            // appended at the end adds no characters when chosen.
            loaded.add(0, "blank");
            loaded.add("");
            characters = List.copyOf(loaded);
        }
    }

    @Override
    public NDList processInput(final TranslatorContext context, final Image input) {
        final int width = normalizedWidth(input.getWidth(), input.getHeight());
        final Image resized = input.resize(width, 32, false);
        return new NDList(ImageTensor.normalized(resized, context.getNDManager(),
                new float[] {0.5F, 0.5F, 0.5F}, new float[] {0.5F, 0.5F, 0.5F}));
    }

    static int normalizedWidth(final int width, final int height) {
        final double aspectRatio = (double) width / Math.max(1, height);
        // The aspect ratio is rounded up to whole units of 32 px. For example, 100x20 gives 5,
        // hence 160, and 101x20 gives 5.05, rounded up to 6, hence 192. The result is clamped to
        // 32..960, and a zero height is treated as 1.
        return Math.min(960, Math.max(32, (int) Math.ceil(aspectRatio) * 32));
    }

    @Override
    public String processOutput(final TranslatorContext context, final NDList output) {
        final List<String> alphabet = characters;
        if (alphabet == null) {
            throw new IllegalStateException("Dicionario PaddleOCR nao preparado.");
        }
        final NDArray array = output.singletonOrThrow();
        final Shape shape = array.getShape();
        final int classes = (int) shape.get(shape.dimension() - 1);
        final float[] values = array.toFloatArray();
        // Step count is the element count divided by classes, which assumes a batch of one
        // sequence.
        final int steps = values.length / classes;
        int previous = -1;
        final StringBuilder text = new StringBuilder();
        // Decodificacao gulosa: melhor classe por passo, ignorando o branco (indice 0) e repeticoes consecutivas.
        for (int step = 0; step < steps; step++) {
            int best = 0;
            float score = Float.NEGATIVE_INFINITY;
            for (int c = 0; c < classes; c++) {
                if (values[step * classes + c] > score) {
                    score = values[step * classes + c];
                    best = c;
                }
            }
            // A class repeated on consecutive steps is emitted once, but a blank in between resets
            // previous, so a, blank, a yields two letters. Classes beyond the table size are
            // ignored.
            if (best > 0 && best != previous && best < alphabet.size()) {
                text.append(alphabet.get(best));
            }
            previous = best;
        }
        return text.toString();
    }
}
