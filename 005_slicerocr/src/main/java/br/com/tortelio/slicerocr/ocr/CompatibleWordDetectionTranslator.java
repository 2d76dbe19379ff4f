/*
 * DJL translator for PP-OCR word detection. processInput shrinks the image so its longest side is
 * at most MAX_LENGTH, snaps both sides to multiples of 32 (never below 32) and normalises the
 * channels with the fixed mean and std arrays. processOutput thresholds the model's probability
 * map, flood-fills 8-connected regions with a breadth-first queue and emits one "word" box per
 * region that survives a size filter. Boxes are returned as fractions of the map size, so callers
 * can scale them back to the original image whatever resize was applied.
 */
package br.com.tortelio.slicerocr.ocr;

import ai.djl.modality.cv.Image;
import ai.djl.modality.cv.output.BoundingBox;
import ai.djl.modality.cv.output.DetectedObjects;
import ai.djl.modality.cv.output.Rectangle;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.types.Shape;
import ai.djl.paddlepaddle.zoo.cv.objectdetection.PpWordDetectionTranslator;
import ai.djl.translate.TranslatorContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detector de palavras PP-OCR compativel com o DJL.
 */
final class CompatibleWordDetectionTranslator extends PpWordDetectionTranslator {
    /**
     * Passed to the superclass as "maxLength" and also used as the cap inside scale.
     */
    private static final int MAX_LENGTH = 960;
    /**
     * Map cells scoring below this value count as background and never seed or join a region.
     */
    private static final float MASK_THRESHOLD = 0.003921569F;

    CompatibleWordDetectionTranslator() {
        super(Map.of("maxLength", MAX_LENGTH));
    }

    @Override
    public NDList processInput(final TranslatorContext context, final Image input) {
        final int[] size = scale(input.getHeight(), input.getWidth());
        // scale returns {height, width}, while resize takes width first, hence the swapped
        // indices.
        final Image resized = input.resize(size[1], size[0], false);
        return new NDList(ImageTensor.normalized(resized, context.getNDManager(),
                new float[] {0.485F, 0.456F, 0.406F}, new float[] {0.229F, 0.224F, 0.225F}));
    }

    @Override
    public DetectedObjects processOutput(final TranslatorContext context, final NDList output) {
        final NDArray array = output.singletonOrThrow();
        final Shape shape = array.getShape();
        // The last two dimensions are read as the map's height and width. The flattened array is
        // indexed as y * width + x, which assumes the leading dimensions hold a single map.
        final int height = (int) shape.get(shape.dimension() - 2);
        final int width = (int) shape.get(shape.dimension() - 1);
        final float[] probabilities = array.toFloatArray();
        final boolean[] visited = new boolean[height * width];
        final List<String> names = new ArrayList<>();
        final List<Double> scores = new ArrayList<>();
        final List<BoundingBox> boxes = new ArrayList<>();
        final int[] dx = {-1, 0, 1, -1, 1, -1, 0, 1};
        final int[] dy = {-1, -1, -1, 0, 0, 1, 1, 1};
        // Agrupa pixels vizinhos (8-conectados) acima do limiar em componentes e gera uma caixa por componente.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int start = y * width + x;
                // Cells already claimed by an earlier region are skipped, so every cell belongs to
                // at most one box.
                if (visited[start] || probabilities[start] < MASK_THRESHOLD) {
                    continue;
                }
                int minX = x;
                int maxX = x;
                int minY = y;
                int maxY = y;
                int pixels = 0;
                final ArrayDeque<Integer> queue = new ArrayDeque<>();
                queue.add(start);
                // Cells are marked when they are queued, not when they are taken out, so no cell
                // is ever queued twice.
                visited[start] = true;
                while (!queue.isEmpty()) {
                    final int current = queue.removeFirst();
                    final int cy = current / width;
                    final int cx = current % width;
                    ++pixels;
                    minX = Math.min(minX, cx);
                    maxX = Math.max(maxX, cx);
                    minY = Math.min(minY, cy);
                    maxY = Math.max(maxY, cy);
                    for (int i = 0; i < 8; i++) {
                        final int nx = cx + dx[i];
                        final int ny = cy + dy[i];
                        if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                            continue;
                        }
                        final int next = ny * width + nx;
                        if (!visited[next] && probabilities[next] >= MASK_THRESHOLD) {
                            visited[next] = true;
                            queue.add(next);
                        }
                    }
                }
                final int boxWidth = maxX - minX + 1;
                final int boxHeight = maxY - minY + 1;
                // Regions with fewer than 8 cells, or whose box fits within 5 by 5, are discarded
                // as noise. For example, a solid 3x4 blob of 12 cells is dropped, while a 1x8 line
                // of 8 cells is kept because its width is 8.
                if (pixels < 8 || (boxWidth <= 5 && boxHeight <= 5)) {
                    continue;
                }
                names.add("word");
                // Every kept region gets a fixed score of 1; the probabilities are used only for
                // thresholding.
                scores.add(1d);
                boxes.add(new Rectangle(
                        (double) minX / width, (double) minY / height,
                        (double) boxWidth / width, (double) boxHeight / height));
            }
        }
        return new DetectedObjects(names, scores, boxes);
    }

    private int[] scale(final int height, final int width) {
        // Worked example for a 1080x1920 image: the ratio is 960/1920 = 0.5, giving 540x960, and
        // snapping gives {512, 960}. A 20x100 image keeps ratio 1, but its short side of 20 is
        // raised to 32, giving 32x160.
        float ratio = Math.min(1F, MAX_LENGTH / (float) Math.max(height, width));
        double h = height * ratio;
        double w = width * ratio;
        final double min = Math.min(h, w);
        if (min < 32D) {
            h = 32D / min * h;
            w = 32D / min * w;
        }
        return new int[] {Math.max(32, (int) h / 32 * 32), Math.max(32, (int) w / 32 * 32)};
    }
}
