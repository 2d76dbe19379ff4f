/*
 * Input for recording the acceptance of trial terms. The compact constructor rejects a null id or
 * terms and blank text fields, and stores the text fields trimmed.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.TermosTrial;

import java.util.Objects;

public record RegistrarAceiteTermosInput(
        IdentificadorInstalacao instalacaoId,
        TermosTrial termos,
        String versaoAplicacao,
        String plataforma,
        String destino) {

    /**
     * Reassigning the parameters in the compact constructor makes the record store the trimmed
     * values, so versaoAplicacao " 1.0 " is kept as "1.0".
     */
    public RegistrarAceiteTermosInput {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        Objects.requireNonNull(termos, "termos sao obrigatorios");
        versaoAplicacao = textoObrigatorio(versaoAplicacao, "versaoAplicacao");
        plataforma = textoObrigatorio(plataforma, "plataforma");
        destino = textoObrigatorio(destino, "destino");
    }

    /**
     * Throws IllegalArgumentException naming the field for null, empty or whitespace-only text.
     */
    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException(campo + " e obrigatorio");
        }
        return valor.trim();
    }
}
