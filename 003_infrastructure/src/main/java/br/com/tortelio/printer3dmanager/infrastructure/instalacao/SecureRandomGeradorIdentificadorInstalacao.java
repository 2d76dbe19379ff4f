/*
 * Produces installation identifiers from 128 random bits, written as a 39-digit zero-padded
 * decimal string.
 */
package br.com.tortelio.printer3dmanager.infrastructure.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.GeradorIdentificadorInstalacao;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Objects;

public final class SecureRandomGeradorIdentificadorInstalacao implements GeradorIdentificadorInstalacao {
    private final SecureRandom random;

    public SecureRandomGeradorIdentificadorInstalacao() {
        this(new SecureRandom());
    }

    SecureRandomGeradorIdentificadorInstalacao(SecureRandom random) {
        this.random = Objects.requireNonNull(random);
    }

    public IdentificadorInstalacao gerar() {
        byte[] bytes = new byte[16];
        BigInteger numero;
        do {
            random.nextBytes(bytes);
            numero = new BigInteger(1, bytes);
        } while (numero.signum() == 0);
        String decimal = numero.toString(10);
        return IdentificadorInstalacao.de("0".repeat(39 - decimal.length()) + decimal);
    }
}
