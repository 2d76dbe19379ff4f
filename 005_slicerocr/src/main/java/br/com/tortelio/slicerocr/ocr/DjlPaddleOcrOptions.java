/*
 * Holds the validated predictor counts for the two PaddleOCR models; the engine sizes its detector
 * pool, its recognizer pool and its recognition threads from them.
 */
package br.com.tortelio.slicerocr.ocr;

/** Controles de concorrencia para os modelos nativos PaddleOCR. */
public record DjlPaddleOcrOptions(int detectorConcurrency, int recognizerConcurrency) {

	private static final int MAX_CONCURRENCY = 4;

	public DjlPaddleOcrOptions {
		if (detectorConcurrency < 1 || detectorConcurrency > MAX_CONCURRENCY
			|| recognizerConcurrency < 1 || recognizerConcurrency > MAX_CONCURRENCY) {
			throw new IllegalArgumentException("Concorrencia PaddleOCR deve estar entre 1 e " + MAX_CONCURRENCY + ".");
		}
	}

	/** Padrao: o detector permanece serial e o reconhecimento usa duas threads. */
	public static DjlPaddleOcrOptions defaults() {
		return new DjlPaddleOcrOptions(1, 2);
	}

	/**
	 * With one recognizer, the engine reads segments on the caller's thread.
	 */
	public static DjlPaddleOcrOptions serial() {
		return new DjlPaddleOcrOptions(1, 1);
	}
}
