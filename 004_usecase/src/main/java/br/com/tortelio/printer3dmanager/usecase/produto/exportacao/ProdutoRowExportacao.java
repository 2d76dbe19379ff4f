/*
 * One row of the product export. The categories are already flattened into a single text field,
 * money values are kept as BigDecimal, and the registration moment is reduced to a LocalDate.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.exportacao;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;

public record ProdutoRowExportacao(
        UUID produtoId,
        String modelo,
        String categorias,
        Duration tempoImpressao,
        Integer pesoGramas,
        Float markup,
        BigDecimal custoUnitario,
        BigDecimal precoConsumidor,
        BigDecimal lucroBruto,
        BigDecimal precoLojista,
        LocalDate dataCadastro
) {}
