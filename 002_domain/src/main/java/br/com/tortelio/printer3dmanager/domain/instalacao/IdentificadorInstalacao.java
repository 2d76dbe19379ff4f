/*
 * Wraps an installation id kept as fixed-width decimal text of a positive value that fits in 128
 * bits. toString hides the value, and valor() is the only way to read it.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Identificador opaco de uma instalação local. A representação textual desta
 * classe não expõe o valor e não deve ser substituída por ele em logs ou
 * interfaces.
 */
public final class IdentificadorInstalacao {

    /**
     * 2^128 − 1 has 39 decimal digits, so every accepted value must be zero-padded to this width;
     * the value 1 is 38 zeros followed by 1.
     */
    public static final int TAMANHO = 39;
    public static final BigInteger VALOR_MAXIMO =
        BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);
    private static final String REPRESENTACAO_PROTEGIDA =
        "IdentificadorInstalacao[PROTEGIDO]";

    private final String valor;

    private IdentificadorInstalacao(String valor) {
        this.valor = valor;
    }

    /**
     * Aceita somente o formato decimal de 39 dígitos. Requer um valor positivo
     * representável por 128 bits.
     */
    public static IdentificadorInstalacao de(String valor) {
        // Checking the length and ASCII digits first keeps signs, whitespace and non-ASCII digits
        // out before BigInteger parses the text.
        if (valor == null || valor.length() != TAMANHO
            || !valor.chars().allMatch(caractere -> caractere >= '0' && caractere <= '9')) {
            throw new IllegalArgumentException("Identificador de instalacao invalido");
        }

        BigInteger numero = new BigInteger(valor);
        // All zeros is rejected, and so is any 39-digit value above 2^128 − 1, for example 39
        // nines.
        if (numero.signum() <= 0 || numero.compareTo(VALOR_MAXIMO) > 0) {
            throw new IllegalArgumentException("Identificador de instalacao invalido");
        }
        // Stores the original text. Because every accepted string has exactly 39 digits, string
        // equality in equals matches numeric equality.
        return new IdentificadorInstalacao(valor);
    }

    public String valor() {
        return valor;
    }

    @Override
    public boolean equals(Object outro) {
        return this == outro
            || outro instanceof IdentificadorInstalacao identificador && valor.equals(identificador.valor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valor);
    }

    @Override
    public String toString() {
        return REPRESENTACAO_PROTEGIDA;
    }
}
