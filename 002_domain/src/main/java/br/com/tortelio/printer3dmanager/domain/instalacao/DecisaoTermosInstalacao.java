/*
 * Records an operator's accept or reject decision on the terms, with required ids, instant, terms
 * reference, language and application version. The aceitar and recusar factories fix the status,
 * and their TermosTrial overloads unpack the reference and language before delegating.
 * CadastroInstalacaoPendente checks aceita() before it allows a registration, and a confirmation
 * must match instalacaoId, termos and versaoAplicacao.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Evidência local e imutável da decisão da pessoa operadora sobre os termos.
 * O instante é o do dispositivo.
 */
public record DecisaoTermosInstalacao(
    UUID id,
    IdentificadorInstalacao instalacaoId,
    StatusDecisaoTermos status,
    Instant decididoEmLocal,
    ReferenciaTermos termos,
    String idiomaTermos,
    String versaoAplicacao
) {
    /**
     * idiomaTermos and versaoAplicacao are trimmed, so a later equality check against a
     * confirmation compares trimmed text. A blank value fails as NullPointerException.
     */
    public DecisaoTermosInstalacao {
        Objects.requireNonNull(id, "id da decisao e obrigatorio");
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        Objects.requireNonNull(status, "status e obrigatorio");
        Objects.requireNonNull(decididoEmLocal, "decididoEmLocal e obrigatorio");
        Objects.requireNonNull(termos, "termos sao obrigatorios");
        idiomaTermos = textoObrigatorio(idiomaTermos, "idiomaTermos");
        versaoAplicacao = textoObrigatorio(versaoAplicacao, "versaoAplicacao");
    }

    /**
     * Sets the status to ACEITO, and every other field goes through the canonical constructor's
     * checks.
     */
    public static DecisaoTermosInstalacao aceitar(
        UUID id,
        IdentificadorInstalacao instalacaoId,
        Instant decididoEmLocal,
        ReferenciaTermos termos,
        String idiomaTermos,
        String versaoAplicacao
    ) {
        return new DecisaoTermosInstalacao(
            id, instalacaoId, StatusDecisaoTermos.ACEITO, decididoEmLocal, termos, idiomaTermos, versaoAplicacao
        );
    }

    /** Cria a decisão de aceite a partir da referência e do idioma dos termos do trial. */
    public static DecisaoTermosInstalacao aceitar(
        UUID id,
        IdentificadorInstalacao instalacaoId,
        Instant decididoEmLocal,
        TermosTrial termos,
        String versaoAplicacao
    ) {
        // Checked here so a null TermosTrial fails with this message before referencia() is called
        // on it.
        Objects.requireNonNull(termos, "termos sao obrigatorios");
        return aceitar(
            id,
            instalacaoId,
            decididoEmLocal,
            termos.referencia(),
            termos.idioma(),
            versaoAplicacao
        );
    }

    /**
     * Sets the status to RECUSADO. Such a decision is rejected when it is used to create a
     * CadastroInstalacaoPendente.
     */
    public static DecisaoTermosInstalacao recusar(
        UUID id,
        IdentificadorInstalacao instalacaoId,
        Instant decididoEmLocal,
        ReferenciaTermos termos,
        String idiomaTermos,
        String versaoAplicacao
    ) {
        return new DecisaoTermosInstalacao(
            id, instalacaoId, StatusDecisaoTermos.RECUSADO, decididoEmLocal, termos, idiomaTermos, versaoAplicacao
        );
    }

    /** Cria a decisão de recusa a partir da referência e do idioma dos termos do trial. */
    public static DecisaoTermosInstalacao recusar(
        UUID id,
        IdentificadorInstalacao instalacaoId,
        Instant decididoEmLocal,
        TermosTrial termos,
        String versaoAplicacao
    ) {
        Objects.requireNonNull(termos, "termos sao obrigatorios");
        return recusar(
            id,
            instalacaoId,
            decididoEmLocal,
            termos.referencia(),
            termos.idioma(),
            versaoAplicacao
        );
    }

    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new NullPointerException(campo + " e obrigatorio");
        }
        return valor.trim();
    }

    /**
     * True only for ACEITO.
     */
    public boolean aceita() {
        return status == StatusDecisaoTermos.ACEITO;
    }
}
