/*
 * One quote line, either a product linked by produtoId or an extra such as an accessory or
 * packaging, validated and normalized when built. The price is optional here and, when present, is
 * rounded to two decimals before subtotal multiplies it by the quantity, so Orcamento sums values
 * of a single scale.
 */
package br.com.tortelio.printer3dmanager.domain.orcamento;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.UUID;

public record ItemOrcamento(
        UUID id,
        TipoItemOrcamento tipo,
        UUID produtoId,
        String descricao,
        int quantidade,
        BigDecimal precoUnitario,
        String imagemReferencia) {

    public static final int ESCALA_MONETARIA = 2;
    public static final RoundingMode ARREDONDAMENTO = RoundingMode.HALF_UP;

    public ItemOrcamento {
        Objects.requireNonNull(id, "id do item é obrigatório");
        Objects.requireNonNull(tipo, "tipo do item é obrigatório");
        // Only PRODUTO lines must point to a product; ACESSORIO and EMBALAGEM lines may leave
        // produtoId null.
        if (tipo == TipoItemOrcamento.PRODUTO && produtoId == null) {
            throw new IllegalArgumentException("produto é obrigatório para uma linha de produto");
        }
        descricao = obrigatorio(descricao, "descrição do item é obrigatória");
        if (quantidade <= 0) {
            throw new IllegalArgumentException("quantidade deve ser um inteiro positivo");
        }
        if (precoUnitario != null) {
            if (precoUnitario.signum() < 0) {
                throw new IllegalArgumentException("preço não pode ser negativo");
            }
            // Rounding happens once here, so 10.005 is stored as 10.01 and every later read of
            // precoUnitario already has scale 2.
            precoUnitario = precoUnitario.setScale(ESCALA_MONETARIA, ARREDONDAMENTO);
        }
        imagemReferencia = opcional(imagemReferencia);
    }

    public static ItemOrcamento produto(UUID produtoId, String descricao, BigDecimal precoUnitario,
            String imagemReferencia) {
        // Product lines made by this factory always get a fresh random id and a quantity of 1.
        return new ItemOrcamento(UUID.randomUUID(), TipoItemOrcamento.PRODUTO, produtoId, descricao,
                1, precoUnitario, imagemReferencia);
    }

    public BigDecimal subtotal() {
        // An item without a price has no subtotal; Orcamento skips null subtotals when summing but
        // rejects unpriced items in its constructor.
        if (precoUnitario == null) {
            return null;
        }
        // Example: a price of 10.01 times a quantity of 3 gives 30.03, kept at two decimals.
        return precoUnitario
                .multiply(BigDecimal.valueOf(quantidade))
                .setScale(ESCALA_MONETARIA, ARREDONDAMENTO);
    }

    public boolean adicional() {
        return tipo != TipoItemOrcamento.PRODUTO;
    }

    private static String obrigatorio(String valor, String mensagem) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException(mensagem);
        }
        return valor.trim();
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
