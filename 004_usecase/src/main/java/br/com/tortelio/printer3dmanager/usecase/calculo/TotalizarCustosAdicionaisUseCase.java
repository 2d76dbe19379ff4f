/*
 * Sums the CUSTO-group parameters that are not already part of the operational base: fixed monthly
 * cost, kWh and failure rate. Percentual entries are taken as a 0–100 percentage of the given
 * operational base, and every other type adds its value directly. For example, with a base of 100,
 * a 10% parameter and a 5 fixed one, the total is 15.000000. A null or empty list gives 0.000000.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

public class TotalizarCustosAdicionaisUseCase {

    private static final int SCALE = 6;
    private static final BigDecimal CEM = BigDecimal.valueOf(100);

    public BigDecimal calcular(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");

        if (input.efetivos() == null || input.efetivos().isEmpty()) {
            return zero();
        }

        BigDecimal total = zero();
        for (ParametroEfetivo efetivo : input.efetivos()) {
            if (efetivo == null) continue;
            // Tax and discount parameters are ignored here; the caller totals them separately.
            if (efetivo.grupo() != GrupoParametroCalculo.CUSTO) continue;
            if (isParametroOperacionalCalculadoSeparadamente(efetivo.codigo())) continue;

            // The switch has no default, so adding a constant to ParametroTipo requires a case
            // here. A null value adds zero.
            BigDecimal valor =
                    switch (efetivo.tipo()) {
                        case PERCENTUAL -> percentualDe(input.custoBaseOperacional(), efetivo.valor());
                        case MONETARIO,
                                DECIMAL,
                                INTEIRO,
                                KILOWATTS_HORA -> zero(efetivo.valor());
                    };

            total = total.add(valor);
        }

        return total.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * These three codes are applied by dedicated calculations on the base, so counting them here
     * would add them twice.
     */
    private boolean isParametroOperacionalCalculadoSeparadamente(ParametroCodigo codigo) {
        return codigo == ParametroCodigo.CUSTO_FIXO_MENSAL
                || codigo == ParametroCodigo.KILOWATTS_HORA
                || codigo == ParametroCodigo.PERCENTUAL_FALHA;
    }

    private static BigDecimal percentualDe(BigDecimal base, BigDecimal percentual) {
        return zero(base)
                .multiply(zero(percentual))
                .divide(CEM, SCALE, RoundingMode.HALF_UP)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal zero(BigDecimal valor) {
        return (valor == null) ? BigDecimal.ZERO : valor;
    }

    private static BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record Input(
            List<ParametroEfetivo> efetivos, BigDecimal custoBaseOperacional) {}

    public record ParametroEfetivo(
            ParametroCodigo codigo,
            GrupoParametroCalculo grupo,
            ParametroTipo tipo,
            BigDecimal valor) {}
}
