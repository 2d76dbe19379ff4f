/*
 * Filament record whose constructor checks the required fields and is reached through two
 * factories. comId keeps a given identifier, for rebuilding an existing filament, while novo draws
 * a random UUID. Both delegate to the same constructor, so a filament always has a non-null id and
 * type, a non-blank brand and hex colour, and a non-negative price.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Entidade de domínio: Filamento.
 */
public record Filamento(
        UUID id,
        String marca,
        BigDecimal valor,
        String corHexadecimal,
        String corDescricao,
        FilamentoTipo filamentoTipo
) {
    public Filamento(
            UUID id,
            String marca,
            BigDecimal valor,
            String corHexadecimal,
            String corDescricao,
            FilamentoTipo filamentoTipo
    ) {
        if (id == null) throw new IllegalArgumentException("id é obrigatório");
        if (marca == null || marca.isBlank()) throw new IllegalArgumentException("marca é obrigatória");
        // Only the presence of the hex colour is checked, not its format. corDescricao may be null
        // or blank.
        if (corHexadecimal == null || corHexadecimal.isBlank()) throw new IllegalArgumentException("corHexadecimal é obrigatória");
        if (valor == null || valor.signum() < 0) throw new IllegalArgumentException("valor inválido");
        if (filamentoTipo == null) throw new IllegalArgumentException("tipo inválido");

        this.id = id;
        this.marca = marca;
        this.valor = valor;
        this.corHexadecimal = corHexadecimal;
        this.corDescricao = corDescricao;
        this.filamentoTipo = filamentoTipo;
    }

    /** Fábrica que preserva um id já existente. */
    public static Filamento comId(
            UUID id,
            String marca,
            BigDecimal valor,
            String corHexadecimal,
            String corDescricao,
            FilamentoTipo filamentoTipo
    ) {
        // A null id passed here still fails in the constructor with IllegalArgumentException, just
        // as it would through novo.
        return new Filamento(id, marca, valor, corHexadecimal, corDescricao, filamentoTipo);
    }

    /** Fábrica de domínio: gera um id novo. */
    public static Filamento novo(
            String marca,
            BigDecimal valor,
            String corHexadecimal,
            String corDescricao,
            FilamentoTipo filamentoTipo
    ) {
        return new Filamento(UUID.randomUUID(), marca, valor, corHexadecimal, corDescricao, filamentoTipo);
    }
}
