/*
 * Immutable pixel rectangle whose origin is non-negative and whose sides are at least 1 pixel.
 */
package br.com.tortelio.slicerocr.model;

/**
 * Retangulo imutavel em coordenadas de pixel.
 */
public record BoundingBox(int x, int y, int width, int height) {
    public BoundingBox {
        if (x < 0 || y < 0 || width < 1 || height < 1) {
            throw new IllegalArgumentException("Bounding box invalida.");
        }
    }

    public int centerY() {
        // Integer division rounds down: y = 10 and height = 5 give 12.
        return y + (height / 2);
    }
}
