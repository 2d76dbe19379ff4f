/*
 * Value object for the suggested sale price. It is either taken as given through de or produced by
 * a rounding policy through sugerir, and is then validated and normalized to two decimals.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Preço sugerido para a decisão de venda.
 *
 * <p>Invariantes: {@link #valor()} é estritamente positivo, tem no máximo 2 casas decimais e é sempre escalonado
 * para 2 casas decimais.</p>
 */
public record PrecoSugeridoVenda(BigDecimal valor) {

    /**
     * Trailing zeros are stripped before the scale check, so 12.5000 is accepted and stored as
     * 12.50, while 12.505 is rejected. A null value throws NullPointerException, not the domain
     * exception.
     */
    public PrecoSugeridoVenda {
        Objects.requireNonNull(valor, "valor é obrigatório");
        if (valor.signum() <= 0) {
            throw new ValidacaoDominioException("erro.precoSugeridoVenda.maiorQueZero");
        }
        if (valor.stripTrailingZeros().scale() > 2) {
            throw new ValidacaoDominioException("erro.precoSugeridoVenda.duasCasasDecimais");
        }
        valor = valor.setScale(2, RoundingMode.UNNECESSARY);
    }

    /** Cria a partir de um valor já definido, sem aplicar política de arredondamento. */
    public static PrecoSugeridoVenda de(BigDecimal valor) {
        return new PrecoSugeridoVenda(valor);
    }

    /** Sugere o preço usando a política padrão {@link PoliticaProximoFinalNoventa#INSTANCE}. */
    public static PrecoSugeridoVenda sugerir(BigDecimal precoConsumidorCalculado) {
        return sugerir(precoConsumidorCalculado, PoliticaProximoFinalNoventa.INSTANCE);
    }

    /** Sugere o preço usando a política de arredondamento informada. */
    public static PrecoSugeridoVenda sugerir(BigDecimal precoConsumidorCalculado, PoliticaArredondamentoPrecoSugerido politica) {
        Objects.requireNonNull(politica, "politica é obrigatória");
        // The policy runs before validation. With the default policy, a non-positive price
        // therefore fails with the policy's IllegalArgumentException, never with
        // ValidacaoDominioException.
        return new PrecoSugeridoVenda(politica.arredondar(precoConsumidorCalculado));
    }
}
