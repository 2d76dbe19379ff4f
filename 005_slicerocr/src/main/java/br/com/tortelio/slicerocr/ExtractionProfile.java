package br.com.tortelio.slicerocr;

/**
 * Define quais recursos OpenCV serao empregados durante a extracao.
 */
public enum ExtractionProfile {
    /** Reconhece apenas tempo total e peso total com menor uso de memoria. */
    FAST_TEXT,
    /** Reconhece totais e extrai os quadrados coloridos dos filamentos. */
    FULL_WITH_COLORS
}
