package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;

/**
 * Estratégia de arredondamento para o {@code precoConsumidorCalculado}.
 *
 * <p>Implementação padrão: {@link PoliticaProximoFinalNoventa} (preço sugerido terminando em {@code ,90}).</p>
 */
@FunctionalInterface
public interface PoliticaArredondamentoPrecoSugerido {

    /**
     * @param precoConsumidorCalculado preço calculado a ser arredondado
     * @return valor arredondado, usado em {@link PrecoSugeridoVenda}
     */
    BigDecimal arredondar(BigDecimal precoConsumidorCalculado);
}
