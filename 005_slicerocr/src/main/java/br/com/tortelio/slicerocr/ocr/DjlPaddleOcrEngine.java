/*
 * Runs two-stage local OCR with PaddleOCR models through DJL. A detection model finds text boxes
 * in the whole image, OcrLineBoxGrouper merges them into line segments, and a recognition model
 * reads each segment crop. Each model's predictors sit in an ExclusiveResourcePool, so no
 * predictor is used by two threads at once, and segments are read on a daemon thread pool when
 * recognizer concurrency is above one. A read-write lock lets recognitions overlap while close
 * waits for them, then releases the executor, the pools and the models in that order.
 */
package br.com.tortelio.slicerocr.ocr;

import ai.djl.MalformedModelException;
import ai.djl.inference.Predictor;
import ai.djl.modality.cv.BufferedImageFactory;
import ai.djl.modality.cv.Image;
import ai.djl.modality.cv.output.DetectedObjects;
import ai.djl.modality.cv.output.Rectangle;
import ai.djl.repository.zoo.Criteria;
import ai.djl.repository.zoo.ModelNotFoundException;
import ai.djl.repository.zoo.ZooModel;
import ai.djl.translate.TranslateException;
import ai.djl.translate.Translator;

import br.com.tortelio.slicerocr.exception.SlicerExtractorException;
import br.com.tortelio.slicerocr.model.BoundingBox;
import br.com.tortelio.slicerocr.model.OcrBlock;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.imageio.ImageIO;

/** Mecanismo OCR local baseado em modelos PaddleOCR exportados para DJL. */
public final class DjlPaddleOcrEngine implements OcrEngine {

	/**
	 * Shared by all instances; it only wraps a BufferedImage or a pixel array as a DJL Image.
	 */
	private static final BufferedImageFactory IMAGE_FACTORY = new BufferedImageFactory();

	private final ZooModel<Image, DetectedObjects> detectionModel;
	private final ZooModel<Image, String> recognitionModel;
	/**
	 * Pool sizes come from the options, so at most that many detections or recognitions run at
	 * once across every thread using this engine.
	 */
	private final ExclusiveResourcePool<Predictor<Image, DetectedObjects>> detectors;
	private final ExclusiveResourcePool<Predictor<Image, String>> recognizers;
	private final ExecutorService recognitionExecutor;
	private final int recognizerConcurrency;
	private final OcrLineBoxGrouper grouper = new OcrLineBoxGrouper();
	/**
	 * Every recognition holds the read lock and close holds the write lock, so predictors and
	 * models are never released while an image is being processed.
	 */
	private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();
	private final AtomicBoolean closed = new AtomicBoolean();
	private final LongAdder images = new LongAdder();
	private final LongAdder detectorCalls = new LongAdder();
	private final LongAdder detectedBoxes = new LongAdder();
	private final LongAdder recognizerCalls = new LongAdder();
	private final LongAdder recognizedSegments = new LongAdder();

	/** Cria o mecanismo a partir dos diretorios dos modelos locais de deteccao e reconhecimento. */
	public static DjlPaddleOcrEngine fromLocalModels(Path detectionModelPath, Path recognitionModelPath) {
		return fromLocalModels(detectionModelPath, recognitionModelPath, DjlPaddleOcrOptions.defaults());
	}

	/** Cria o mecanismo com concorrencia explicita. */
	public static DjlPaddleOcrEngine fromLocalModels(Path detectionModelPath, Path recognitionModelPath, DjlPaddleOcrOptions options) {
		return new DjlPaddleOcrEngine(detectionModelPath,
			new CompatibleWordDetectionTranslator(),
			recognitionModelPath,
			new CompatibleWordRecognitionTranslator(),
			options);
	}

	public DjlPaddleOcrEngine(
		Path detectionModelPath,
		Translator<Image, DetectedObjects> detectionTranslator,
		Path recognitionModelPath,
		Translator<Image, String> recognitionTranslator) {
		this(detectionModelPath, detectionTranslator, recognitionModelPath, recognitionTranslator, DjlPaddleOcrOptions.defaults());
	}

	public DjlPaddleOcrEngine(
		Path detectionModelPath,
		Translator<Image, DetectedObjects> detectionTranslator,
		Path recognitionModelPath,
		Translator<Image, String> recognitionTranslator,
		DjlPaddleOcrOptions options) {
		Objects.requireNonNull(options, "Opcoes PaddleOCR obrigatorias.");
		ZooModel<Image, DetectedObjects> loadedDetection = null;
		ZooModel<Image, String> loadedRecognition = null;
		ExclusiveResourcePool<Predictor<Image, DetectedObjects>> detectorPool = null;
		ExclusiveResourcePool<Predictor<Image, String>> recognizerPool = null;
		// Each local stays null until its step succeeds, so the catch block can tell exactly which
		// resources exist and must be closed.
		try {
			loadedDetection = criteria(detectionModelPath, DetectedObjects.class, detectionTranslator).loadModel();
			loadedRecognition = criteria(recognitionModelPath, String.class, recognitionTranslator).loadModel();
			ZooModel<Image, DetectedObjects> detection = loadedDetection;
			ZooModel<Image, String> recognition = loadedRecognition;
			detectorPool = new ExclusiveResourcePool<>(options.detectorConcurrency(), detection::newPredictor);
			recognizerPool = new ExclusiveResourcePool<>(options.recognizerConcurrency(), recognition::newPredictor);
		} catch (IOException | ModelNotFoundException | MalformedModelException | RuntimeException e) {
			// Closes in reverse order of creation, with pools before the models that made their
			// predictors; close errors are added as suppressed, so the load error is still the one
			// reported.
			closeAfterFailure(recognizerPool, e);
			closeAfterFailure(detectorPool, e);
			closeAfterFailure(loadedRecognition, e);
			closeAfterFailure(loadedDetection, e);
			throw new SlicerExtractorException("Falha ao carregar os modelos locais PaddleOCR.", e);
		}
		this.detectionModel = loadedDetection;
		this.recognitionModel = loadedRecognition;
		this.detectors = detectorPool;
		this.recognizers = recognizerPool;
		this.recognizerConcurrency = options.recognizerConcurrency();
		AtomicInteger sequence = new AtomicInteger();
		// The thread count equals the recognizer pool size, so a submitted task normally finds a
		// free predictor. Daemon threads keep an unclosed engine from holding the JVM open.
		this.recognitionExecutor = Executors.newFixedThreadPool(recognizerConcurrency, runnable -> {
			Thread thread = new Thread(runnable, "paddle-ocr-recognizer-" + sequence.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Always uses the PaddlePaddle engine; the caller's translator converts between Image and the
	 * output type O.
	 */
	private static <O> Criteria<Image, O> criteria(Path path, Class<O> output, Translator<Image, O> translator) {
		return Criteria.builder()
			.setTypes(Image.class, output)
			.optModelPath(path)
			.optEngine("PaddlePaddle")
			.optTranslator(translator)
			.build();
	}

	@Override
	public List<OcrBlock> recognize(Path path) {
		Objects.requireNonNull(path, "Caminho da imagem obrigatorio.");
		try {
			// ImageIO.read returns null when no reader accepts the file, and that case is turned
			// into the same SlicerExtractorException as a read error.
			BufferedImage source = ImageIO.read(path.toFile());
			if (source == null) throw new IOException("Arquivo nao e uma imagem valida: " + path);
			return recognize(source);
		} catch (IOException e) {
			throw new SlicerExtractorException("Falha ao ler imagem para o PaddleOCR: " + path + ".", e);
		}
	}

	@Override
	public List<OcrBlock> recognize(BufferedImage source) {
		Objects.requireNonNull(source, "Imagem obrigatoria.");
		lifecycle.readLock().lock();
		try {
			// Checked under the read lock, while close sets the flag under the write lock, so a
			// call either finishes before teardown starts or fails here.
			if (closed.get()) throw new SlicerExtractorException("PaddleOCR ja foi fechado.");
			return recognizeLoaded(loadImageForOcr(source));
		} finally {
			lifecycle.readLock().unlock();
		}
	}

	@Override
	public boolean supportsBufferedImage() {
		return true;
	}

	private List<OcrBlock> recognizeLoaded(Image image) {
		try {
			images.increment();
			detectorCalls.increment();
			DetectedObjects detected = detectors.withResource(predictor -> predictor.predict(image));
			int width = image.getWidth();
			int height = image.getHeight();
			List<OcrLineBoxGrouper.DetectedBox> boxes = new ArrayList<>();
			// Rectangle coordinates are treated as fractions of the image size. The origin is
			// floored and the size ceiled so a box never shrinks: x 0.105 and width 0.0501 on a
			// 1000-pixel-wide image give x 105 and width 51.
			for (DetectedObjects.DetectedObject item : detected.<DetectedObjects.DetectedObject>items()) {
				Rectangle rectangle = item.getBoundingBox().getBounds();
				boxes.add(new OcrLineBoxGrouper.DetectedBox(
					(int) Math.floor(rectangle.getX() * width),
					(int) Math.floor(rectangle.getY() * height),
					(int) Math.ceil(rectangle.getWidth() * width),
					(int) Math.ceil(rectangle.getHeight() * height),
					item.getProbability()));
			}
			detectedBoxes.add(boxes.size());
			List<OcrLineBoxGrouper.LineSegment> segments = grouper.group(boxes, width, height);
			List<OcrBlock> blocks = recognizeSegments(image, segments);
			recognizedSegments.add(blocks.size());
			return List.copyOf(blocks);
		} catch (TranslateException e) {
			throw new SlicerExtractorException("Falha ao executar PaddleOCR.", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SlicerExtractorException("Execucao PaddleOCR interrompida.", e);
		}
	}

	private List<OcrBlock> recognizeSegments(Image image, List<OcrLineBoxGrouper.LineSegment> segments)
		throws TranslateException, InterruptedException {
		// With a single recognizer the segments are read in order on the caller's thread, without
		// the executor.
		if (recognizerConcurrency == 1) {
			List<OcrBlock> blocks = new ArrayList<>();
			for (OcrLineBoxGrouper.LineSegment segment : segments) addIfRecognized(blocks, recognizeSegment(image, segment));
			return blocks;
		}
		// Preserva a ordem espacial enquanto permite que os segmentos sejam interpretados em paralelo.
		List<Future<OcrBlock>> futures = segments.stream()
			.map(segment -> recognitionExecutor.submit(() -> recognizeSegment(image, segment)))
			.toList();
		List<OcrBlock> blocks = new ArrayList<>();
		try {
			for (Future<OcrBlock> future : futures) addIfRecognized(blocks, future.get());
			return blocks;
		} catch (ExecutionException e) {
			// On the first failure all other tasks are cancelled with interruption. The cause is
			// rethrown as is when it is a declared checked type or a RuntimeException, and wrapped
			// otherwise.
			futures.forEach(future -> future.cancel(true));
			Throwable cause = e.getCause();
			if (cause instanceof TranslateException translateException) throw translateException;
			if (cause instanceof InterruptedException interruptedException) throw interruptedException;
			if (cause instanceof RuntimeException runtimeException) throw runtimeException;
			throw new SlicerExtractorException("Falha ao reconhecer linha do OCR.", cause);
		} catch (InterruptedException e) {
			// Cancels the pending tasks; recognizeLoaded restores the interrupt flag.
			futures.forEach(future -> future.cancel(true));
			throw e;
		}
	}

	private OcrBlock recognizeSegment(Image image, OcrLineBoxGrouper.LineSegment segment)
		throws TranslateException, InterruptedException {
		BoundingBox box = segment.box();
		Image crop = image.getSubImage(box.x(), box.y(), box.width(), box.height());
		recognizerCalls.increment();
		String text = recognizers.withResource(predictor -> predictor.predict(crop));
		text = restoreNumericColumnSeparators(text, segment.sources());
		// Null or blank text gives null, which addIfRecognized drops. The block's confidence comes
		// from the segment, not from the recognizer.
		return text == null || text.isBlank() ? null : new OcrBlock(text, segment.confidence(), box);
	}

	private String restoreNumericColumnSeparators(String text, List<BoundingBox> sources) {
		// The text is split only if it holds nothing but digits, dots and commas, was merged from
		// two or more boxes, and has at least one character per box.
		if (text == null || sources.size() < 2 || !text.matches("[\\d.,]+")) return text;
		int characters = text.length();
		if (characters < sources.size()) return text;
		int totalWidth = sources.stream().mapToInt(BoundingBox::width).sum();
		int[] lengths = new int[sources.size()];
		int allocated = 0;
		for (int i = 0; i < sources.size(); i++) {
			// Each box gets a share of characters in proportion to its width, with a minimum of
			// one. For "12345" over widths 30 and 20 the shares are 3 and 2, giving "123 45".
			lengths[i] = Math.max(1, characters * sources.get(i).width() / totalWidth);
			allocated += lengths[i];
		}
		// Characters left over from integer division go to the box with the largest width minus
		// its share, with ties going to the lowest index: "1234" over three width-10 boxes goes
		// from 1,1,1 to 2,1,1, giving "12 3 4".
		while (allocated < characters) {
			int widest = 0;
			for (int i = 1; i < sources.size(); i++) {
				if (sources.get(i).width() - lengths[i] > sources.get(widest).width() - lengths[widest]) widest = i;
			}
			lengths[widest]++;
			allocated++;
		}
		// The minimum of one can over-allocate, so the longest share is trimmed, lowest index
		// first. "123" over widths 100, 1, 1 gets 2,1,1 and ends as 1,1,1, giving "1 2 3".
		while (allocated > characters) {
			int longest = 0;
			for (int i = 1; i < lengths.length; i++) {
				if (lengths[i] > lengths[longest]) longest = i;
			}
			if (lengths[longest] <= 1) return text;
			lengths[longest]--;
			allocated--;
		}
		StringBuilder separated = new StringBuilder(characters + sources.size() - 1);
		int offset = 0;
		for (int length : lengths) {
			if (!separated.isEmpty()) separated.append(' ');
			separated.append(text, offset, offset + length);
			offset += length;
		}
		return separated.toString();
	}

	private void addIfRecognized(List<OcrBlock> blocks, OcrBlock block) {
		if (block != null) blocks.add(block);
	}

	/**
	 * Each counter is summed separately, so a snapshot taken during recognition may mix slightly
	 * different moments.
	 */
	public OcrEngineMetrics metrics() {
		return new OcrEngineMetrics(images.sum(), detectorCalls.sum(), detectedBoxes.sum(), recognizerCalls.sum(), recognizedSegments.sum());
	}

	/**
	 * Carrega a imagem e inverte as cores quando o fundo e escuro.
	 * A luminancia amostrada usa pesos inteiros.
	 */
	static Image loadImageForOcr(Path path) throws IOException {
		BufferedImage source = ImageIO.read(path.toFile());
		if (source == null) throw new IOException("Arquivo nao e uma imagem valida: " + path);
		return loadImageForOcr(source);
	}

	static Image loadImageForOcr(BufferedImage source) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Samples about a 100-by-100 grid: a 1000x800 image uses step 8, and images under 200
		// pixels on the short side sample every pixel.
		int step = Math.max(1, Math.min(width, height) / 100);
		int samples = 0;
		long luminance = 0;
		for (int y = 0; y < height; y += step) {
			for (int x = 0; x < width; x += step) {
				int rgb = source.getRGB(x, y);
				int r = rgb >>> 16 & 0xff;
				int g = rgb >>> 8 & 0xff;
				int b = rgb & 0xff;
				// The integer weights sum to 1000, which keeps each sample in 0..255; a grey
				// (20,20,20) pixel contributes 20.
				luminance += (r * 299L + g * 587L + b * 114L) / 1000L;
				samples++;
			}
		}
		// An image with no pixels takes no samples and is wrapped unchanged.
		if (samples != 0 && luminance / samples < 128) {
			int[] inverted = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int rgb = source.getRGB(x, y);
					// Stored row-major with opaque alpha; each channel becomes 255 minus itself,
					// so (20,20,20) becomes (235,235,235).
					inverted[y * width + x] = 0xff000000
						| ((255 - (rgb >>> 16 & 0xff)) << 16)
						| ((255 - (rgb >>> 8 & 0xff)) << 8)
						| (255 - (rgb & 0xff));
				}
			}
			return IMAGE_FACTORY.fromPixels(inverted, width, height);
		}
		return IMAGE_FACTORY.fromImage(source);
	}

	@Override
	public void close() {
		lifecycle.writeLock().lock();
		try {
			if (!closed.compareAndSet(false, true)) return;
			// The executor is stopped first so no task still holds a recognizer when the pools
			// close. Tasks still running after ten seconds are interrupted.
			recognitionExecutor.shutdown();
			try {
				if (!recognitionExecutor.awaitTermination(10, TimeUnit.SECONDS)) recognitionExecutor.shutdownNow();
			} catch (InterruptedException e) {
				recognitionExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
			// Every resource is closed even if an earlier close fails; the first failure is thrown
			// at the end, with later ones suppressed.
			RuntimeException failure = null;
			try {
				recognizers.close();
			} catch (RuntimeException e) {
				failure = e;
			}
			try {
				detectors.close();
			} catch (RuntimeException e) {
				if (failure == null) failure = e;
				else failure.addSuppressed(e);
			}
			try {
				recognitionModel.close();
			} catch (RuntimeException e) {
				if (failure == null) failure = e;
				else failure.addSuppressed(e);
			}
			try {
				detectionModel.close();
			} catch (RuntimeException e) {
				if (failure == null) failure = e;
				else failure.addSuppressed(e);
			}
			if (failure != null) throw failure;
		} finally {
			lifecycle.writeLock().unlock();
		}
	}

	/**
	 * Called only when construction fails: null marks a resource not yet created.
	 */
	private static void closeAfterFailure(AutoCloseable resource, Exception original) {
		if (resource == null) return;
		try {
			resource.close();
		} catch (Exception closeFailure) {
			original.addSuppressed(closeFailure);
		}
	}
}
