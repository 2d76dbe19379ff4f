/*
 * Read-only view of one product for display. It pairs the product's stored fields with resolved
 * details of its images, categories, filaments, accessories and parameters, and adds the computed
 * values from the calculo package in valoresCalculados.
 */
package br.com.tortelio.printer3dmanager.usecase.produto;

import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

public record ProdutoVisualizacaoOutput(
        UUID produtoId,
        String modelo,
        String descricao,
        Duration tempoImpressao,
        Integer pesoGramas,
        Float markup,
        Float markupAtacado,
        Integer quantidadePorBandeja,
        Path arquivo3mf,
        List<ImagemOutput> imagens,
        List<CategoriaOutput> categorias,
        List<FilamentoOutput> filamentos,
        List<AcessorioOutput> acessorios,
        List<ParametroOutput> parametros,
        BigDecimal precoSugeridoVenda,
        CalculoValoresOutput valoresCalculados
) {
    /**
     * Each nested record keeps only what the view shows of a linked item. ParametroOutput holds
     * both whether the parameter is a default and the value used for this product in
     * valorUtilizado.
     */
    public record ImagemOutput(UUID id, String nomeOriginal, Path path, String contentType) {}
    public record CategoriaOutput(UUID id, String nome) {}
    public record FilamentoOutput(UUID id, String marca, String cor, String corHexadecimal, String tipo, BigDecimal valor) {}
    public record AcessorioOutput(UUID id, String nome, Integer quantidade, BigDecimal valorUnitario) {}
    public record ParametroOutput(UUID id, boolean isDefault, String codigo, String descricao, String categoria, String tipo, BigDecimal valorUtilizado) {}
}
