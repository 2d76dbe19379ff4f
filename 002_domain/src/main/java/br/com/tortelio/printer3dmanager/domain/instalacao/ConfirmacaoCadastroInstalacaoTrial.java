/*
 * Holds the confirmation of an installation's trial registration and checks it against the local
 * terms decision through correspondeA.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import java.time.Instant;
import java.util.Objects;

/** Confirmação do cadastro trial de uma instalação. */
public record ConfirmacaoCadastroInstalacaoTrial(
    IdentificadorInstalacao instalacaoId,
    String plataforma,
    String versaoAplicacao,
    Instant registradaEm,
    ReferenciaTermos termosAceitos,
    ConcessaoTrial concessaoTrial
) {

    /**
     * Both strings are trimmed here, and the decision trims its own, so later comparisons ignore
     * surrounding spaces. A blank value fails as NullPointerException.
     */
    public ConfirmacaoCadastroInstalacaoTrial {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        plataforma = textoObrigatorio(plataforma, "plataforma");
        versaoAplicacao = textoObrigatorio(versaoAplicacao, "versaoAplicacao");
        Objects.requireNonNull(registradaEm, "registradaEm e obrigatorio");
        Objects.requireNonNull(termosAceitos, "termosAceitos sao obrigatorios");
        Objects.requireNonNull(concessaoTrial, "concessaoTrial e obrigatoria");
    }

    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new NullPointerException(campo + " e obrigatorio");
        }
        return valor.trim();
    }

    /**
     * Matches only on installation id, terms reference and application version. The decision's
     * status, language and instant play no part, and CadastroInstalacaoPendente.confirmar compares
     * the platform separately.
     */
    public boolean correspondeA(DecisaoTermosInstalacao decisao) {
        Objects.requireNonNull(decisao, "decisao e obrigatoria");
        return instalacaoId.equals(decisao.instalacaoId())
            && termosAceitos.equals(decisao.termos())
            && versaoAplicacao.equals(decisao.versaoAplicacao());
    }
}
