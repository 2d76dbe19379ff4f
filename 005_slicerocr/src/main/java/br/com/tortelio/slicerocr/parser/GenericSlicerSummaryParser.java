/*
 * Accepts a summary that has a filament or model table header, at least one line with a gram or
 * metre measurement, and a time-estimation label. These patterns only check that a number followed
 * by g or m is present and parse no values.
 */
package br.com.tortelio.slicerocr.parser;

import java.util.List;
import java.util.regex.Pattern;

/** Parser genérico para resumos com cabeçalho de tabela, medidas de material e estimativa de tempo. */
public final class GenericSlicerSummaryParser extends AbstractSlicerParser {
    private static final Pattern WEIGHT = Pattern.compile("(?i)\\d+(?:[.,]\\d+)?\\s*g\\b");
    private static final Pattern LENGTH = Pattern.compile("(?i)\\d+(?:[.,]\\d+)?\\s*m\\b");

    @Override
    public boolean supports(List<String> lines) {
        boolean tableHeader = SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.FILAMENT, 2)
                || SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.MODEL, 1);
        boolean hasMaterialMeasurement = lines.stream()
                .anyMatch(line -> WEIGHT.matcher(line).find() || LENGTH.matcher(line).find());
        return tableHeader && hasMaterialMeasurement
                && SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.TIME_ESTIMATION, 2);
    }
}
