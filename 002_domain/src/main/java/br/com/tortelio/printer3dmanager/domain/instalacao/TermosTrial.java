/*
 * Couples a terms reference with its language and Markdown text. Construction is refused unless
 * the SHA-256 of the text, encoded as UTF-8 and written in lower-case hex, equals the digest
 * stored in the reference.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

public record TermosTrial(ReferenciaTermos referencia, String idioma, String conteudoMarkdown) {
    public TermosTrial {
        Objects.requireNonNull(referencia, "referencia e obrigatoria");
        // The language is trimmed here because the local helper returns its input untrimmed. The
        // Markdown body is kept exactly as given, since trimming it would change the digest.
        idioma = textoObrigatorio(idioma, "idioma").trim();
        conteudoMarkdown = textoObrigatorio(conteudoMarkdown, "conteudoMarkdown");
        String hashCalculado = calcularSha256(conteudoMarkdown);
        // HexFormat writes lower case, which matches the normalised reference. Both strings are
        // compared as ASCII bytes with MessageDigest.isEqual, so a single differing character
        // makes construction fail.
        if (!java.security.MessageDigest.isEqual(
                hashCalculado.getBytes(StandardCharsets.US_ASCII),
                referencia.hashConteudoSha256().getBytes(StandardCharsets.US_ASCII))) {
            throw new ValidacaoDominioException("erro.instalacao.termos.conteudoDivergente");
        }
    }

    private static String calcularSha256(String conteudo) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] resumo = sha256.digest(conteudo.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(resumo);
        } catch (NoSuchAlgorithmException excecao) {
            throw new IllegalStateException("SHA-256 indisponivel na plataforma", excecao);
        }
    }

    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new NullPointerException(campo + " e obrigatorio");
        }
        return valor;
    }
}
