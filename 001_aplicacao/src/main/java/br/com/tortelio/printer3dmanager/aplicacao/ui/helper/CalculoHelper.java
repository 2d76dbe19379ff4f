/*
 * Static helpers that turn form text into Durations, ints and markup floats, plus a mapper from
 * CalculoValoresOutput to CalculoResumo. The strict parseDuration and parseMarkup throw on bad
 * input, and the OrZero, OrDefault and OrNull variants wrap them so that blank input or any
 * exception becomes a fallback. The class is abstract and its constructor private, so it can be
 * neither instantiated nor subclassed.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.helper;

import br.com.tortelio.printer3dmanager.domain.calculo.CalculoResumo;
import br.com.tortelio.printer3dmanager.domain.configuracao.TotaisGrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;

import java.math.BigDecimal;
import java.time.Duration;

public abstract class CalculoHelper {

    private CalculoHelper() {}

    public static Duration parseDurationOrZero(String value) {
        if (value == null) return Duration.ZERO;
        String s = value.trim();
        // A string containing an underscore is treated as incomplete input and yields zero, the
        // same as blank.
        if (s.isBlank() || s.contains("_")) return Duration.ZERO;
        try {
            return parseDuration(s);
        } catch (Exception ignored) {
            return Duration.ZERO;
        }
    }

    public static int parseIntOrZero(String value) {
        return parseIntOrDefault(value, 0);
    }

    public static int parseIntOrDefault(String value, int def) {
        if (value == null || value.trim().isBlank()) return def;
        try {
            // Any non-numeric or out-of-int-range text, such as "12a", returns def instead of
            // throwing.
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return def;
        }
    }


    public static float parseMarkupOrZero(String value) {
        if (value == null || value.trim().isBlank()) return 0f;
        try {
            return parseMarkup(value.trim());
        } catch (Exception ignored) {
            return 0f;
        }
    }

    public static Float parseMarkupPositivoOrNull(String value) {
        if (value == null || value.trim().isBlank()) {
            return null;
        }

        try {
            float markup = parseMarkup(value.trim());
            // Zero and negative markups count as absent, so "0" gives null, while "1,5" gives 1.5.
            return markup > 0f ? markup : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // Accepts comma or dot as decimal separator; at most one decimal place.
    public static Float parseMarkup(String s) {
        float v = Float.parseFloat(s.replace(",", "."));
        // Rejects more than one decimal place: "1,25" becomes 1.25, and 12.5 rounds to 13, which
        // is not equal to 12.5, so it throws.
        if (Math.round(v * 10f) != v * 10f)
            throw new IllegalArgumentException("1 casa decimal");
        return v;
    }

    public static Duration parseDuration(String hhmm) {
        if (hhmm == null) throw new IllegalArgumentException("Tempo obrigatório");
        String s = hhmm.trim();
        if (s.isBlank() || s.contains("_"))
            throw new IllegalArgumentException("Tempo incompleto");

        String[] parts = s.split(":");
        if (parts.length != 2)
            throw new IllegalArgumentException("Use HH:MM");

        // Non-numeric parts make Integer.parseInt throw NumberFormatException, which the strict
        // method lets through.
        int h = Integer.parseInt(parts[0]);
        int m = Integer.parseInt(parts[1]);

        // Hours have no upper bound, so "100:00" is accepted. "1:05" and "1:5" both give 65
        // minutes.
        if (h < 0) throw new IllegalArgumentException("Horas inválidas");
        if (m < 0 || m > 59)
            throw new IllegalArgumentException("Minutos devem estar entre 0 e 59");

        return Duration.ofMinutes(h * 60L + m);
    }

    public static CalculoResumo toCalculoResumoModel(CalculoValoresOutput out) {
        TotaisGrupoParametroCalculo totais = out.totaisPorGrupo();

        // When the output has no per-group totals, the three group values default to
        // BigDecimal.ZERO instead of failing on null.
        return new CalculoResumo(
                out.custoMateria(), out.custoEnergia(), out.custoAcessorios(), out.custoFixoUnitario(),
                out.amortizacao(), out.custoFalhas(), out.custoBaseOperacional(), out.totalCustosAdicionais(),
                out.custoUnitario(), out.precoBaseMarkup(), out.totalTaxasAdicionais(), out.descontos(),
                out.precoConsumidor(), out.lucroBrutoConsumidor(), out.lucroLiquidoConsumidor(),
                out.precoLojista(), out.lucroBrutoLojista(), out.lucroLiquidoLojista(),
                totais != null ? totais.custo() : BigDecimal.ZERO,
                totais != null ? totais.taxaAdicional() : BigDecimal.ZERO,
                totais != null ? totais.desconto() : BigDecimal.ZERO,
                out.markupEfetivo(), out.custoEmbalagem(), out.alertaMarkupMenorQueUm()
        );
    }
}
