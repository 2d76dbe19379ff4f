/*
 * Holds a granted trial period and rejects an empty or reversed window, a non-positive day count
 * and a blank policy version.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.time.Instant;
import java.util.Objects;

/**
 * Período de teste concedido, com a vigência e a versão da política aplicada.
 */
public record ConcessaoTrial(
    Instant inicio,
    Instant fim,
    int duracaoDiasConcedida,
    String versaoPolitica
) {

    public ConcessaoTrial {
        Objects.requireNonNull(inicio, "inicio da concessao e obrigatorio");
        Objects.requireNonNull(fim, "fim da concessao e obrigatorio");
        versaoPolitica = textoObrigatorio(versaoPolitica);
        // fim must be strictly after inicio, so equal instants fail. The day count is not checked
        // against the length of the window.
        if (!fim.isAfter(inicio)) {
            throw erro("erro.instalacao.trial.vigenciaInvalida");
        }
        if (duracaoDiasConcedida <= 0) {
            throw erro("erro.instalacao.trial.duracaoInvalida");
        }
    }

    /**
     * A blank policy version raises NullPointerException rather than the domain exception, and the
     * stored value is trimmed.
     */
    private static String textoObrigatorio(String valor) {
        if (valor == null || valor.isBlank()) {
            throw new NullPointerException("versaoPolitica e obrigatoria");
        }
        return valor.trim();
    }

    private static ValidacaoDominioException erro(String codigo) {
        return new ValidacaoDominioException(codigo);
    }
}
