/*
 * Builds small two-layer vector icons for the application's sections from path data drawn on a
 * 24-unit grid. paraSecao looks up a section id, and criar stacks a transparent grid-sized
 * rectangle, the base path and the accent path in one group, all sharing a single scale to the
 * requested size. The style classes ROOT, BASE and ACENTO let style sheets color the group and
 * each layer separately.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

public final class MarcaIcone {

    public static final String ROOT = "mp3d-icone";
    public static final String BASE = ROOT + "-base";
    public static final String ACENTO = ROOT + "-acento";
    private static final double GRADE = 24.0;

    /**
     * Each entry is {base path, accent path}; criar reads exactly indexes 0 and 1.
     */
    private static final Map<String, String[]> SECOES = Map.ofEntries(
            Map.entry("summary", new String[]{
                    "M5 3.5 H19 Q20.5 3.5 20.5 5 V19 Q20.5 20.5 19 20.5 H5 Q3.5 20.5 3.5 19 V5 Q3.5 3.5 5 3.5 Z",
                    "M8 17 V14.5 M12 17 V11.5 M16 17 V8"
            }),
            Map.entry("products", new String[]{
                    "M12 2.8 L20 7.4 V16.6 L12 21.2 L4 16.6 V7.4 Z M4 7.4 L12 12 L20 7.4 M12 12 V21.2",
                    "M6.6 12.4 L9.6 14.1 M6.6 15.6 L9.6 17.3"
            }),
            Map.entry("quotes", new String[]{
                    "M14 3 H7 Q5 3 5 5 V19 Q5 21 7 21 H17 Q19 21 19 19 V8 Z M14 3 V8 H19",
                    "M8.5 13 H15.5 M8.5 16.5 H12.5"
            }),
            Map.entry("consignments", new String[]{
                    "M4.5 10.5 V19 Q4.5 20.5 6 20.5 H18 Q19.5 20.5 19.5 19 V10.5 M3 10.5 L5 4 H19 L21 10.5 Z M10 20.5 V15.5 H14 V20.5",
                    "M9 4.5 L8.2 10 M15 4.5 L15.8 10"
            }),
            Map.entry("clients", new String[]{
                    "M9 4.8 A3.3 3.3 0 1 1 9 11.4 A3.3 3.3 0 1 1 9 4.8 Z M3.3 20 Q3.3 14.6 9 14.6 Q14.7 14.6 14.7 20",
                    "M15.6 5 Q18.6 5.6 18.6 8.1 Q18.6 10.6 15.6 11.2 M17.4 14.9 Q20.7 15.7 20.7 20"
            }),
            Map.entry("tools", new String[]{
                    "M3.9 15.7 L15.7 3.9 L20.1 8.3 L8.3 20.1 Z",
                    "M7.8 11.8 L9.6 13.6 M10.6 9 L11.9 10.3 M13.4 6.2 L15.2 8"
            }),
            Map.entry("filaments", new String[]{
                    "M10.5 2.8 A7.7 7.7 0 1 1 10.5 18.2 A7.7 7.7 0 1 1 10.5 2.8 Z M10.5 8.6 A1.9 1.9 0 1 1 10.5 12.4 A1.9 1.9 0 1 1 10.5 8.6 Z",
                    "M15.2 10.5 A4.7 4.7 0 0 0 10.5 5.8 M5.8 10.5 A4.7 4.7 0 0 0 10.5 15.2 M18.2 10.5 V18 Q18.2 21.2 21.2 21.2"
            }),
            Map.entry("printers", new String[]{
                    "M3 21 H21 M5 21 V3 H19 V21 M5 7.5 H19 M10 7.5 V10 L12 12 L14 10 V7.5",
                    "M9 18 H15 M10 15 H14"
            })
    );

    private MarcaIcone() {
    }

    public static Node paraSecao(String secaoId, double tamanho) {
        String[] caminhos = SECOES.get(secaoId);
        // An id missing from the map gives null instead of a node, so callers must check the
        // result.
        return caminhos == null ? null : criar(caminhos[0], caminhos[1], tamanho);
    }

    private static Node criar(String base, String acento, double tamanho) {
        // Scales from grid units to tamanho around the origin; for example, tamanho 18 gives a
        // factor of 0.75 and an 18 by 18 icon.
        Scale escala = new Scale(tamanho / GRADE, tamanho / GRADE, 0, 0);
        // The invisible rectangle fixes the group's bounds to the full grid, so icons whose paths
        // do not reach the edges still take the same space and line up.
        Rectangle area = new Rectangle(GRADE, GRADE);
        area.setFill(null);
        area.setStroke(null);
        area.getTransforms().add(escala);
        Group grupo = new Group(area, caminho(base, BASE, escala), caminho(acento, ACENTO, escala));
        grupo.getStyleClass().add(ROOT);
        return grupo;
    }

    private static SVGPath caminho(String conteudo, String styleClass, Scale escala) {
        SVGPath path = new SVGPath();
        path.setContent(conteudo);
        path.getStyleClass().add(styleClass);
        path.getTransforms().add(escala);
        return path;
    }
}
