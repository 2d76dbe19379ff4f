/*
 * Computes the next registration retry time. It doubles a base wait per recorded attempt, caps it
 * at a maximum, and applies a random factor between 0.5 and 1.5. A longer server-suggested wait
 * then takes precedence. The random source is injected, so tests can pass a fixed supplier and get
 * exact instants.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

/**
 * Backoff exponencial com limite máximo e variação aleatória entre 50% e 150%.
 */
public final class PoliticaReagendamentoExponencial implements PoliticaReagendamentoCadastro {

    private final Duration esperaInicial;
    private final Duration esperaMaxima;
    private final DoubleSupplier aleatoriedade;

    /**
     * Both waits must be strictly positive and the maximum at least the initial wait; the supplier
     * must return values in [0, 1), which proximaTentativa checks on each call.
     */
    public PoliticaReagendamentoExponencial(Duration esperaInicial,
                                            Duration esperaMaxima,
                                            DoubleSupplier aleatoriedade) {
        this.esperaInicial = duracaoPositiva(esperaInicial, "esperaInicial");
        this.esperaMaxima = duracaoPositiva(esperaMaxima, "esperaMaxima");
        if (esperaMaxima.compareTo(esperaInicial) < 0) {
            throw new IllegalArgumentException(
                    "esperaMaxima deve ser maior ou igual a esperaInicial");
        }
        this.aleatoriedade = Objects.requireNonNull(
                aleatoriedade,
                "aleatoriedade e obrigatoria");
    }

    /**
     * Default: 30 seconds initial, 30 minutes maximum, random values from ThreadLocalRandom.
     */
    public static PoliticaReagendamentoExponencial padrao() {
        return new PoliticaReagendamentoExponencial(
                Duration.ofSeconds(30),
                Duration.ofMinutes(30),
                () -> ThreadLocalRandom.current().nextDouble());
    }

    @Override
    public Instant proximaTentativa(CadastroInstalacaoPendente cadastro,
                                    Instant tentativaEm,
                                    Optional<Duration> esperaSugerida) {
        Objects.requireNonNull(cadastro, "cadastro e obrigatorio");
        Objects.requireNonNull(tentativaEm, "tentativaEm e obrigatorio");
        Objects.requireNonNull(esperaSugerida, "esperaSugerida e obrigatoria");

        // Capping the exponent at 30 keeps the left shift within a long, since 1L << 30 is about a
        // billion.
        int expoente = Math.min(cadastro.quantidadeTentativas(), 30);
        long multiplicador = 1L << expoente;
        long base;
        try {
            // Example: initial 30000 ms and 3 attempts give 30000 × 8 = 240000 ms, which is 4
            // minutes. Overflow falls back to the maximum.
            base = Math.multiplyExact(esperaInicial.toMillis(), multiplicador);
        } catch (ArithmeticException excedeuLimite) {
            base = esperaMaxima.toMillis();
        }
        // With the defaults, 6 attempts give 30000 × 64 = 1920000 ms, which is above 1800000 ms,
        // so the base is held at 30 minutes.
        base = Math.min(base, esperaMaxima.toMillis());

        double sorteio = aleatoriedade.getAsDouble();
        // Values outside [0, 1) throw instead of producing a factor outside 0.5 to 1.5.
        if (sorteio < 0 || sorteio >= 1) {
            throw new IllegalStateException("aleatoriedade deve retornar valor entre 0.0 e 1.0");
        }
        // Example: base 240000 ms and draw 0.25 give 240000 × 0.75 = 180000 ms. The result is
        // never below 1 ms.
        long comVariacao = Math.max(1, Math.round(base * (0.5 + sorteio)));
        // Capped again, so once the base reaches the maximum the random factor can only shorten
        // the wait.
        Duration espera = Duration.ofMillis(Math.min(comVariacao, esperaMaxima.toMillis()));
        // A suggested wait replaces the computed one only when longer, and it is not capped by the
        // maximum.
        if (esperaSugerida.isPresent() && esperaSugerida.orElseThrow().compareTo(espera) > 0) {
            espera = esperaSugerida.orElseThrow();
        }
        return tentativaEm.plus(espera);
    }

    private static Duration duracaoPositiva(Duration duracao, String campo) {
        Objects.requireNonNull(duracao, campo + " e obrigatoria");
        if (duracao.isZero() || duracao.isNegative()) {
            throw new IllegalArgumentException(campo + " deve ser positiva");
        }
        return duracao;
    }
}
