/*
 * One recognised text fragment with its box and a confidence between 0 and 1.
 */
package br.com.tortelio.slicerocr.model;

import java.util.Objects;

/**
 * Texto reconhecido com confianca e bounding box do motor OCR.
 */
public record OcrBlock(String text, double confidence, BoundingBox box) {
    public OcrBlock {
        // Leading and trailing whitespace is stripped, so the parsers never see padded text. A
        // null text fails here, before the other checks run.
        text = Objects.requireNonNull(text, "Texto OCR obrigatorio.").strip();
        Objects.requireNonNull(box, "Bounding box obrigatoria.");
        if (confidence < 0d || confidence > 1d) {
            throw new IllegalArgumentException("Confianca OCR fora do intervalo.");
        }
    }
}
