/*
 * Stand-in (substituto) for the PaddleOCR engine, DjlPaddleOcrEngine, whose model weights and
 * native libraries cannot be had here. Recognition is handed to the tesseract program (Debian
 * package tesseract-ocr, English data): the image is flattened on white, inverted when its
 * background is dark and enlarged when small, written to a temporary PNG and read by
 * "tesseract <png> stdout -l eng --psm 6 tsv" under a timeout. The words of each TSV line become
 * one OcrBlock whose confidence is the mean word confidence on the 0..1 scale and whose box is the
 * union of the word boxes in the caller's pixels. Temporary files are always deleted, and every
 * failure is a SlicerExtractorException, as with the engine it replaces.
 */
package br.com.tortelio.printer3dmanager.stubs.ocr;

import br.com.tortelio.slicerocr.exception.SlicerExtractorException;
import br.com.tortelio.slicerocr.model.BoundingBox;
import br.com.tortelio.slicerocr.model.OcrBlock;
import br.com.tortelio.slicerocr.ocr.OcrEngine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/** Mecanismo OCR substituto que delega o reconhecimento ao programa tesseract. */
public final class TesseractOcrEngine implements OcrEngine {

	/** Images whose shorter side is at most this are enlarged twice before recognition. */
	private static final int UPSCALE_LIMIT = 1500;

	private static final Duration TIMEOUT = Duration.ofSeconds(60);

	private final AtomicBoolean closed = new AtomicBoolean();

	@Override
	public List<OcrBlock> recognize(Path path) {
		Objects.requireNonNull(path, "Caminho da imagem obrigatorio.");
		try {
			BufferedImage source = ImageIO.read(path.toFile());
			if (source == null) throw new IOException("Arquivo nao e uma imagem valida: " + path);
			return recognize(source);
		} catch (IOException e) {
			throw new SlicerExtractorException("Falha ao ler imagem para o tesseract: " + path + ".", e);
		}
	}

	@Override
	public List<OcrBlock> recognize(BufferedImage source) {
		Objects.requireNonNull(source, "Imagem obrigatoria.");
		if (closed.get()) throw new SlicerExtractorException("Mecanismo tesseract ja foi fechado.");
		int scale = Math.min(source.getWidth(), source.getHeight()) <= UPSCALE_LIMIT ? 2 : 1;
		Path png = null;
		Path tsv = null;
		Path err = null;
		try {
			png = Files.createTempFile("ocr-substituto-", ".png");
			tsv = Files.createTempFile("ocr-substituto-", ".tsv");
			err = Files.createTempFile("ocr-substituto-", ".err");
			ImageIO.write(prepare(source, scale), "png", png.toFile());
			run(png, tsv, err);
			return parseTsv(Files.readAllLines(tsv, StandardCharsets.UTF_8), scale,
				source.getWidth(), source.getHeight());
		} catch (IOException e) {
			throw new SlicerExtractorException("Falha ao executar o tesseract.", e);
		} finally {
			deleteQuietly(png);
			deleteQuietly(tsv);
			deleteQuietly(err);
		}
	}

	@Override
	public boolean supportsBufferedImage() {
		return true;
	}

	@Override
	public void close() {
		// Each call runs its own process and nothing is kept between calls.
		closed.set(true);
	}

	private void run(Path png, Path tsv, Path err) throws IOException {
		ProcessBuilder builder = new ProcessBuilder("tesseract", png.toString(), "stdout",
			"-l", "eng", "--psm", "6", "tsv")
			.redirectOutput(tsv.toFile())
			.redirectError(err.toFile());
		// One OpenMP thread per run: tesseract is slower, not faster, with many threads on small images.
		builder.environment().put("OMP_THREAD_LIMIT", "1");
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new SlicerExtractorException(
				"Programa tesseract nao encontrado; instale o pacote tesseract-ocr.", e);
		}
		try {
			if (!process.waitFor(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
				process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
				throw new SlicerExtractorException("O tesseract excedeu o tempo limite de " + TIMEOUT + ".");
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new SlicerExtractorException("Execucao do tesseract interrompida.", e);
		}
		if (process.exitValue() != 0) {
			String detail = Files.readString(err, StandardCharsets.UTF_8).strip();
			throw new SlicerExtractorException("O tesseract terminou com codigo " + process.exitValue()
				+ (detail.isEmpty() ? "." : ": " + detail.substring(0, Math.min(500, detail.length()))));
		}
	}

	/** Flattens on white (dropping alpha), inverts dark themes as the replaced engine does, enlarges. */
	static BufferedImage prepare(BufferedImage source, int scale) {
		int width = source.getWidth() * scale;
		int height = source.getHeight() * scale;
		BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = target.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(source, 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		int[] pixels = target.getRGB(0, 0, width, height, null, 0, width);
		long luminance = 0;
		for (int rgb : pixels) {
			luminance += ((rgb >>> 16 & 0xff) * 299L + (rgb >>> 8 & 0xff) * 587L + (rgb & 0xff) * 114L) / 1000L;
		}
		if (pixels.length > 0 && luminance / pixels.length < 128) {
			for (int i = 0; i < pixels.length; i++) pixels[i] = ~pixels[i] | 0xff000000;
			target.setRGB(0, 0, width, height, pixels, 0, width);
		}
		return target;
	}

	/**
	 * TSV columns: level page block par line word left top width height conf text. Level 5 rows are
	 * words; the words sharing page, block, paragraph and line make one block, in tesseract's order.
	 */
	List<OcrBlock> parseTsv(List<String> rows, int scale, int imageWidth, int imageHeight) {
		Map<String, List<String[]>> grouped = new LinkedHashMap<>();
		for (String row : rows) {
			String[] columns = row.split("\t", 12);
			if (columns.length < 12 || !"5".equals(columns[0]) || columns[11].isBlank()) continue;
			double confidence;
			try {
				confidence = Double.parseDouble(columns[10]);
			} catch (NumberFormatException e) {
				continue;
			}
			if (confidence < 0) continue;
			grouped.computeIfAbsent(columns[1] + '/' + columns[2] + '/' + columns[3] + '/' + columns[4],
				key -> new ArrayList<>()).add(columns);
		}
		List<OcrBlock> blocks = new ArrayList<>();
		for (List<String[]> line : grouped.values()) {
			StringBuilder text = new StringBuilder();
			double confidence = 0;
			int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
			for (String[] word : line) {
				if (!text.isEmpty()) text.append(' ');
				text.append(word[11].strip());
				confidence += Double.parseDouble(word[10]);
				int x = Integer.parseInt(word[6]);
				int y = Integer.parseInt(word[7]);
				left = Math.min(left, x);
				top = Math.min(top, y);
				right = Math.max(right, x + Integer.parseInt(word[8]));
				bottom = Math.max(bottom, y + Integer.parseInt(word[9]));
			}
			// Back to the caller's pixels: origin floored, far edge ceiled, kept inside the image.
			int x = Math.min(Math.max(0, left / scale), imageWidth - 1);
			int y = Math.min(Math.max(0, top / scale), imageHeight - 1);
			int width = Math.max(1, Math.min(imageWidth, (right + scale - 1) / scale) - x);
			int height = Math.max(1, Math.min(imageHeight, (bottom + scale - 1) / scale) - y);
			double mean = Math.clamp(confidence / line.size() / 100d, 0d, 1d);
			blocks.add(new OcrBlock(text.toString(), mean, new BoundingBox(x, y, width, height)));
		}
		return List.copyOf(blocks);
	}

	private static void deleteQuietly(Path path) {
		if (path == null) return;
		try {
			Files.deleteIfExists(path);
		} catch (IOException ignored) {
			// A leftover temporary file is harmless; the system temp cleaner removes it.
		}
	}
}
