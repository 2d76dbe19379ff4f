/*
 * Exception for an installation registration failure, classified as transient or as requiring
 * action. It carries a code and, for transient failures, an optional suggested wait that the
 * rescheduling policy takes into account. Construction validates the code and the wait, so every
 * instance holds a non-blank trimmed code and a null or non-negative wait.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Falha do cadastro da instalação, transitória ou que requer ação.
 */
public final class FalhaCadastroInstalacaoException extends RuntimeException {

    private final ClassificacaoFalhaCadastro classificacao;
    private final String codigo;
    private final Duration esperaSugerida;

    public FalhaCadastroInstalacaoException(ClassificacaoFalhaCadastro classificacao,
                                            String codigo,
                                            Duration esperaSugerida,
                                            Throwable causa) {
        // validarCodigo runs inside the super call, so a null or blank code is rejected before any
        // field is set, and the exception message is the trimmed code.
        super(validarCodigo(codigo), causa);
        this.classificacao = Objects.requireNonNull(
                classificacao,
                "classificacao e obrigatoria");
        // Null means no suggestion; zero is accepted, and only negative durations are refused.
        if (esperaSugerida != null && esperaSugerida.isNegative()) {
            throw new IllegalArgumentException("esperaSugerida nao pode ser negativa");
        }
        // Trimmed the same way as the message, so codigo() and getMessage() agree.
        this.codigo = codigo.trim();
        this.esperaSugerida = esperaSugerida;
    }

    /**
     * Transient failures may suggest how long to wait before retrying; the wait may be null.
     */
    public static FalhaCadastroInstalacaoException transitoria(String codigo,
                                                               Duration esperaSugerida,
                                                               Throwable causa) {
        return new FalhaCadastroInstalacaoException(
                ClassificacaoFalhaCadastro.TRANSITORIA,
                codigo,
                esperaSugerida,
                causa);
    }

    /**
     * Action-requiring failures never carry a suggested wait.
     */
    public static FalhaCadastroInstalacaoException requerAcao(String codigo, Throwable causa) {
        return new FalhaCadastroInstalacaoException(
                ClassificacaoFalhaCadastro.REQUER_ACAO,
                codigo,
                null,
                causa);
    }

    private static String validarCodigo(String codigo) {
        if (codigo == null || codigo.isBlank()) {
            throw new IllegalArgumentException("codigo e obrigatorio");
        }
        return codigo.trim();
    }

    public ClassificacaoFalhaCadastro classificacao() {
        return classificacao;
    }

    public String codigo() {
        return codigo;
    }

    /**
     * Empty when no wait was given, including always for REQUER_ACAO instances.
     */
    public Optional<Duration> esperaSugerida() {
        return Optional.ofNullable(esperaSugerida);
    }
}
