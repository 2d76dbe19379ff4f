/*
 * Non-negative Duration wrapper whose formatado renders hours and minutes, with toString
 * delegating to it.
 */
package br.com.tortelio.printer3dmanager.domain.comum;

import java.time.Duration;
import java.util.Objects;

/** Tempo encapsula Duration com formatação amigável (h + m). */
public record Tempo(Duration valor) {

    public Tempo {
        Objects.requireNonNull(valor, "valor é obrigatório");
        if (valor.isNegative())
            throw new IllegalArgumentException("Tempo não pode ser negativo.");
    }

    public static Tempo of(Duration valor) {
        return new Tempo(valor);
    }

    public static Tempo zero() {
        return new Tempo(Duration.ZERO);
    }

    /** Exibe no formato "HHh MMm", com ao menos dois dígitos em cada parte. */
    public String formatado() {
        if (valor.isZero())
            return "00h 00m";
        // toMinutes truncates seconds, and hours do not wrap at 24: 26h 5m 59s gives 1565 minutes,
        // printed as "26h 05m". Any duration under one minute prints "00h 00m".
        long totalMin = valor.toMinutes();
        long horas = totalMin / 60;
        long minutos = totalMin % 60;
        return String.format("%02dh %02dm", horas, minutos);
    }

    @Override
    public String toString() {
        return formatado();
    }
}
