/*
 * Stand-in (substituto) for the extractor bean of PaddleOcrConfig, whose PaddleOCR engine needs
 * model weights and native libraries that cannot be had here. This @Primary bean reads images with
 * TesseractOcrEngine instead; being primary, it is the one ObjectProvider<SlicerOcrExtractor>
 * hands out, so the lazy PaddleOCR bean is never built. It is picked up by component scanning
 * whenever this module is on the program's classpath, and Spring closes it with the context.
 */
package br.com.tortelio.printer3dmanager.stubs.ocr;

import br.com.tortelio.slicerocr.SlicerOcrExtractor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

/** Extrator OCR substituto, baseado no programa tesseract. */
@Configuration
public class OcrSubstitutoConfig {

    /** A name distinct from slicerOcrExtractor, since Spring Boot forbids overriding a bean. */
    @Bean(destroyMethod = "close")
    @Primary
    @Lazy
    public SlicerOcrExtractor slicerOcrExtractorSubstituto() {
        return new SlicerOcrExtractor(new TesseractOcrEngine());
    }
}
