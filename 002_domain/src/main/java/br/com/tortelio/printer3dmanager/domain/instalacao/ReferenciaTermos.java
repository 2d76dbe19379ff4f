/*
 * Checks and normalises the identity of a terms document: product, version, content reference and
 * the SHA-256 hex digest of the content, which TermosTrial later compares with the actual text.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.util.Locale;
import java.util.regex.Pattern;

public record ReferenciaTermos(
        String produto,
        String versao,
        String hashConteudoSha256,
        String referenciaConteudo
) {
    private static final Pattern SHA_256_HEXADECIMAL = Pattern.compile("[0-9a-f]{64}");

    /**
     * Every field is trimmed first, and a null or blank field throws NullPointerException. The
     * length limits and the digest pattern then run on the trimmed values, so a hash with
     * surrounding spaces or upper-case letters is accepted once it has been lowered.
     */
    public ReferenciaTermos {
        produto = textoObrigatorio(produto, "produto");
        versao = textoObrigatorio(versao, "versao");
        referenciaConteudo = textoObrigatorio(referenciaConteudo, "referenciaConteudo");
        hashConteudoSha256 = textoObrigatorio(hashConteudoSha256, "hashConteudoSha256")
                .toLowerCase(Locale.ROOT);
        if (produto.length() > 64) {
            throw erro("erro.instalacao.termos.produtoInvalido");
        }
        if (referenciaConteudo.length() > 512) {
            throw erro("erro.instalacao.termos.referenciaInvalida");
        }
        if (!SHA_256_HEXADECIMAL.matcher(hashConteudoSha256).matches()) {
            throw erro("erro.instalacao.termos.hashInvalido");
        }
    }

    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new NullPointerException(campo + " e obrigatorio");
        }
        return valor.trim();
    }

    private static ValidacaoDominioException erro(String codigo) {
        return new ValidacaoDominioException(codigo);
    }
}
