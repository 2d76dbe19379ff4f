/*
 * Job W9: a slicer screenshot pasted into the product form is read by the extractor that the
 * program's context hands to ProdutoFormPane (the OCR stand-in of stubs/, on the tesseract
 * program), giving the print time and weight.
 */
package br.com.tortelio.printer3dmanager.aplicacao.produto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.slicerocr.ExtractionProfile;
import br.com.tortelio.slicerocr.SlicerOcrExtractor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Needs the application context from ContextoAplicacaoTeste, because the extractor under test is
 * the bean that context supplies.
 */
class PrintFatiadorOcrTest extends ContextoAplicacaoTeste {

    /**
     * ObjectProvider finds the SlicerOcrExtractor bean only when getObject is called, not when the
     * test class is injected.
     */
    @Autowired
    ObjectProvider<SlicerOcrExtractor> extrator;

    @Test
    void capturaDoFatiadorPreencheTempoEPeso() {
        // Six slicer-style lines are drawn. "1h20m" should read back as 80 minutes, and the weight
        // 12.34 g appears in three of the lines.
        String[] linhas = {"Slicing result", "Total time  1h20m", "Model  12.34 g",
                "Filament  Type  Used  Length", "1  PLA  12.34 g  4.10 m", "Total  12.34 g"};
        // The height is 40 + 6 × 40 = 280. The baselines fall at 40, 80, …, 240, so the last line
        // still has room below it.
        BufferedImage imagem = new BufferedImage(520, 40 + linhas.length * 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagem.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        // A new TYPE_INT_RGB image starts black, so the background is painted white before the
        // dark text is drawn.
        g.fillRect(0, 0, imagem.getWidth(), imagem.getHeight());
        g.setColor(new Color(0x222222));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        for (int i = 0; i < linhas.length; i++) {
            g.drawString(linhas[i], 20, 40 + i * 40);
        }
        g.dispose();

        // The profile is FAST_TEXT, and the image is passed in directly as a BufferedImage.
        var dados = extrator.getObject().extract(imagem, ExtractionProfile.FAST_TEXT);

        // The time is checked in minutes: 1h20m is 1.333… h, which times 60 gives 80, allowing
        // 0.01.
        assertThat(dados.totalTimeHours() * 60).isCloseTo(80, within(0.01));
        assertThat(dados.totalWeightGrams()).isCloseTo(12.34, within(0.001));
    }
}
