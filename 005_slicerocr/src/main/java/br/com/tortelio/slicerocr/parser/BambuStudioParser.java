/*
 * Accepts text that has a filament label plus either a slicing-result label or a time-estimation
 * label with a total-time label. It rejects any text that names purged material, which
 * OrcaSlicerParser accepts as one of its markers.
 */
package br.com.tortelio.slicerocr.parser;

import java.util.List;

/** Parser para resumos do Bambu Studio. */
public final class BambuStudioParser extends AbstractSlicerParser {

    @Override
    public boolean supports(List<String> lines) {
        boolean slicingResult = SlicerOcrVocabulary.documentContains(lines,
                SlicerOcrVocabulary.Label.SLICING_RESULT, 2);
        boolean timePanel = SlicerOcrVocabulary.documentContains(lines,
                SlicerOcrVocabulary.Label.TIME_ESTIMATION, 2)
                && SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.TOTAL_TIME, 1);
        return (slicingResult || timePanel)
                && SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.FILAMENT, 2)
                && !SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.PURGED, 1);
    }
}
