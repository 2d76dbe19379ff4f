package br.com.tortelio.slicerocr.ocr;

/**
 * Contadores simples para medicao local do uso do mecanismo OCR.
 */
public record OcrEngineMetrics(
	long images,
	long detectorCalls,
	long detectedBoxes,
	long recognizerCalls,
	long recognizedSegments
) {
}
