/*
 * Validates a category, trims its name and saves it, refusing a name that another category already
 * uses.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.categoria;

import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;

import java.util.Objects;

public class SalvarCategoriaProdutoUseCase {

    private final CategoriaProdutoGateway gateway;

    public SalvarCategoriaProdutoUseCase(CategoriaProdutoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public CategoriaProduto salvar(CategoriaProduto categoria) {
        Objects.requireNonNull(categoria, "categoria é obrigatória");
        if (categoria.id() == null) {
            throw new IllegalArgumentException("categoria.id é obrigatório");
        }
        if (categoria.nome() == null || categoria.nome().isBlank()) {
            throw new IllegalArgumentException("categoria.nome é obrigatório");
        }
        // The trimmed name is used both for the lookup and for the saved record, so " Vasos " is
        // checked and stored as "Vasos".
        var nome = categoria.nome().trim();
        // A match with the same id is this category being saved again, and it is allowed. A match
        // with a different id aborts before save. Whether the lookup ignores case depends on the
        // gateway.
        gateway.findByNome(nome).ifPresent(existing -> {
            if (!existing.id().equals(categoria.id())) {
                throw new IllegalArgumentException("Já existe uma categoria com esse nome.");
            }
        });
        return gateway.save(new CategoriaProduto(categoria.id(), nome));
    }

}
