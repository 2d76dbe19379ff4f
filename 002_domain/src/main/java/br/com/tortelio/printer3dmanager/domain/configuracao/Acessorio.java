/*
 * Validates an accessory when it is built and offers a factory that draws a random UUID. Any
 * Acessorio instance therefore holds a non-null id, a non-blank description and a non-negative
 * value.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Entidade de domínio: Acessório.
 *
 * <p>Acessório com descrição, valor e unidade de medida.</p>
 */
public record Acessorio(
        UUID id,
        String descricao,
        BigDecimal valor,
        Unidade unidade
) {
    public Acessorio(UUID id, String descricao, BigDecimal valor, Unidade unidade) {
        if (id == null) throw new IllegalArgumentException("id é obrigatório");
        if (descricao == null || descricao.isBlank()) throw new IllegalArgumentException("descrição é obrigatória");
        // signum() rejects only negative amounts, so a value of zero is accepted. unidade is never
        // checked and may be null.
        if (valor == null || valor.signum() < 0) throw new IllegalArgumentException("valor inválido");

        this.id = id;
        this.descricao = descricao;
        this.valor = valor;
        this.unidade = unidade;
    }

    public static Acessorio novo(String descricao, BigDecimal valor, Unidade unidade) {
        return new Acessorio(UUID.randomUUID(), descricao, valor, unidade);
    }
}
