/*
 * Product record whose compact constructor validates required fields and replaces each collection
 * with an immutable copy, using an empty one for null. The factory novo creates a fresh product
 * with a random id, the current instant and no files. The factory editar rebuilds one from an
 * existing id, creation time and files, so both paths pass through the same validation. Most
 * violations throw IllegalArgumentException, while duplicate filaments throw
 * ValidacaoDominioException with a message key.
 */
package br.com.tortelio.printer3dmanager.domain.produto;

import br.com.tortelio.printer3dmanager.domain.calculo.PrecoSugeridoVenda;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record Produto(
    UUID id,
    String modelo,
    Duration tempoImpressao,
    Integer pesoGramas,
    Instant criadoEm,
    List<UUID> categoriaIds,
    List<UUID> filamentoIds,
    // acessorioId → quantidade
    Map<UUID, Integer> acessorioQuantidade,
    // identidade do parâmetro → valor selecionado
    Map<UUID, BigDecimal> parametrosSelecionadosValor,
    Float markup,
    Float markupAtacado,
    UUID dispositivoId,
    int quantidadePorBandeja,
    List<ArquivoSalvo> arquivos,
    Embalagem embalagem,
    int quantidadeEmbalagem,
    PrecoSugeridoVenda precoSugeridoVenda
) {
    /**
     * Checks run in declaration order, so the first invalid field decides which exception is
     * thrown.
     */
    public Produto {
        if (id == null) throw new IllegalArgumentException("id é obrigatório");
        if (modelo == null || modelo.isBlank()) throw new IllegalArgumentException("modelo é obrigatório");
        // Print time must be strictly positive; zero and negative durations are rejected.
        if (tempoImpressao == null || tempoImpressao.isNegative() || tempoImpressao.isZero())
            throw new IllegalArgumentException("tempoImpressao inválido");
        // Weight may be zero but not null or negative.
        if (pesoGramas == null || pesoGramas < 0) throw new IllegalArgumentException("pesoGramas inválido");
        if (criadoEm == null) throw new IllegalArgumentException("criadoEm é obrigatório");

        // Collections are copied before the checks below, so the loops and any later reader see
        // the same immutable values; null inputs become empty collections.
        categoriaIds = categoriaIds == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(categoriaIds));
        filamentoIds = filamentoIds == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(filamentoIds));
        acessorioQuantidade = acessorioQuantidade == null ? Map.of() : Collections.unmodifiableMap(new HashMap<>(acessorioQuantidade));
        parametrosSelecionadosValor = parametrosSelecionadosValor == null
                ? Map.of()
                : Map.copyOf(parametrosSelecionadosValor);
        arquivos = arquivos == null ? List.of() : List.copyOf(arquivos);

        for (UUID cid : categoriaIds) {
            if (cid == null) throw new IllegalArgumentException("categoriaIds contém id null");
        }
        // Todo produto precisa de ao menos 1 filamento
        if (filamentoIds.isEmpty()) throw new IllegalArgumentException("produto deve ter ao menos 1 filamento");
        for (UUID fid : filamentoIds) {
            if (fid == null) throw new IllegalArgumentException("filamentoIds contém id null");
        }
        // Comparing set and list sizes detects any repeated filament id; the list [a, b, a] gives
        // a set of 2 against a list of 3 and fails.
        if (new HashSet<>(filamentoIds).size() != filamentoIds.size()) {
            throw new ValidacaoDominioException("erro.produto.filamentosDuplicados");
        }
        // Each accessory needs a positive quantity, so an accessory with quantity 0 must be left
        // out of the map rather than stored.
        for (Map.Entry<UUID, Integer> e : acessorioQuantidade.entrySet()) {
            if (e.getKey() == null) throw new IllegalArgumentException("acessorioQuantidade contém id null");
            if (e.getValue() == null) throw new IllegalArgumentException("acessorioQuantidade contém quantidade null");
            if (e.getValue() <= 0) throw new IllegalArgumentException("acessorioQuantidade deve ter quantidades > 0");
        }
        // Parameter values have no range rule; zero and negative values pass.
        for (Map.Entry<UUID, BigDecimal> e : parametrosSelecionadosValor.entrySet()) {
            if (e.getKey() == null) throw new IllegalArgumentException("parametrosSelecionadosValor contém id null");
            if (e.getValue() == null) throw new IllegalArgumentException("parametrosSelecionadosValor contém valor null");
        }
        // markup must be non-negative with at most one decimal place: 1.5 times ten is 15, which
        // Math.round keeps, while 1.25 times ten is 12.5, which rounds to 13 and fails.
        if (markup == null || markup < 0) throw new IllegalArgumentException("markup inválido");
        if (Math.round(markup * 10) != markup * 10) throw new IllegalArgumentException("markup deve ter 1 casa decimal");
        if (dispositivoId == null) throw new IllegalArgumentException("dispositivoId é obrigatório");
    }

    public static Produto novo(String modelo, Duration tempoImpressao, Integer pesoGramas,
                               List<UUID> categoriaIds, List<UUID> filamentoIds,
                               Map<UUID, Integer> acessorioQuantidade,
                               Map<UUID, BigDecimal> parametrosSelecionados,
                               Float markup, Float markupAtacado, UUID dispositivoId,
                               int quantidadePorBandeja, Embalagem embalagem,
                               int quantidadeEmbalagem,
                               PrecoSugeridoVenda precoSugeridoVenda) {
        // The new product starts with no files, and Instant.now() sets criadoEm, so creation time
        // comes from the clock rather than from the caller.
        return new Produto(UUID.randomUUID(), modelo, tempoImpressao, pesoGramas, Instant.now(),
                categoriaIds, filamentoIds, acessorioQuantidade, parametrosSelecionados,
                markup, markupAtacado, dispositivoId, quantidadePorBandeja, List.of(), embalagem,
                quantidadeEmbalagem, precoSugeridoVenda);
    }

    public static Produto editar(UUID id, String modelo, Duration tempoImpressao, Integer pesoGramas,
                                 Instant criadoEm, List<UUID> categoriaIds,
                                 List<UUID> filamentoIds, Map<UUID, Integer> acessorioQuantidade,
                                 Map<UUID, BigDecimal> parametrosSelecionados,
                                 Float markup, Float markupAtacado, UUID dispositivoId,
                                 int quantidadePorBandeja, List<ArquivoSalvo> arquivos,
                                 Embalagem embalagem, int quantidadeEmbalagem,
                                 PrecoSugeridoVenda precoSugeridoVenda) {
        // Unlike novo, the caller supplies id, criadoEm and arquivos, so an edit keeps the
        // identity, creation time and files it is given.
        return new Produto(id, modelo, tempoImpressao, pesoGramas, criadoEm, categoriaIds,
                filamentoIds, acessorioQuantidade, parametrosSelecionados,
                markup, markupAtacado, dispositivoId, quantidadePorBandeja, arquivos, embalagem, quantidadeEmbalagem,
                precoSugeridoVenda);
    }
}
