/*
 * Default rounding policy for suggested prices. It is shared as the single INSTANCE, because the
 * constructor is private and the class holds no state.
 */
package br.com.tortelio.printer3dmanager.domain.calculo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Política padrão: parte inteira + {@code 0,90}, subindo uma unidade quando a parte fracionária do preço calculado
 * já ultrapassou {@code .90}.
 *
 * <p>Exemplos: {@code 3,10} → {@code 3,90}; {@code 3,92} → {@code 4,90}.</p>
 */
public final class PoliticaProximoFinalNoventa implements PoliticaArredondamentoPrecoSugerido {

    public static final PoliticaProximoFinalNoventa INSTANCE = new PoliticaProximoFinalNoventa();

    private static final BigDecimal NOVENTA_CENTAVOS = new BigDecimal("0.90");

    private PoliticaProximoFinalNoventa() {
    }

    /**
     * A price already ending in exactly .90 is kept, since the comparison is strict: 7.90 stays
     * 7.90, and 5.00 becomes 5.90. The candidate is a whole number plus 0.90, so it already has
     * two decimals and the UNNECESSARY rescale cannot throw.
     */
    @Override
    public BigDecimal arredondar(BigDecimal precoConsumidorCalculado) {
        Objects.requireNonNull(precoConsumidorCalculado, "precoConsumidorCalculado é obrigatório");
        if (precoConsumidorCalculado.signum() <= 0) {
            throw new IllegalArgumentException("precoConsumidorCalculado deve ser maior que zero");
        }
        var parteInteira = precoConsumidorCalculado.setScale(0, RoundingMode.FLOOR);
        var candidato = parteInteira.add(NOVENTA_CENTAVOS);
        if (candidato.compareTo(precoConsumidorCalculado) < 0) {
            candidato = candidato.add(BigDecimal.ONE);
        }
        return candidato.setScale(2, RoundingMode.UNNECESSARY);
    }
}
