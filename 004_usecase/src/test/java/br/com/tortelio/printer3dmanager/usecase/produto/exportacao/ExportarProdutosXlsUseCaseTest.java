/*
 * Export of the selected products (job W10): the bytes open again as a legacy Excel workbook with
 * the header row and one row per product.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.exportacao;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExportarProdutosXlsUseCaseTest {

    @Test
    void planilhaComCabecalhoEUmaLinhaPorProduto() throws Exception {
        // Every optional field of the second row is null, which checks that null values are
        // skipped without breaking the export.
        var itens = List.of(
                new ProdutoRowExportacao(UUID.randomUUID(), "Vaso", "Casa", Duration.ofMinutes(150), 40, 2.5f,
                        new BigDecimal("12.30"), new BigDecimal("30.75"), new BigDecimal("18.45"), null,
                        LocalDate.of(2026, 12, 1)),
                new ProdutoRowExportacao(UUID.randomUUID(), "Chaveiro", null, null, null, null,
                        null, null, null, null, null));

        byte[] bytes = new ExportarProdutosXlsUseCase().executar(itens);

        // Reading the bytes back with POI proves they form a readable XLS workbook.
        try (var planilha = new HSSFWorkbook(new ByteArrayInputStream(bytes))) {
            var folha = planilha.getSheetAt(0);
            // getLastRowNum is zero-based: the header at 0 plus two products gives 2.
            assertThat(folha.getLastRowNum()).isEqualTo(2);
            assertThat(folha.getRow(0).getCell(1).getStringCellValue()).isEqualTo("Modelo");
            var vaso = folha.getRow(1);
            assertThat(vaso.getCell(1).getStringCellValue()).isEqualTo("Vaso");
            // 150 minutes is 2 hours plus a 30-minute part, formatted as 02:30.
            assertThat(vaso.getCell(3).getStringCellValue()).isEqualTo("02:30");
            // The cost is a numeric cell: BigDecimal 12.30 is parsed from its text into the double
            // 12.3.
            assertThat(vaso.getCell(6).getNumericCellValue()).isEqualTo(12.30);
            // The registration date is written as day/month/year text, not as a date cell.
            assertThat(vaso.getCell(10).getStringCellValue()).isEqualTo("01/12/2026");
            // The all-null row still has its model cell, while its null fields get no cell at all.
            assertThat(folha.getRow(2).getCell(1).getStringCellValue()).isEqualTo("Chaveiro");
        }
    }
}
