/*
 * Finds a filament's colour by scanning the strip to the left of its index label in a BGR Mat. It
 * keeps the most vivid, bright pixel and returns it as "#RRGGBB".
 */
package br.com.tortelio.slicerocr.vision;

import br.com.tortelio.slicerocr.model.BoundingBox;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.opencv_core.Mat;

public final class FilamentColorSampler {
    public String sample(Mat image, BoundingBox indexBox) {
        // Sample the region to the left of the index label, where the color swatch sits
        int x0 = Math.max(0, indexBox.x() - Math.max(24, indexBox.width() * 4));
        // Forcing x1 above x0 keeps the strip at least one column wide even when the label touches
        // the left edge.
        int x1 = Math.max(x0 + 1, Math.min(image.cols(), indexBox.x()));
        int y0 = Math.max(0, indexBox.y() - 4);
        int y1 = Math.min(image.rows(), indexBox.y() + indexBox.height() + 4);
        // Starting below any real score means the first pixel scanned is always taken; if no rows
        // fall in range, the result is #000000.
        int bestScore = -1;
        int bestR = 0;
        int bestG = 0;
        int bestB = 0;
        try (UByteIndexer pixels = image.createIndexer()) {
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    // Assumes the three-channel BGR layout that BufferedImageMatConverter
                    // produces.
                    int b = pixels.get(y, x, 0);
                    int g = pixels.get(y, x, 1);
                    int r = pixels.get(y, x, 2);
                    // Favor saturated, bright pixels over gray background and text
                    int chroma = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                    // Pure red (255,0,0) scores 255*3+255=1020, while white scores 255, so
                    // coloured pixels beat the background.
                    int score = chroma * 3 + Math.max(r, Math.max(g, b));
                    // A strict comparison keeps the earliest top-left pixel on ties.
                    if (score > bestScore) {
                        bestScore = score;
                        bestR = r;
                        bestG = g;
                        bestB = b;
                    }
                }
            }
        }
        return String.format("#%02X%02X%02X", bestR, bestG, bestB);
    }
}
