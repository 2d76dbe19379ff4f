/*
 * Copies a BufferedImage pixel by pixel into a new 8-bit, three-channel OpenCV Mat.
 */
package br.com.tortelio.slicerocr.vision;

import java.awt.image.BufferedImage;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;

public final class BufferedImageMatConverter {
    public Mat convert(BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Three channels only, so any alpha in the source is discarded.
        Mat target = new Mat(height, width, opencv_core.CV_8UC3);
        try (UByteIndexer pixels = target.createIndexer()) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // getRGB returns packed 0xAARRGGBB, so 0xFF3366CC becomes B=0xCC, G=0x66,
                    // R=0x33.
                    int rgb = source.getRGB(x, y);
                    // OpenCV stores channels in BGR order
                    pixels.put(y, x, 0, rgb & 0xff);
                    pixels.put(y, x, 1, (rgb >>> 8) & 0xff);
                    pixels.put(y, x, 2, (rgb >>> 16) & 0xff);
                }
            }
        }
        return target;
    }
}
