/*
 * One line of a consignment: a product reference, a quantity and two money values held at scale 2.
 * The constructor accepts draft data loosely, allowing zero quantity and null prices, and
 * validarEmissao enforces the stricter rules when the consignment is issued. Consignacao uses
 * subtotalRepasse and vendaSugeridaInferiorAoRepasse for its totals and its price alert.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.UUID;

public record ItemConsignacao(
    UUID id,
    UUID produtoId,
    String codigoProduto,
    String descricao,
    String variante,
    int quantidade,
    BigDecimal repasseUnitario,
    BigDecimal vendaSugerida,
    int ordem
) {

    /**
     * Scale for all money values; prices with more decimal places are rejected, never rounded.
     */
    public static final int ESCALA_MONETARIA = 2;

    public ItemConsignacao {
        Objects.requireNonNull(id, "id do item é obrigatório");
        descricao = obrigatorio(descricao, "erro.consignacao.item.descricaoObrigatoria");
        codigoProduto = opcional(codigoProduto);
        variante = opcional(variante);
        if (quantidade < 0) {
            throw erro("erro.consignacao.item.quantidadeInvalida");
        }
        // ordem starts at 1 and sets the item order in Consignacao; duplicate ordem values are not
        // rejected here.
        if (ordem <= 0) {
            throw erro("erro.consignacao.item.ordemInvalida");
        }
        // Each price ends up either null or positive with exactly two decimal places.
        repasseUnitario = normalizar(repasseUnitario, "erro.consignacao.item.repasseInvalido");
        vendaSugerida = normalizar(vendaSugerida, "erro.consignacao.item.vendaSugeridaInvalida");
    }

    /**
     * With a scale-2 price and an integer quantity the product already has scale 2, so UNNECESSARY
     * never throws here. Example: 12.50 × 3 gives 37.50; a null price gives 0.00.
     */
    public BigDecimal subtotalRepasse() {
        return repasseUnitario == null
            ? BigDecimal.ZERO.setScale(ESCALA_MONETARIA)
            : repasseUnitario.multiply(BigDecimal.valueOf(quantidade))
                .setScale(ESCALA_MONETARIA, RoundingMode.UNNECESSARY);
    }

    public boolean vendaSugeridaInferiorAoRepasse() {
        return repasseUnitario != null && vendaSugerida != null
            && vendaSugerida.compareTo(repasseUnitario) < 0;
    }

    /**
     * Emission rules stricter than the constructor: quantity must be at least 1 and both prices
     * must be present.
     */
    public void validarEmissao() {
        if (quantidade <= 0) {
            throw erro("erro.consignacao.item.quantidadeInvalida");
        }
        if (repasseUnitario == null) {
            throw erro("erro.consignacao.item.repasseObrigatorio");
        }
        if (vendaSugerida == null) {
            throw erro("erro.consignacao.item.vendaSugeridaObrigatoria");
        }
    }

    private static BigDecimal normalizar(BigDecimal valor, String codigo) {
        if (valor == null) {
            return null;
        }
        // stripTrailingZeros lets 1.500 pass and become 1.50, while 1.505 fails; zero and negative
        // values fail as well.
        if (valor.signum() <= 0 || valor.stripTrailingZeros().scale() > ESCALA_MONETARIA) {
            throw erro(codigo);
        }
        return valor.setScale(ESCALA_MONETARIA, RoundingMode.UNNECESSARY);
    }

    private static String obrigatorio(String valor, String codigo) {
        if (valor == null || valor.isBlank()) {
            throw erro(codigo);
        }
        return valor.trim();
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    private static ValidacaoDominioException erro(String codigo) {
        return new ValidacaoDominioException(codigo);
    }
}
