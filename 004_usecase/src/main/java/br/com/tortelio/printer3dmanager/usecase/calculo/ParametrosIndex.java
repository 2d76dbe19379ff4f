/*
 * Read-only lookup of parameter values by code, filled once at construction. Absent codes fall
 * back to zero or to a given default. One accessor also converts fraction-style percentages to the
 * 0–100 scale and validates the range.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Índice de parâmetros efetivos por código, já na base de valor do parâmetro.
 *
 * <p>Regras: - parâmetro ausente ⇒ 0 - percentuais recebidos como fração (0–1) são normalizados
 * para 0–100
 */
final class ParametrosIndex {

    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal CEM = BigDecimal.valueOf(100);

    /**
     * Null keys and null values are never stored, so every lookup returns a non-null value.
     */
    private final Map<ParametroCodigo, BigDecimal> porCodigo = new EnumMap<>(ParametroCodigo.class);

    /**
     * A null or empty map leaves the index empty, so every get returns zero.
     */
    ParametrosIndex(Map<ParametroCodigo, BigDecimal> efetivosPorCodigo) {
        if (efetivosPorCodigo == null || efetivosPorCodigo.isEmpty()) {
            return;
        }
        for (Map.Entry<ParametroCodigo, BigDecimal> e : efetivosPorCodigo.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            porCodigo.put(e.getKey(), e.getValue());
        }
    }

    BigDecimal get(ParametroCodigo codigo) {
        Objects.requireNonNull(codigo, "codigo é obrigatório");
        return porCodigo.getOrDefault(codigo, ZERO);
    }

    /**
     * A null default is replaced by zero, so callers never get null back.
     */
    BigDecimal getOrDefault(ParametroCodigo codigo, BigDecimal defaultValue) {
        Objects.requireNonNull(codigo, "codigo é obrigatório");
        return porCodigo.getOrDefault(codigo, defaultValue == null ? ZERO : defaultValue);
    }

    /**
     * Values from 0 to 1 inclusive are multiplied by 100; anything else must already lie in 0–100.
     * For example, 0.05 gives 5, 1 gives 100 and 50 stays 50, while 150 or a negative value throws
     * IllegalArgumentException.
     */
    BigDecimal getPercent0a100(ParametroCodigo codigo, BigDecimal defaultPct) {
        Objects.requireNonNull(codigo, "codigo é obrigatório");
        BigDecimal raw = porCodigo.get(codigo);
        BigDecimal pct = raw == null ? (defaultPct == null ? ZERO : defaultPct) : raw;

        // detecta fração 0–1 (ex.: 0.000001)
        if (pct.compareTo(ZERO) >= 0 && pct.compareTo(BigDecimal.ONE) <= 0) {
            pct = pct.multiply(CEM);
        }

        // valida o intervalo 0–100
        if (pct.compareTo(ZERO) < 0 || pct.compareTo(CEM) > 0) {
            throw new IllegalArgumentException(codigo + " deve estar entre 0 e 100");
        }

        // The result is returned at six decimals, HALF_UP, for example 5.000000.
        return pct.setScale(6, RoundingMode.HALF_UP);
    }
}
