/*
 * Result of evaluating a licence: a situation plus a day count that exists only for Trial
 * warnings.
 */
package br.com.tortelio.printer3dmanager.domain.licenciamento;

import java.util.Objects;
import java.util.OptionalInt;

public record AvaliacaoLicencaAtual(
        SituacaoLicencaAtual situacao,
        Integer diasRestantes
) {
    /**
     * diasRestantes must be exactly 5 or 10 when the situation is AVISO_TRIAL, and null otherwise.
     * A VALIDA result carrying 7 days therefore throws IllegalArgumentException.
     */
    public AvaliacaoLicencaAtual {
        Objects.requireNonNull(situacao, "situacao e obrigatoria");
        if (situacao == SituacaoLicencaAtual.AVISO_TRIAL
                && (diasRestantes == null || diasRestantes != 10 && diasRestantes != 5)) {
            throw new IllegalArgumentException("aviso Trial exige marco de 5 ou 10 dias");
        }
        if (situacao != SituacaoLicencaAtual.AVISO_TRIAL && diasRestantes != null) {
            throw new IllegalArgumentException("dias restantes so acompanham aviso Trial");
        }
    }

    public OptionalInt diasRestantesEncontrados() {
        return diasRestantes == null ? OptionalInt.empty() : OptionalInt.of(diasRestantes);
    }
}
