/*
 * Renders a quote as an A4 PDF with PDFBox and writes it to a path. gerar saves into a temporary
 * file in the target directory and then moves it over the destination. The inner Layout owns the
 * document, the current page's content stream and a vertical cursor y, which falls from the top of
 * the page as each block is drawn. Before drawing, blocks call garantir, which opens a new page
 * when the cursor would drop below 60 points. quebrar wraps text using font metrics, and sanitizar
 * swaps some typographic characters for plain ones before any text is drawn.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.orcamento;

import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.orcamento.ItemOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.gateway.OrcamentoPdfGateway;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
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

@Component
public class OrcamentoPdfGatewayImpl implements OrcamentoPdfGateway {

    @Override
    public Path gerar(Orcamento orcamento, Path destino) {
        // A parent directory is required because the temporary file is created beside the
        // destination, so the final move stays on the same file system.
        var absoluto = destino.toAbsolutePath();
        var pai = absoluto.getParent();
        if (pai == null) throw new IllegalArgumentException("destino inválido");
        Path temporario = null;
        try {
            Files.createDirectories(pai);
            temporario = Files.createTempFile(pai, ".orcamento-", ".pdf.tmp");
            try (var documento = new PDDocument()) {
                new Layout(documento, orcamento).renderizar();
                documento.save(temporario.toFile());
            }
            // Tries an atomic replace first so readers never see a half-written PDF, and falls
            // back to a plain replace where atomic moves are unsupported.
            try { Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING); }
            return absoluto;
        } catch (IOException e) {
            throw new IllegalStateException("não foi possível gerar o PDF", e);
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes
            // leftovers from a failed save or move.
            if (temporario != null) try { Files.deleteIfExists(temporario); } catch (IOException ignored) {}
        }
    }

    /**
     * Mutable drawing state for a single render. y is measured in points from the bottom of the
     * page, and stream is null until the first page is opened. The stream must be closed before
     * another page is added and before the document is saved.
     */
    private static final class Layout {
        private final PDDocument documento;
        private final Orcamento orcamento;
        private PDPageContentStream stream;
        private float y;

        private Layout(PDDocument documento, Orcamento orcamento) {
            this.documento = documento; this.orcamento = orcamento;
        }

        /**
         * novaPagina must run first because every helper draws on stream. The final fecharStream
         * flushes the last page before gerar saves the document.
         */
        void renderizar() throws IOException {
            novaPagina();
            desenharLogo();
            texto(orcamento.emitente().nome(), NEGRITO, 13, MARGEM, y); y -= 17;
            texto(orcamento.emitente().contato(), NORMAL, 9, MARGEM, y);
            // Drawn at y + 17 because y was just lowered by 17, which puts the title on the same
            // baseline as the issuer name.
            texto("ORÇAMENTO", NEGRITO, 18, 350, y + 17);
            texto("Nº " + orcamento.numero(), NEGRITO, 10, 350, y);
            texto("Data: " + orcamento.dataCriacao().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), NORMAL, 9, 440, y);
            y -= 20; linha(MARGEM, y, 550, y); y -= 18;

            secao("CLIENTE");
            linhaRotulada("Nome", orcamento.cliente().nome());
            linhaRotulada("Contato", orcamento.cliente().contato());
            linhaRotulada("Documento", orcamento.cliente().documento());
            if (orcamento.descricao() != null) { y -= 7; secao("Descrição"); paragrafo(orcamento.descricao(), NORMAL, 10, 500); }
            y -= 16;
            tabela("Produtos", orcamento.produtos());
            if (!orcamento.adicionais().isEmpty()) tabela("Acessórios e embalagens adicionais", orcamento.adicionais());
            // Reserving 65 points keeps the rule and the TOTAL line together on one page.
            garantir(65); y -= 8; linha(MARGEM, y, 550, y); y -= 25;
            texto("TOTAL", NEGRITO, 14, 390, y); texto(moeda(orcamento.total()), NEGRITO, 14, 472, y); y -= 32;
            secao("Prazo de entrega"); paragrafo(orcamento.prazoEntrega(), NORMAL, 10, 500);
            if (orcamento.condicoesObservacoes() != null) { y -= 12; secao("Condições e observações"); paragrafo(orcamento.condicoesObservacoes(), NORMAL, 10, 500); }
            pagamento();
            fecharStream();
        }

        private void desenharLogo() {
            String referencia = orcamento.emitente().logoReferencia();
            if (referencia == null || !Files.isRegularFile(Path.of(referencia))) return;
            try {
                var logo = PDImageXObject.createFromFileByContent(new File(referencia), documento);
                float maxW = 90f, maxH = 42f;
                // Scales the logo to fit a 90x42 box and keeps its aspect ratio. For example, a
                // 300x100 image gives min(0.3, 0.42) = 0.3 and is drawn at 90x30.
                float escala = Math.min(maxW / logo.getWidth(), maxH / logo.getHeight());
                stream.drawImage(logo, 460, y - logo.getHeight() * escala + 5,
                        logo.getWidth() * escala, logo.getHeight() * escala);
            } catch (IOException | RuntimeException ignored) { /* o PDF segue sem a imagem */ }
        }

        private void tabela(String titulo, List<ItemOrcamento> itens) throws IOException {
            garantir(65); secao(titulo); cabecalhoTabela();
            for (var item : itens) {
                // A thumbnail is drawn only when the file exists, and in that case the description
                // column narrows from 265 to 235 points to make room for it.
                boolean possuiImagem = item.imagemReferencia() != null && Files.isRegularFile(Path.of(item.imagemReferencia()));
                var descricao = OrcamentoPdfGatewayImpl.quebrar(item.descricao(), NORMAL, 9, possuiImagem ? 235 : 265);
                // The row grows with the wrapped description and never gets shorter than 26
                // points. For example, three lines give 3*12+8 = 44.
                float altura = Math.max(26, descricao.size() * 12 + 8);
                // Unlike garantir, this repeats the column header when a row spills onto a new
                // page.
                garantirTabela(altura);
                float topo = y;
                if (possuiImagem) try {
                    var imagem = PDImageXObject.createFromFileByContent(new File(item.imagemReferencia()), documento);
                    stream.drawImage(imagem, MARGEM + 2, topo - Math.min(altura - 4, 32), 30, 30);
                } catch (IOException | RuntimeException ignored) {}
                float textX = possuiImagem ? MARGEM + 36 : MARGEM + 4;
                float textY = topo - 13;
                for (String linha : descricao) { texto(linha, NORMAL, 9, textX, textY); textY -= 12; }
                // Quantity and prices sit at fixed x positions that match the header cells and
                // share the first description line's baseline.
                texto(Integer.toString(item.quantidade()), NORMAL, 9, 337, topo - 13);
                texto(moeda(item.precoUnitario()), NORMAL, 9, 385, topo - 13);
                texto(moeda(item.subtotal()), NEGRITO, 9, 482, topo - 13);
                y -= altura; linha(MARGEM, y, 550, y);
            }
            y -= 18;
        }

        private void cabecalhoTabela() throws IOException {
            // Four cells span x 46 to 550 (291+48+97+68 = 504): grey behind Descrição and Qtd.,
            // blue behind Unitário and Subtotal.
            garantir(32); preencher(MARGEM, y - 23, 291, 23, CINZA); preencher(337, y - 23, 48, 23, CINZA); preencher(385, y - 23, 97, 23, AZUL); preencher(482, y - 23, 68, 23, AZUL);
            texto("Descrição", NEGRITO, 9, MARGEM + 4, y - 15); texto("Qtd.", NEGRITO, 9, 345, y - 15);
            // White text for the labels on blue, after which the fill colour goes back to black
            // for the text that follows.
            stream.setNonStrokingColor(1f, 1f, 1f); texto("Unitário", NEGRITO, 9, 394, y - 15); texto("Subtotal", NEGRITO, 9, 489, y - 15);
            stream.setNonStrokingColor(PRETO); y -= 23; linha(MARGEM, y, 550, y);
        }

        private void pagamento() throws IOException {
            DadosPagamentoDocumento p = orcamento.pagamento();
            // The section is skipped when there is no payment data or when it has neither a method
            // nor a QR image.
            if (p == null || (p.meio() == null && p.imagemQr() == null)) return;
            garantir(135); y -= 18; secao("PAGAMENTO VIA PIX (OPCIONAL)"); float topo = y;
            if (p.imagemQr() != null) try {
                var qr = PDImageXObject.createFromByteArray(documento, p.imagemQr(), "qr-pix");
                stream.drawImage(qr, MARGEM, topo - 96, 92, 92);
            } catch (IOException | RuntimeException ignored) {}
            // With a QR image, the text starts at 154, to the right of the 92-point image drawn at
            // the margin.
            float x = p.imagemQr() == null ? MARGEM : 154;
            texto(valor(p.favorecido(), "Favorecido não informado"), NEGRITO, 10, x, topo - 17);
            texto(valor(p.meio(), "Pix"), NORMAL, 9, x, topo - 34);
            if (p.identificador() != null) texto(p.identificador(), NORMAL, 8, x, topo - 50);
            texto("Confira o favorecido antes de efetuar o pagamento.", NORMAL, 8, x, topo - 70);
            // The cursor moves below the QR block whatever text was drawn, so the block always
            // takes the same height.
            y = topo - 104;
        }

        private void garantirTabela(float altura) throws IOException { if (y - altura < 60) { novaPagina(); cabecalhoTabela(); } }
        private void secao(String valor) throws IOException { garantir(25); texto(valor, NEGRITO, 11, MARGEM, y); y -= 17; }
        /**
         * Null values skip the whole line, label included.
         */
        private void linhaRotulada(String rotulo, String valor) throws IOException { if (valor == null) return; garantir(16); texto(rotulo + ":", NEGRITO, 9, MARGEM, y); texto(valor, NORMAL, 9, 106, y); y -= 14; }
        private void paragrafo(String valor, PDFont fonte, float tamanho, float largura) throws IOException {
            for (var linha : quebrar(valor, fonte, tamanho, largura)) { garantir(14); texto(linha, fonte, tamanho, MARGEM, y); y -= 13; }
        }
        /**
         * The 60-point floor keeps content above the footer text, which is drawn at y = 30.
         */
        private void garantir(float altura) throws IOException { if (y - altura < 60) novaPagina(); }
        private void novaPagina() throws IOException {
            fecharStream(); var pagina = new PDPage(PDRectangle.A4); documento.addPage(pagina);
            // The cursor starts one margin below the top of the page, and each new page also gets
            // both footer lines.
            stream = new PDPageContentStream(documento, pagina); y = pagina.getMediaBox().getHeight() - MARGEM;
            texto("Orçamento " + orcamento.numero(), NORMAL, 8, MARGEM, 30);
            texto("Orçamento gerado pelo Maker Profit 3D", NORMAL, 8, 350, 30);
        }
        private void fecharStream() throws IOException { if (stream != null) { stream.close(); stream = null; } }
        private void texto(String valor, PDFont fonte, float tamanho, float x, float posY) throws IOException {
            // Null or blank values are skipped here, so callers can pass optional fields without
            // checking them.
            if (valor == null || valor.isBlank()) return;
            stream.beginText(); stream.setFont(fonte, tamanho); stream.newLineAtOffset(x, posY); stream.showText(sanitizar(valor)); stream.endText();
        }
        private void linha(float x1, float y1, float x2, float y2) throws IOException { stream.setStrokingColor(PRETO); stream.setLineWidth(.4f); stream.moveTo(x1, y1); stream.lineTo(x2, y2); stream.stroke(); }
        /**
         * The fill colour is reset to black afterwards so later text is not drawn in the cell
         * colour.
         */
        private void preencher(float x, float posY, float largura, float altura, PDColor cor) throws IOException { stream.setNonStrokingColor(cor); stream.addRect(x, posY, largura, altura); stream.fill(); stream.setNonStrokingColor(PRETO); }
    }

    private static final Locale PT_BR = Locale.forLanguageTag("pt-BR");
    /**
     * Used both as the left margin and as the gap between the top of the page and the first line.
     */
    private static final float MARGEM = 46;
    private static final PDFont NORMAL = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDFont NEGRITO = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private static final PDColor AZUL = new PDColor(new float[]{.16f, .42f, .72f}, PDDeviceRGB.INSTANCE);
    private static final PDColor CINZA = new PDColor(new float[]{.94f, .95f, .97f}, PDDeviceRGB.INSTANCE);
    private static final PDColor PRETO = new PDColor(new float[]{.08f, .09f, .11f}, PDDeviceRGB.INSTANCE);

    /**
     * Splits on every line break, keeping empty lines through the -1 limit, then fills each line
     * greedily. Width in points is getStringWidth / 1000 * size. For example, a word that would
     * push a 9-point line past largura starts a new line. A single word wider than largura still
     * takes a line of its own because atual is empty.
     */
    private static List<String> quebrar(String texto, PDFont fonte, float tamanho, float largura) throws IOException {
        List<String> linhas = new ArrayList<>();
        for (String paragrafo : sanitizar(texto).split("\\R", -1)) {
            String atual = "";
            for (String palavra : paragrafo.split("\\s+")) {
                String candidato = atual.isEmpty() ? palavra : atual + " " + palavra;
                if (fonte.getStringWidth(candidato) / 1000 * tamanho <= largura || atual.isEmpty()) atual = candidato;
                else { linhas.add(atual); atual = palavra; }
            }
            linhas.add(atual);
        }
        return linhas;
    }

    private static String sanitizar(String valor) {
        String trocado = valor
                .replace('\u2013', '-')
                .replace('\u2014', '-')
                .replace('\u201C', '"').replace('\u201D', '"')
                .replace('\u2018', '\'').replace('\u2019', '\'')
                .replace('\u00A0', ' ');
        // Line breaks are kept for quebrar; other whitespace becomes a space, and characters the
        // standard fonts cannot encode become '?'.
        var resultado = new StringBuilder();
        for (int i = 0; i < trocado.length(); ) {
            int cp = trocado.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\n' || cp == '\r') { resultado.appendCodePoint(cp); continue; }
            if (Character.isWhitespace(cp)) { resultado.append(' '); continue; }
            String c = new String(Character.toChars(cp));
            try { NORMAL.encode(c); NEGRITO.encode(c); resultado.append(c); }
            catch (IOException | IllegalArgumentException e) { resultado.append('?'); }
        }
        return resultado.toString();
    }

    /**
     * Builds a new formatter on each call and formats amounts as Brazilian reais with pt-BR
     * grouping and decimal marks, e.g. R$ 1.234,50.
     */
    private static String moeda(BigDecimal valor) {
        var format = NumberFormat.getCurrencyInstance(PT_BR);
        format.setCurrency(Currency.getInstance("BRL"));
        return format.format(valor);
    }

    /**
     * Returns the fallback for null or blank values.
     */
    private static String valor(String valor, String fallback) { return valor != null && !valor.isBlank() ? valor : fallback; }
}
