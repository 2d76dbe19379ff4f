/*
 * Builds the product catalog offered when composing a budget. Each product from the gateway
 * becomes a ProdutoOrcamentoCatalogo with its model as description, its suggested sale price and
 * the path of its first image, sorted by description ignoring case. Selection reloads the full
 * catalog and filters it, so selected items keep the same ordering.
 */
package br.com.tortelio.printer3dmanager.usecase.orcamento;

import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoCategoria;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class CarregarProdutosOrcamentoUseCase {

    private final ProdutoGateway produtos;

    public CarregarProdutosOrcamentoUseCase(ProdutoGateway produtos) {
        this.produtos = Objects.requireNonNull(produtos);
    }

    /**
     * CASE_INSENSITIVE_ORDER throws on a null description, so every product's model must be
     * non-null here.
     */
    public List<ProdutoOrcamentoCatalogo> carregarTodos() {
        return produtos.findAll().stream()
                .map(this::mapear)
                .sorted(Comparator.comparing(ProdutoOrcamentoCatalogo::descricao, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public List<ProdutoOrcamentoCatalogo> carregarSelecionados(Set<UUID> ids) {
        // A null or empty selection returns an empty list without querying the gateway. Ids with
        // no matching product are simply absent from the result.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        return carregarTodos().stream()
                .filter(p -> ids.contains(p.id()))
                .toList();
    }

    private ProdutoOrcamentoCatalogo mapear(Produto produto) {
        // Picks the first image file that has an absolute path, in the product's own file order.
        // Yields null when there is none.
        String imagem = produto.arquivos().stream()
                .filter(a -> a.categoria() == ArquivoCategoria.IMAGEM)
                .filter(a -> a.pathAbsoluto() != null)
                .map(a -> a.pathAbsoluto().toString())
                .findFirst()
                .orElse(null);
        return new ProdutoOrcamentoCatalogo(produto.id(), produto.modelo(), precoSugerido(produto), imagem);
    }

    /**
     * Returns null, not zero, when the product has no suggested sale price.
     */
    static BigDecimal precoSugerido(Produto produto) {
        return produto.precoSugeridoVenda() == null ? null : produto.precoSugeridoVenda().valor();
    }
}
