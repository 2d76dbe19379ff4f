/*
 * Pairs a required sheet field with a non-blank reason it could not be read. Field's display name
 * is the text that SlicerExtractorException prints for each issue.
 */
package br.com.tortelio.slicerocr.exception;

import java.util.Objects;

/**
 * Descreve um campo obrigatorio que a camada OCR nao conseguiu extrair.
 */
public record SlicerExtractionIssue(Field field, String reason) {
    public SlicerExtractionIssue {
        Objects.requireNonNull(field, "field");
        // Null and whitespace-only reasons are rejected, so every issue line in an exception
        // message has a reason.
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("Motivo obrigatorio.");
        }
    }

    /**
     * Campo essencial da folha Slicer.
     */
    public enum Field {
        TOTAL_TIME("tempo total"),
        TOTAL_WEIGHT("peso total/filamentos");

        private final String displayName;

        Field(final String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }
}
