/*
 * Renders a consignment record into a landscape A4 PDF and saves it to the requested path. gerar
 * writes the PDF to a temporary file first and then moves it into place. The nested Layout class
 * draws everything on one moving vertical cursor, y, and one current content stream: the page
 * header, the point-of-sale block, the item table (opening new pages as needed), the summary,
 * payment and sign-off blocks, and finally a footer on every page. The static helpers at the
 * bottom do text wrapping, character substitution and pt-BR money and date formatting for Layout.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.ItemConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.GeradorPdfConsignacao;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Component;

/**
 * Exposed as a Spring component so it can be injected wherever GeradorPdfConsignacao is required.
 */
@Component
public class ConsignacaoPdfBoxGateway implements GeradorPdfConsignacao {

    /**
     * Shared by moeda so money values use Brazilian separators, e.g. 1234.5 formatted with a comma
     * decimal separator.
     */
    private static final Locale PT_BR = Locale.forLanguageTag("pt-BR");

    /**
     * Returns the absolute destination path. Missing parent directories are created. Any
     * IOException is wrapped in IllegalStateException, while runtime exceptions from the layout
     * propagate as they are.
     */
    @Override
    public Path gerar(Consignacao consignacao, Path destino, boolean rascunho) {
        Path absoluto = destino.toAbsolutePath();
        Path pai = absoluto.getParent();
        // A path with no parent, such as a filesystem root, is rejected before anything is
        // created.
        if (pai == null) {
            throw new IllegalArgumentException("Destino inválido");
        }
        Path temporario = null;
        try {
            Files.createDirectories(pai);
            // The temporary file is placed in the target directory so the later move stays on the
            // same filesystem and can be atomic.
            temporario = Files.createTempFile(pai, ".consignacao-", ".pdf.tmp");
            // try-with-resources closes the document even if rendering fails; the temporary file
            // is then removed by the finally block.
            try (PDDocument documento = new PDDocument()) {
                new Layout(documento, consignacao, rascunho).renderizar();
                documento.save(temporario.toFile());
            }
            try {
                // With an atomic move, other readers see either the previous file or the complete
                // new one, never a partially written PDF.
                Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Filesystems without atomic moves fall back to a plain replacing move.
                Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING);
            }
            return absoluto;
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível gerar o PDF de consignação", e);
        } finally {
            // After a successful move the temporary file no longer exists, so this delete only
            // matters when something failed earlier.
            if (temporario != null) {
                try {
                    Files.deleteIfExists(temporario);
                } catch (IOException ignored) {
                    // falha ao remover o temporário é ignorada
                }
            }
        }
    }

    /**
     * Mutable and single-use: one instance renders one document. Each helper reads or lowers y and
     * draws on stream, so calls must happen in the order renderizar uses.
     */
    private static final class Layout {
        /**
         * Page coordinates are PDF points with the origin at the bottom left. The page is about
         * 842 by 595 points, so the right content edge 808 equals the width minus this margin.
         */
        private static final float MARGEM = 34;
        private static final float RODAPE = 28;
        private static final PDFont NORMAL = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        private static final PDFont NEGRITO = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        private static final PDColor AZUL_REPASSE = new PDColor(new float[]{0.16f, 0.42f, 0.72f}, PDDeviceRGB.INSTANCE);
        private static final PDColor OURO_SUGERIDO = new PDColor(new float[]{0.82f, 0.55f, 0.12f}, PDDeviceRGB.INSTANCE);
        private static final PDColor CINZA = new PDColor(new float[]{0.94f, 0.95f, 0.97f}, PDDeviceRGB.INSTANCE);
        private static final PDColor PRETO = new PDColor(new float[]{0.08f, 0.09f, 0.11f}, PDDeviceRGB.INSTANCE);

        private final PDDocument documento;
        private final Consignacao consignacao;
        private final boolean rascunho;
        /**
         * Content stream of the page being drawn. It is null between pages and after rodapes
         * finishes.
         */
        private PDPageContentStream stream;
        /**
         * Baseline of the next element. It starts at page height minus MARGEM (about 561) and only
         * decreases on a page.
         */
        private float y;

        private Layout(PDDocument documento, Consignacao consignacao, boolean rascunho) {
            this.documento = documento;
            this.consignacao = consignacao;
            this.rascunho = rascunho;
        }

        private void renderizar() throws IOException {
            // The first page gets no repeated table header, because cabecalhoTabela is called
            // right after the recipient block.
            novaPagina(false);
            destinatario();
            y -= 10;
            cabecalhoTabela();
            int numero = 1;
            for (ItemConsignacao item : consignacao.itens()) {
                linhaItem(item, numero++);
            }
            blocoFinal();
            // The last page's stream is closed before rodapes opens append streams on every page.
            fechar();
            // Footers come last because the "Página i de N" text needs the final page count.
            rodapes();
        }

        private void novaPagina(boolean continuarTabela) throws IOException {
            // Closes the previous page's stream, if any, before switching pages, since every
            // drawing helper writes to the single stream field.
            fechar();
            // Swapping A4 height and width gives a landscape page.
            PDPage pagina = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
            documento.addPage(pagina);
            stream = new PDPageContentStream(documento, pagina);
            y = pagina.getMediaBox().getHeight() - MARGEM;
            cabecalho();
            if (continuarTabela) {
                cabecalhoTabela();
            }
        }

        private void cabecalho() throws IOException {
            desenharLogo();
            // The maker text moves right to x 126 whenever a logo reference is set, even if
            // desenharLogo could not draw the image.
            float xMaker = consignacao.maker().logoReferencia() == null ? MARGEM : 126;
            texto(valor(consignacao.maker().nome(), "Maker / fornecedor"), NEGRITO, 12, xMaker, y);
            texto(valor(consignacao.maker().contato(), "Contato não informado"), NORMAL, 9, xMaker, y - 15);
            if (consignacao.maker().responsavel() != null) {
                texto("Responsável: " + consignacao.maker().responsavel(), NORMAL, 8, xMaker, y - 29);
            }

            texto("RELAÇÃO DE PRODUTOS EM CONSIGNAÇÃO", NEGRITO, 16, 390, y);
            texto(consignacao.numero() + "  |  Revisão " + consignacao.revisao(), NEGRITO, 10, 390, y - 18);
            texto("Entrega: " + data(consignacao.dataEntrega()), NORMAL, 9, 390, y - 33);
            if (rascunho) {
                corTexto(new PDColor(new float[]{0.70f, 0.12f, 0.12f}, PDDeviceRGB.INSTANCE));
                // Drawn in red on the same baseline as the delivery date. The colour is reset to
                // PRETO right after so the text that follows stays black.
                texto("RASCUNHO", NEGRITO, 12, 722, y - 33);
                corTexto(PRETO);
            }
            // The header uses 74 points in total (58 above the rule, 16 below), so the first
            // page's content starts near y 487.
            y -= 58;
            linha(MARGEM, y, 808, y, 0.7f);
            y -= 16;
        }

        /**
         * Optional responsible person and contact share the name's baseline at fixed x positions.
         * The address line takes vertical space only when it is present.
         */
        private void destinatario() throws IOException {
            texto("LOJA / PONTO DE VENDA", NEGRITO, 10, MARGEM, y);
            y -= 15;
            texto(valor(consignacao.pontoVenda().nome(), "Não informado"), NEGRITO, 11, MARGEM, y);
            if (consignacao.pontoVenda().responsavel() != null) {
                texto("Responsável: " + consignacao.pontoVenda().responsavel(), NORMAL, 9, 290, y);
            }
            if (consignacao.pontoVenda().contato() != null) {
                texto("Contato: " + consignacao.pontoVenda().contato(), NORMAL, 9, 540, y);
            }
            y -= 18;
            if (consignacao.pontoVenda().endereco() != null) {
                texto("Endereço: " + consignacao.pontoVenda().endereco(), NORMAL, 8, MARGEM, y);
                y -= 14;
            }
        }

        private void cabecalhoTabela() throws IOException {
            // Asks for 35 points for the 32-point band so a header is never left stranded at the
            // bottom of a page.
            garantir(35, false);
            float h = 32;
            // The five bands span x 34 to 808 without gaps: 292 + 58 + 105 + 105 + 214 = 774 = 808
            // - 34.
            preencher(MARGEM, y - h, 292, h, CINZA);
            preencher(326, y - h, 58, h, CINZA);
            preencher(384, y - h, 105, h, AZUL_REPASSE);
            preencher(489, y - h, 105, h, OURO_SUGERIDO);
            preencher(594, y - h, 214, h, CINZA);
            texto("Item / descrição e variante", NEGRITO, 9, 39, y - 19);
            texto("Qtd.", NEGRITO, 9, 340, y - 19);
            // White text for the blue repasse column only, then back to black for the other
            // labels.
            corTexto(new PDColor(new float[]{1f, 1f, 1f}, PDDeviceRGB.INSTANCE));
            texto("Repasse ao maker (un.)", NEGRITO, 8, 391, y - 19);
            corTexto(PRETO);
            texto("Venda sugerida (un.)", NEGRITO, 8, 496, y - 19);
            texto("Venda definida pela loja (un.)", NEGRITO, 8, 602, y - 19);
            y -= h;
            linha(MARGEM, y, 808, y, 0.6f);
        }

        /**
         * Row height grows with the wrapped description: one line gives max(30, 22) = 30, three
         * lines give max(30, 46) = 46.
         */
        private void linhaItem(ItemConsignacao item, int numero) throws IOException {
            String descricao = numero + ". "
                + (item.codigoProduto() == null ? "" : "[" + item.codigoProduto() + "] ")
                + item.descricao()
                + (item.variante() == null ? "" : " — " + item.variante());
            List<String> linhas = quebrar(descricao, NORMAL, 10, 280);
            float altura = Math.max(30, linhas.size() * 12 + 10);
            // Rows that would end below y 44 move to a new page with the table header repeated,
            // keeping clear of the footer at y 17.
            if (y - altura < 44) {
                novaPagina(true);
            }
            float topo = y;
            float ty = topo - 15;
            for (String linha : linhas) {
                texto(linha, NORMAL, 10, 39, ty);
                ty -= 12;
            }
            texto(Integer.toString(item.quantidade()), NEGRITO, 10, 350, topo - 16);
            texto(moeda(item.repasseUnitario()), NEGRITO, 10, 394, topo - 16);
            texto(moeda(item.vendaSugerida()), NEGRITO, 10, 500, topo - 16);
            // The store-price column gets no value, only a rule to write on.
            linha(612, topo - 21, 790, topo - 21, 0.8f);
            y -= altura;
            linha(MARGEM, y, 808, y, 0.35f);
        }

        private void blocoFinal() throws IOException {
            // Pages with less than 300 points left get a fresh page without a table header before
            // the summary starts.
            if (y < 300) {
                novaPagina(false);
            }
            y -= 15;
            preencher(MARGEM, y - 48, 400, 48, CINZA);
            texto("RESUMO DA REMESSA", NEGRITO, 10, 42, y - 15);
            texto("Total de unidades: " + consignacao.totalUnidades(), NEGRITO, 11, 42, y - 34);
            corTexto(AZUL_REPASSE);
            texto("Repasse potencial: " + moeda(consignacao.repassePotencial()), NEGRITO, 12, 210, y - 34);
            corTexto(PRETO);
            y -= 61;

            // Paragraphs wrap at the given width and may themselves start a new page through
            // garantir.
            paragrafo("O repasse potencial considera a venda de todas as unidades. O valor do acerto depende das peças efetivamente vendidas e do combinado entre as partes.", NORMAL, 8, 620);
            y -= 6;
            if (consignacao.dataPrevistaAcerto() != null) {
                texto("Conferência/acerto previsto: " + data(consignacao.dataPrevistaAcerto()), NEGRITO, 9, MARGEM, y);
                y -= 15;
            }
            if (consignacao.observacoes() != null) {
                texto("CONDIÇÕES / OBSERVAÇÕES", NEGRITO, 9, MARGEM, y);
                y -= 13;
                paragrafo(consignacao.observacoes(), NORMAL, 8, 500);
                y -= 5;
            }
            paragrafo("O preço definido pela loja não altera o repasse unitário combinado com o maker.", NEGRITO, 8, 500);
            // Text that would reach the sign-off label at y 94 moves the fixed blocks to a new page.
            garantir(62, false);
            // Payment and sign-off are drawn at fixed coordinates near the bottom of whichever
            // page is current, independent of y.
            pagamento();
            conferencia();
        }

        private void pagamento() throws IOException {
            DadosPagamentoDocumento p = consignacao.pagamento();
            // Fixed top of the payment block. The 99.2-point QR square is drawn at x 565 with its
            // bottom at 180 - 99.2 - 12 = 68.8.
            float topo = 180;
            float qr = 99.2f;
            texto("PAGAMENTO AO MAKER", NEGRITO, 10, 560, topo);
            if (p.imagemQr() != null) {
                try {
                    // The raw QR bytes are decoded by PDFBox; unreadable data or an unsupported
                    // format is caught below.
                    PDImageXObject imagem = PDImageXObject.createFromByteArray(documento, p.imagemQr(), "qr");
                    stream.drawImage(imagem, 565, topo - qr - 12, qr, qr);
                } catch (IOException | RuntimeException ignored) {
                    // QR ilegível é ignorado; o documento é gerado sem ele
                }
            }
            texto(valor(p.favorecido(), "Favorecido não informado"), NEGRITO, 9, 670, topo - 22);
            texto(valor(p.meio(), "Pagamento"), NORMAL, 8, 670, topo - 36);
            if (p.identificador() != null) {
                texto(p.identificador(), NORMAL, 7, 670, topo - 50);
            }
            for (String linha : quebrar("Informe o valor combinado para as peças vendidas e confira o favorecido antes de pagar.", NORMAL, 7, 130)) {
                // topo is lowered before each line, so the first instruction line sits at 180 - 11
                // - 50 = 119 and each later one 11 points lower.
                topo -= 11;
                texto(linha, NORMAL, 7, 670, topo - 50);
            }
        }

        private void conferencia() throws IOException {
            // base is 54: label at 94, signature rules at 72 and captions at 62, all above the
            // footer line.
            float base = MARGEM + 20;
            texto("Conferência (opcional)", NEGRITO, 8, MARGEM, base + 40);
            linha(MARGEM, base + 18, 230, base + 18, 0.5f);
            linha(255, base + 18, 470, base + 18, 0.5f);
            linha(485, base + 18, 545, base + 18, 0.5f);
            texto("Quem entrega", NORMAL, 7, MARGEM, base + 8);
            texto("Quem recebe", NORMAL, 7, 255, base + 8);
            texto("Data", NORMAL, 7, 485, base + 8);
        }

        private void rodapes() throws IOException {
            int total = documento.getNumberOfPages();
            for (int i = 0; i < total; i++) {
                PDPage pagina = documento.getPage(i);
                // Append mode keeps the existing page content. The last two flags compress the new
                // stream and reset the graphics state, so colours left over from the body do not
                // affect the footer.
                try (PDPageContentStream rodape = new PDPageContentStream(
                    documento, pagina, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    // Points the shared field at the footer stream so texto can be reused. The
                    // field is cleared once all pages are done.
                    stream = rodape;
                    texto("Gerado pelo Maker Profit 3D", NORMAL, 7, MARGEM, 17);
                    // The revision is zero-padded to two digits, e.g. revision 3 prints as R03.
                    texto(consignacao.numero() + " / R" + String.format("%02d", consignacao.revisao()), NORMAL, 7, 360, 17);
                    texto("Página " + (i + 1) + " de " + total, NORMAL, 7, 745, 17);
                }
            }
            stream = null;
        }

        private void desenharLogo() {
            String referencia = consignacao.maker().logoReferencia();
            if (referencia == null || !Files.isRegularFile(Path.of(referencia))) {
                return;
            }
            try {
                PDImageXObject logo = PDImageXObject.createFromFileByContent(new File(referencia), documento);
                // Scales to fit inside an 80 by 40 box while keeping the aspect ratio: a 400x100
                // logo gives min(0.2, 0.4) = 0.2, i.e. 80x20.
                float escala = Math.min(80f / logo.getWidth(), 40f / logo.getHeight());
                stream.drawImage(logo, MARGEM, y - (logo.getHeight() * escala) + 4, logo.getWidth() * escala,
                    logo.getHeight() * escala);
            } catch (IOException | RuntimeException ignored) {
                // logo ilegível não impede a geração do documento
            }
        }

        /**
         * Starts a new page when fewer than altura points remain above the bottom limit of 44.
         * tabela decides whether the table header is repeated.
         */
        private void garantir(float altura, boolean tabela) throws IOException {
            if (y - altura < 44) {
                novaPagina(tabela);
            }
        }

        private void fechar() throws IOException {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }

        private void texto(String valor, PDFont fonte, float tamanho, float x, float py) throws IOException {
            // Null or blank text draws nothing, so optional values can be passed straight in.
            if (valor == null || valor.isBlank()) {
                return;
            }
            stream.beginText();
            stream.setFont(fonte, tamanho);
            stream.newLineAtOffset(x, py);
            // Text is sanitized here and in quebrar alike, so measured widths match the drawn
            // glyphs.
            stream.showText(legivel(sanitizar(valor), fonte));
            stream.endText();
        }

        private void paragrafo(String valor, PDFont fonte, float tamanho, float largura) throws IOException {
            for (String linha : quebrar(valor, fonte, tamanho, largura)) {
                garantir(12, false);
                texto(linha, fonte, tamanho, MARGEM, y);
                // Lines step 11 points. Blank lines from empty paragraphs draw nothing but still
                // use the space.
                y -= 11;
            }
        }

        private void linha(float x1, float y1, float x2, float y2, float largura) throws IOException {
            stream.setStrokingColor(PRETO);
            stream.setLineWidth(largura);
            stream.moveTo(x1, y1);
            stream.lineTo(x2, y2);
            stream.stroke();
        }

        private void preencher(float x, float py, float largura, float altura, PDColor cor) throws IOException {
            stream.setNonStrokingColor(cor);
            stream.addRect(x, py, largura, altura);
            stream.fill();
            // Resets the fill colour to black, since text is painted with the non-stroking colour
            // too.
            stream.setNonStrokingColor(PRETO);
        }

        private void corTexto(PDColor cor) throws IOException {
            stream.setNonStrokingColor(cor);
        }
    }

    /**
     * Greedy word wrap. Width is measured in font units divided by 1000 and multiplied by the
     * size. A word is always placed on an empty line, so a single over-wide word overflows instead
     * of looping.
     */
    private static List<String> quebrar(String texto, PDFont fonte, float tamanho, float largura) throws IOException {
        List<String> linhas = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, e.g. "a\n" yields the lines "a" and "".
        for (String paragrafo : sanitizar(texto).split("\\R", -1)) {
            String atual = "";
            for (String palavra : legivel(paragrafo, fonte).split("\\s+")) {
                String candidato = atual.isEmpty() ? palavra : atual + " " + palavra;
                if (fonte.getStringWidth(candidato) / 1000 * tamanho <= largura || atual.isEmpty()) {
                    atual = candidato;
                } else {
                    linhas.add(atual);
                    atual = palavra;
                }
            }
            linhas.add(atual);
        }
        return linhas;
    }

    /**
     * Control characters such as line breaks become spaces, and characters the font cannot
     * encode become '?'.
     */
    private static String legivel(String valor, PDFont fonte) {
        StringBuilder sb = new StringBuilder();
        valor.codePoints().forEach(c -> {
            String s = Character.isISOControl(c) ? " " : new String(Character.toChars(c));
            try {
                fonte.encode(s);
                sb.append(s);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    /**
     * Maps dashes, curly quotes, the non-breaking space and the multiplication sign to plain ASCII
     * characters.
     */
    private static String sanitizar(String valor) {
        return valor
            .replace('\u2013', '-')
            .replace('\u2014', '-')
            .replace('\u201c', '"')
            .replace('\u201d', '"')
            .replace('\u2018', '\'')
            .replace('\u2019', '\'')
            .replace('\u00a0', ' ')
            .replace('\u00d7', 'x');
    }

    private static String moeda(BigDecimal valor) {
        if (valor == null) {
            // A missing amount prints as a dash; texto later turns this em dash into "-" through
            // sanitizar.
            return "—";
        }
        NumberFormat f = NumberFormat.getCurrencyInstance(PT_BR);
        // Forces the real currency so the symbol does not depend on the locale's default.
        f.setCurrency(Currency.getInstance("BRL"));
        return f.format(valor);
    }

    private static String data(LocalDate valor) {
        return valor == null ? "não informada" : valor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static String valor(String valor, String fallback) {
        // Null or blank values show the fallback label.
        return valor == null || valor.isBlank() ? fallback : valor;
    }
}
