/*
 * Slicer screenshot reading (job W9): the OCR blocks of a slicer summary become the print time and
 * weight, with labels still recognised when the OCR misspells them or keeps accents.
 */
package br.com.tortelio.slicerocr;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.tortelio.slicerocr.model.BoundingBox;
import br.com.tortelio.slicerocr.model.OcrBlock;
import br.com.tortelio.slicerocr.ocr.OcrEngine;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SlicerOcrExtractorTest {

    /**
     * Each string becomes one block with confidence 0.9 and a 300 by 24 box placed 40 pixels below
     * the previous one (y = 20, 60, 100, ...), so the blocks keep the order of the arguments. The
     * anonymous engine returns that same list for any path or image, and its close does nothing.
     */
    private static SlicerOcrExtractor extrator(String... linhas) {
        List<OcrBlock> blocos = new ArrayList<>();
        for (int i = 0; i < linhas.length; i++) {
            blocos.add(new OcrBlock(linhas[i], 0.9, new BoundingBox(20, 20 + 40 * i, 300, 24)));
        }
        return new SlicerOcrExtractor(new OcrEngine() {
            public List<OcrBlock> recognize(Path imagem) { return blocos; }
            public List<OcrBlock> recognize(BufferedImage imagem) { return blocos; }
            public boolean supportsBufferedImage() { return true; }
            public void close() { }
        });
    }

    /**
     * Blank 400 by 300 image. Its pixels are never read, since the fake engine ignores its
     * argument.
     */
    private static final BufferedImage IMAGEM = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

    @Test
    void resumoDoFatiadorViraTempoEPeso() {
        var dados = extrator("Slicing result", "Total time  1h20m", "Model  12.34 g",
                "Filament  Type  Used  Length", "1  PLA  12.34 g  4.10 m", "Total  12.34 g")
                .extract(IMAGEM, ExtractionProfile.FAST_TEXT);

        // 1h20m is 60 + 20 = 80 minutes, so 80/60 ≈ 1.333 hours. The offset absorbs floating-point
        // rounding.
        assertThat(dados.totalTimeHours()).isCloseTo(80 / 60d, org.assertj.core.data.Offset.offset(1e-6));
        assertThat(dados.totalWeightGrams()).isEqualTo(12.34);
    }

    @Test
    void rotulosComErroDeOcrEAcentosAindaReconhecidos() {
        var dados = extrator("SIicing resuIt", "Tempo tôtaI  2h05m", "ModeI  7.50 g",
                "Filamént  Type  Used", "1  PETG  7.50 g  2.40 m", "TotaI  7.50 g")
                .extract(IMAGEM, ExtractionProfile.FAST_TEXT);

        // 2h05m is 120 + 5 = 125 minutes, about 2.083 hours.
        assertThat(dados.totalTimeHours()).isCloseTo(125 / 60d, org.assertj.core.data.Offset.offset(1e-6));
        assertThat(dados.totalWeightGrams()).isEqualTo(7.50);
    }
}
