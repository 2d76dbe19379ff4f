/*
 * Loads an SVG from the classpath and turns it into a single JavaFX SVGPath. It does this by
 * joining the double-quoted d attribute of every path element, ignoring other shapes, and scaling
 * the result so its larger side equals sizePx. A missing resource, a file without any path data,
 * or a read error raises IllegalStateException.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Bounds;
import javafx.scene.shape.SVGPath;

public final class SvgIconLoader {

    private static final Pattern PATH_PATTERN =
            Pattern.compile("<path\\b[^>]*\\bd\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private SvgIconLoader() {
        throw new UnsupportedOperationException("Classe utilitária");
    }

    public static SVGPath load(String resourcePath, double sizePx) {
        Objects.requireNonNull(resourcePath, "resourcePath é obrigatório");

        // Class.getResourceAsStream resolves paths without a leading slash relative to this
        // class's package.
        try (InputStream is = SvgIconLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IllegalStateException("SVG não encontrado: " + resourcePath);
            }

            String svg = new String(is.readAllBytes(), StandardCharsets.UTF_8);

            Matcher matcher = PATH_PATTERN.matcher(svg);
            StringJoiner paths = new StringJoiner(" ");

            while (matcher.find()) {
                paths.add(matcher.group(1));
            }

            if (paths.length() == 0) {
                throw new IllegalStateException("Atributo 'd' não encontrado no SVG: " + resourcePath);
            }

            SVGPath path = new SVGPath();
            path.setContent(paths.toString());

            // Scale so the larger side of the icon matches sizePx.
            Bounds b = path.getBoundsInLocal();
            // The 1e-6 floor keeps a flat path, such as a horizontal line of height 0, from
            // dividing by zero.
            double w = Math.max(1e-6, b.getWidth());
            double h = Math.max(1e-6, b.getHeight());

            // Scaling is uniform, so a 24 by 12 icon with sizePx 16 gets scale 16/24, about 0.667,
            // keeping its aspect ratio.
            double scale = sizePx / Math.max(w, h);

            path.setScaleX(scale);
            path.setScaleY(scale);

            return path;
        } catch (IOException e) {
            throw new IllegalStateException("Erro ao carregar SVG: " + resourcePath, e);
        }
    }
}
