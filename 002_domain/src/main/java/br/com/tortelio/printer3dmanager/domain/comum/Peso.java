/*
 * Non-negative weight kept as whole grams in a long. Factories convert kilograms and tonnes,
 * rounding HALF_UP to the nearest gram. Arithmetic returns new instances and fails on overflow or
 * a negative result. formatado picks g, kg or t by size, and toString delegates to it.
 */
package br.com.tortelio.printer3dmanager.domain.comum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Peso armazenado em gramas (inteiro, sem perda de precisão). */
public record Peso(long gramas) {

    private static final long GRAMAS_POR_KILO = 1_000L;
    private static final long GRAMAS_POR_TONELADA = 1_000_000L;

    public Peso {
        if (gramas < 0)
            throw new IllegalArgumentException("Peso em gramas não pode ser negativo.");
    }

    public static Peso zero() {
        return new Peso(0L);
    }

    public static Peso ofGramas(long gramas) {
        return new Peso(gramas);
    }

    public static Peso ofKg(BigDecimal kg) {
        if (kg == null)
            throw new IllegalArgumentException("Kg é obrigatório.");
        // Example: 1.2345 kg becomes 1234.5 g, which rounds to 1235 g. longValueExact throws
        // ArithmeticException when the grams do not fit a long, and a negative input throws in the
        // constructor.
        return new Peso(kg.multiply(BigDecimal.valueOf(GRAMAS_POR_KILO))
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact());
    }

    public static Peso ofToneladas(BigDecimal toneladas) {
        if (toneladas == null)
            throw new IllegalArgumentException("Toneladas é obrigatório.");
        return new Peso(toneladas.multiply(BigDecimal.valueOf(GRAMAS_POR_TONELADA))
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact());
    }

    public BigDecimal emKg() {
        // Three decimals are exactly one gram, so no precision is lost: 1500 g gives 1.500.
        // emToneladas uses six decimals for the same reason.
        return BigDecimal.valueOf(gramas)
                .divide(BigDecimal.valueOf(GRAMAS_POR_KILO), 3, RoundingMode.HALF_UP);
    }

    public BigDecimal emToneladas() {
        return BigDecimal.valueOf(gramas)
                .divide(BigDecimal.valueOf(GRAMAS_POR_TONELADA), 6, RoundingMode.HALF_UP);
    }

    public Peso somar(Peso outro) {
        // A null operand counts as zero in both somar and subtrair. Math.addExact throws
        // ArithmeticException when the sum exceeds a long.
        if (outro == null)
            return this;
        return new Peso(Math.addExact(gramas, outro.gramas));
    }

    public Peso subtrair(Peso outro) {
        if (outro == null)
            return this;
        long resultado = gramas - outro.gramas;
        if (resultado < 0)
            throw new IllegalArgumentException("O resultado do peso não pode ser negativo.");
        return new Peso(resultado);
    }

    public boolean isZero() {
        return gramas == 0;
    }

    /** Formata automaticamente em g, kg ou t conforme a grandeza. */
    public String formatado() {
        var symbols = new DecimalFormatSymbols(new Locale("pt", "BR"));
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');

        // Examples: 999 gives "999 g", 1500 gives "1,5 kg" because the # digits drop trailing
        // zeros, and 2500000 gives "2,5 t".
        if (gramas < GRAMAS_POR_KILO) {
            return gramas + " g";
        } else if (gramas < GRAMAS_POR_TONELADA) {
            var df = new DecimalFormat("#,##0.###", symbols);
            return df.format(emKg()) + " kg";
        } else {
            var df = new DecimalFormat("#,##0.######", symbols);
            return df.format(emToneladas()) + " t";
        }
    }

    @Override
    public String toString() {
        return formatado();
    }
}
