/*
 * Immutable row of the budget product catalog. precoSugerido and imagemReferencia may be null when
 * the product has no price or image.
 */
package br.com.tortelio.printer3dmanager.usecase.orcamento;

import java.math.BigDecimal;
import java.util.UUID;

public record ProdutoOrcamentoCatalogo(
        UUID id,
        String descricao,
        BigDecimal precoSugerido,
        String imagemReferencia
) {
}
