/*
 * Product category record whose constructor rejects a null id or a blank name, so every instance
 * carries both. There is no factory, so callers supply the UUID themselves.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.util.UUID;

/**
 * Entidade de domínio: CategoriaProduto.
 */
public record CategoriaProduto(
        UUID id,
        String nome
) {
    public CategoriaProduto(UUID id, String nome) {
        if (id == null) throw new IllegalArgumentException("id é obrigatório");
        if (nome == null || nome.isBlank()) throw new IllegalArgumentException("nome é obrigatório");
        this.id = id;
        this.nome = nome;
    }
}
