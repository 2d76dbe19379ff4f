/*
 * Wraps a normalised licence key; toString always prints a fixed placeholder, and only valor()
 * exposes the text.
 */
package br.com.tortelio.printer3dmanager.domain.licenciamento;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.util.Locale;

public final class ChaveLicenca {
    private static final String REPRESENTACAO_PROTEGIDA = "ChaveLicenca[PROTEGIDA]";

    private final String valor;

    private ChaveLicenca(String valor) {
        this.valor = valor;
    }

    public static ChaveLicenca de(String valor) {
        if (valor == null || valor.isBlank()) {
            throw new ValidacaoDominioException("erro.licenca.chave.obrigatoria");
        }
        // Surrounding whitespace is stripped and letters are upper-cased before matching. For
        // example, " abcd-1234-efgh-5678 " becomes "ABCD-1234-EFGH-5678": 19 characters of A–Z,
        // digits and hyphens, within the 16 to 128 allowed.
        String normalizada = valor.strip().toUpperCase(Locale.ROOT);
        if (!normalizada.matches("[A-Z0-9-]{16,128}")) {
            throw new ValidacaoDominioException("erro.licenca.chave.invalida");
        }
        return new ChaveLicenca(normalizada);
    }

    public String valor() {
        return valor;
    }

    @Override
    public String toString() {
        return REPRESENTACAO_PROTEGIDA;
    }
}
