/*
 * Duplicates an existing product. It loads the source by id, picks a model name not yet used by
 * any stored product, and builds a new Produto with a fresh random id and the current instant,
 * carrying over the source's values. It saves that copy and then copies the source's files to the
 * new id. If a step after the save fails, the copy's files and record are removed before the
 * failure is rethrown, so a failed copy leaves no partial product behind.
 */
package br.com.tortelio.printer3dmanager.usecase.produto;

import br.com.tortelio.printer3dmanager.domain.produto.NomeCopiaProduto;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class CopiarProdutoUseCase {

    private final ProdutoGateway produtos;
    private final ProdutoArquivosGateway arquivos;

    public CopiarProdutoUseCase(
            ProdutoGateway produtos,
            ProdutoArquivosGateway arquivos
    ) {
        this.produtos = Objects.requireNonNull(produtos, "produtos é obrigatório");
        this.arquivos = Objects.requireNonNull(arquivos, "arquivos é obrigatório");
    }

    /**
     * synchronized so that two copies running on this instance cannot both read the same model
     * list and choose the same free name before either one is saved.
     */
    public synchronized Produto copiar(
            UUID produtoOrigemId
    ) {
        Objects.requireNonNull(produtoOrigemId, "produtoOrigemId é obrigatório");

        var original = produtos.findById(produtoOrigemId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Produto original não encontrado: " + produtoOrigemId
                ));

        // Every stored model name is passed in, so the chosen name is checked against the whole
        // catalogue and not only against earlier copies of this product.
        var nome = NomeCopiaProduto.primeiroDisponivel(
                original.modelo(),
                produtos.findAll().stream()
                        .map(Produto::modelo)
                        .toList()
        );

        // Apart from the new id, name and creation instant, every value comes from the original,
        // except one list argument that is given as an empty List.of().
        var copia = new Produto(
                UUID.randomUUID(),
                nome,
                original.tempoImpressao(),
                original.pesoGramas(),
                Instant.now(),
                original.categoriaIds(),
                original.filamentoIds(),
                original.acessorioQuantidade(),
                original.parametrosSelecionadosValor(),
                original.markup(),
                original.markupAtacado(),
                original.dispositivoId(),
                original.quantidadePorBandeja(),
                List.of(),
                original.embalagem(),
                original.quantidadeEmbalagem(),
                original.precoSugeridoVenda()
        );

        // Set only after save returns, so the catch compensates only when a record exists; a
        // failure inside save itself is rethrown untouched.
        var produtoCriado = false;

        try {
            var salvo = produtos.save(copia);
            produtoCriado = true;
            arquivos.copiarArquivosProduto(original.id(), salvo.id());
            return salvo;
        } catch (RuntimeException falha) {
            if (produtoCriado) {
                compensar(copia.id(), falha);
            }
            throw falha;
        }
    }

    /**
     * Tries both cleanup steps even if the first throws, files first and then the record. Any
     * cleanup failure is added to the original exception as suppressed, so the caller sees the
     * first cause together with the cleanup errors.
     */
    private void compensar(
            UUID copiaId,
            RuntimeException falhaOriginal
    ) {
        try {
            arquivos.removerArquivosProduto(copiaId);
        } catch (RuntimeException falhaCompensacao) {
            falhaOriginal.addSuppressed(falhaCompensacao);
        }

        try {
            produtos.deleteById(copiaId);
        } catch (RuntimeException falhaCompensacao) {
            falhaOriginal.addSuppressed(falhaCompensacao);
        }
    }

}
