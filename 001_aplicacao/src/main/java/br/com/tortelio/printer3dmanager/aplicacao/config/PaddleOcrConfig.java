/*
 * Provides the OCR extractor and a small executor for OCR work started from the UI. The extractor
 * is lazy, so model materialization and engine loading cost nothing at startup, and any model
 * failure surfaces on first use. When the context closes, Spring closes the extractor and shuts
 * the executor down.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import br.com.tortelio.slicerocr.SlicerOcrExtractor;
import br.com.tortelio.slicerocr.ocr.DjlPaddleOcrEngine;
import br.com.tortelio.slicerocr.ocr.DjlPaddleOcrOptions;
import br.com.tortelio.slicerocr.ocr.PaddleOcrModelResources;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Beans de OCR local compartilhados pela aplicação. A engine DJL/PaddleOCR é criada
 * sob demanda a partir dos modelos materializados no storage local e fechada
 * junto com o contexto.
 */
@Configuration
public class PaddleOcrConfig {

    /**
     * Cria o orquestrador de OCR de forma lazy, materializando os modelos no cache local.
     *
     * @param appBaseDir diretório base de storage da aplicação.
     * @param recognizerConcurrency concorrência do reconhecimento de OCR.
     * @return orquestrador de OCR.
     */
    @Bean(destroyMethod = "close")
    @Lazy
    public SlicerOcrExtractor slicerOcrExtractor(
            Path appBaseDir,
            @Value("${printer3dmanager.ocr.recognizer-concurrency:2}") int recognizerConcurrency) {
        // With the StorageConfig default this becomes
        // user.home/MakerProfit3D/ocr/paddle/bundled-v1, keeping the model cache under the same
        // base directory as the other local files.
        Path cache = appBaseDir.resolve("ocr").resolve("paddle").resolve("bundled-v1");
        var models = PaddleOcrModelResources.materialize(cache);
        // Models are materialized first because the engine is built from their local detection and
        // recognition paths. The recognizer concurrency property, 2 by default, is passed as the
        // second option value.
        return new SlicerOcrExtractor(DjlPaddleOcrEngine.fromLocalModels(
                models.detection(),
                models.recognition(),
                new DjlPaddleOcrOptions(1, recognizerConcurrency)));
    }

    /**
     * Executor de duas threads daemon para as tarefas de OCR disparadas pela UI.
     *
     * @return executor de OCR da UI.
     */
    @Bean(name = "slicerOcrUiExecutor", destroyMethod = "shutdown")
    public ExecutorService slicerOcrUiExecutor() {
        AtomicInteger sequence = new AtomicInteger();
        return Executors.newFixedThreadPool(2, runnable -> {
            // The shared counter gives the two pool threads distinct names, slicer-ocr-ui-1 and
            // slicer-ocr-ui-2.
            Thread thread = new Thread(runnable, "slicer-ocr-ui-" + sequence.incrementAndGet());
            // Daemon threads do not keep the JVM alive, so a pending OCR task cannot hold the
            // application open on exit.
            thread.setDaemon(true);
            return thread;
        });
    }
}
