/*
 * Builds the legacy Excel (.xls) workbook of the selected products: one sheet, a header row and
 * one row per product with one column per field of ProdutoRowExportacao. Money values are written
 * as numbers, the print time as hh:mm and the registration date as dd/MM/yyyy.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.exportacao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Exporta produtos para planilha XLS.
 */
public class ExportarProdutosXlsUseCase {

    private static final List<String> CABECALHO = List.of(
            "ID", "Modelo", "Categorias", "Tempo de impressão", "Peso (g)", "Markup",
            "Custo unitário", "Preço consumidor", "Lucro bruto", "Preço lojista", "Data de cadastro");
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Gera a planilha com os produtos informados.
     *
     * @param produtos linhas a exportar
     * @return bytes do arquivo XLS
     */
    public byte[] executar(final List<ProdutoRowExportacao> produtos) {
        Objects.requireNonNull(produtos, "produtos é obrigatório");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
            final Sheet planilha = workbook.createSheet("Produtos");
            final Row cabecalho = planilha.createRow(0);
            for (int i = 0; i < CABECALHO.size(); i++) {
                cabecalho.createCell(i).setCellValue(CABECALHO.get(i));
            }
            int linha = 1;
            for (final ProdutoRowExportacao produto : produtos) {
                final Row row = planilha.createRow(linha++);
                final Object[] valores = {
                        produto.produtoId(), produto.modelo(), produto.categorias(), tempo(produto.tempoImpressao()),
                        produto.pesoGramas(), produto.markup(), produto.custoUnitario(), produto.precoConsumidor(),
                        produto.lucroBruto(), produto.precoLojista(),
                        produto.dataCadastro() == null ? null : DATA.format(produto.dataCadastro())};
                for (int i = 0; i < valores.length; i++) {
                    final Object valor = valores[i];
                    if (valor instanceof Number numero) {
                        row.createCell(i).setCellValue(Double.parseDouble(numero.toString()));
                    } else if (valor != null) {
                        row.createCell(i).setCellValue(valor.toString());
                    }
                }
            }
            workbook.write(saida);
            return saida.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException("Falha ao gerar planilha de produtos", e);
        }
    }

    private static String tempo(final Duration duracao) {
        return duracao == null ? null : String.format("%02d:%02d", duracao.toHours(), duracao.toMinutesPart());
    }
}
