/*
 * Maps each summary label a slicer screenshot can show to its spellings across several languages,
 * and checks OCR text for any of them. Every check tries a label's aliases in turn and passes each
 * one, with the caller's maxDistance, to OcrTextMatcher. A check succeeds as soon as one alias
 * matches.
 */
package br.com.tortelio.slicerocr.parser;

import java.util.Arrays;
import java.util.List;

final class SlicerOcrVocabulary {
    /**
     * PURGED and FLUSHED both list "gespult", so text containing it satisfies either label.
     */
    enum Label {
        FILAMENT("filament", "filamento"),
        MODEL("model", "modelo", "modele", "modell", "modello"),
        SUPPORT("support", "suporte", "soporte", "stutze", "supporto"),
        TOTAL("total", "gesamt", "gesamtsumme", "totale"),
        TOTAL_COST("total cost", "custo total", "coste total", "cout total", "gesamtkosten", "costo totale"),
        TIME_ESTIMATION("time estimation", "estimativa de tempo", "estimacion de tiempo", "estimation du temps",
                "zeitschatzung", "stima del tempo"),
        TOTAL_TIME("total time", "tempo total", "tiempo total", "temps total", "gesamtzeit", "tempo totale"),
        SLICING_RESULT("slicing result", "resultado do fatiamento", "resultado del laminado",
                "resultat du tranchage", "slicergebnis", "risultato di slicing"),
        PURGED("purged", "purgado", "purgada", "purge", "gespult", "spurgato"),
        FLUSHED("flushed", "lavado", "descartado", "rince", "gespult", "scaricato"),
        TOWER("tower", "torre", "tour", "turm");

        private final List<String> aliases;

        Label(String... aliases) {
            // The alias list is immutable and keeps declaration order, which is the order the
            // checks try aliases in.
            this.aliases = List.copyOf(Arrays.asList(aliases));
        }
    }

    private SlicerOcrVocabulary() {
    }

    static boolean documentContains(List<String> lines, Label label, int maxDistance) {
        // Joining with spaces lets an alias split across two OCR lines, such as "total" and
        // "cost", still match as "total cost".
        String document = String.join(" ", lines);
        return label.aliases.stream().anyMatch(alias -> OcrTextMatcher.lineContains(document, alias, maxDistance));
    }

    static boolean lineContains(String line, Label label, int maxDistance) {
        return label.aliases.stream().anyMatch(alias -> OcrTextMatcher.lineContains(line, alias, maxDistance));
    }

    /**
     * Only the first matching alias matters; the rest are not tried.
     */
    static boolean startsWith(String line, Label label, int maxDistance) {
        return label.aliases.stream().anyMatch(alias -> OcrTextMatcher.startsWith(line, alias, maxDistance));
    }
}
