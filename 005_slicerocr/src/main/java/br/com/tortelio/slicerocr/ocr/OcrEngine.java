/*
 * Declares the OCR operations the program calls. Recognition from a path is required, recognition
 * of a decoded image is optional and reported by supportsBufferedImage, and close releases
 * resources without checked exceptions.
 */
package br.com.tortelio.slicerocr.ocr;

import br.com.tortelio.slicerocr.model.OcrBlock;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

/**
 * Porta de saida para mecanismos OCR.
 */
public interface OcrEngine extends AutoCloseable {

	/**
	 * Executa OCR na imagem informada.
	 *
	 * @param imagePath caminho da imagem
	 * @return blocos textuais reconhecidos pelo mecanismo
	 */
	List<OcrBlock> recognize(Path imagePath);

	/** Executa OCR em uma imagem ja decodificada, quando a implementacao suporta. */
	default List<OcrBlock> recognize(BufferedImage image) {
		// Engines that keep the default false from supportsBufferedImage get this throwing
		// behaviour.
		throw new UnsupportedOperationException("Este mecanismo OCR nao aceita BufferedImage.");
	}

	/** Indica se {@link #recognize(BufferedImage)} e suportado. */
	default boolean supportsBufferedImage() {
		return false;
	}

	/**
	 * Libera recursos associados ao mecanismo, sem excecoes verificadas.
	 */
	@Override
	void close();
}
