/*
 * Picks the parser for a screenshot by asking each strategy, in list order, whether it supports
 * the OCR lines.
 */
package br.com.tortelio.slicerocr.parser;

import br.com.tortelio.slicerocr.exception.SlicerExtractorException;

import java.util.List;

public final class SlicerParserFactory {
    private final List<SlicerParserStrategy> strategies;

    public SlicerParserFactory(List<SlicerParserStrategy> strategies) {
        // The list is copied, so changing the caller's list later does not change selection.
        this.strategies = List.copyOf(strategies);
    }

    public static SlicerParserFactory defaults() {
        return new SlicerParserFactory(List.of(
                new BambuStudioParser(),
                new OrcaSlicerParser(),
                new GenericSlicerSummaryParser()
        ));
    }

    /**
     * The first supporting strategy wins, so order sets precedence; with no match, or an empty
     * list, it throws SlicerExtractorException.
     */
    public SlicerParserStrategy select(List<String> lines) {
        return strategies.stream()
                .filter(strategy -> strategy.supports(lines))
                .findFirst()
                .orElseThrow(() -> new SlicerExtractorException("Fatiador nao reconhecido pelo OCR."));
    }
}
