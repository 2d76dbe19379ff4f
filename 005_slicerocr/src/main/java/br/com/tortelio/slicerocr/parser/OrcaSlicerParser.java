/*
 * Accepts text with a filament label plus a purged, flushed or tower label. Unlike
 * BambuStudioParser, it requires no time label to accept the text.
 */
package br.com.tortelio.slicerocr.parser;

import java.util.List;

/** Parser para resumos do Orca Slicer. */
public final class OrcaSlicerParser extends AbstractSlicerParser {

    @Override
    public boolean supports(List<String> lines) {
        return SlicerOcrVocabulary.documentContains(lines,
                SlicerOcrVocabulary.Label.FILAMENT, 2)
                && (SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.PURGED, 1)
                || SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.FLUSHED, 1)
                || SlicerOcrVocabulary.documentContains(lines, SlicerOcrVocabulary.Label.TOWER, 1));
    }
}
