/*
 * Copies a table row's current property values into an export record, in a fixed field order. The
 * id is null when the row holds no product, and a null row throws NullPointerException.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto.mapper;

import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutoRow;
import br.com.tortelio.printer3dmanager.usecase.produto.exportacao.ProdutoRowExportacao;

public final class ProdutoRowExportacaoMapper {
    private ProdutoRowExportacaoMapper() {}

    public static ProdutoRowExportacao toExportacao(ProdutoRow row) {
        // Each value is read once, so later changes to the row's properties do not reach the
        // record.
        return new ProdutoRowExportacao(
                row.getProduto() == null ? null : row.getProduto().id(),
                row.modeloProperty().get(),
                row.categoriasProperty().get(),
                row.tempoImpressaoProperty().get(),
                row.pesoGramasProperty().get(),
                row.markupProperty().get(),
                row.custoUnitarioProperty().get(),
                row.precoConsumidorProperty().get(),
                row.lucroBrutoProperty().get(),
                row.precoLojistaProperty().get(),
                row.dataCadastroProperty().get()
        );
    }
}
