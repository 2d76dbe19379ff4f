/*
 * Packaging record that validates only the id, the description and the value when it is built. The
 * three millimetre dimensions, the material text and the situacao flag are stored exactly as
 * given. There is no factory, so callers provide the UUID.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Entidade de domínio: Embalagem.
 *
 * <p>Representa uma embalagem, com valor e dimensões
 * (largura, altura, comprimento em milímetros).</p>
 */
public record Embalagem(
        UUID id,
        String descricao,
        BigDecimal valor,
        Integer larguraMilimetros,
        Integer alturaMilimetros,
        Integer comprimentoMilimetros,

        /** Material em texto livre. */
        String material,

        boolean situacao
) {
    public Embalagem(
            UUID id,
            String descricao,
            BigDecimal valor,
            Integer larguraMilimetros,
            Integer alturaMilimetros,
            Integer comprimentoMilimetros,
            String material,
            boolean situacao
    ) {
        if (id == null) throw new IllegalArgumentException("id é obrigatório");
        if (descricao == null || descricao.isBlank()) throw new IllegalArgumentException("descrição é obrigatória");
        // Zero is an accepted value and only negatives fail. The dimension Integers are not
        // checked, so null or negative sizes pass through unchanged.
        if (valor == null || valor.signum() < 0) throw new IllegalArgumentException("valor inválido");

        this.id = id;
        this.descricao = descricao;
        this.valor = valor;
        this.larguraMilimetros = larguraMilimetros;
        this.alturaMilimetros = alturaMilimetros;
        this.comprimentoMilimetros = comprimentoMilimetros;
        this.material = material;
        this.situacao = situacao;
    }
}
