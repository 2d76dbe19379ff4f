/*
 * Diagnostic report ready for review and sending. Only the content and the idempotency key are
 * required, so the other text fields may be null.
 */
package br.com.tortelio.printer3dmanager.usecase.suporte;

import java.util.Objects;

public record DiagnosticoPreparado(
        String conteudo,
        String versaoAplicacao,
        String sistemaOperacional,
        String periodoInicio,
        String periodoFim,
        boolean truncado,
        String chaveIdempotencia
) {
    public DiagnosticoPreparado {
        Objects.requireNonNull(conteudo, "conteudo é obrigatório");
        Objects.requireNonNull(chaveIdempotencia, "chaveIdempotencia é obrigatória");
    }
}
