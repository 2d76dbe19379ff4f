/*
 * Wraps a technical credential's bytes, enforcing a minimum length and keeping the array private
 * by copying it on the way in and on the way out.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Credencial técnica de uma instalação. Ela nunca deve ser exibida ao usuário
 * nem transmitida em logs ou mensagens de erro.
 */
public final class CredencialTecnicaInstalacao {

    public static final int TAMANHO_MINIMO = 32;
    private static final String REPRESENTACAO_PROTEGIDA =
        "CredencialTecnicaInstalacao[PROTEGIDA]";

    private final byte[] valor;

    private CredencialTecnicaInstalacao(byte[] valor) {
        this.valor = valor;
    }

    public static CredencialTecnicaInstalacao de(byte[] valor) {
        // Anything under TAMANHO_MINIMO bytes is rejected: a 31-byte array fails and a 32-byte one
        // passes.
        if (valor == null || valor.length < TAMANHO_MINIMO) {
            throw new ValidacaoDominioException("erro.instalacao.credencial.invalida");
        }
        return new CredencialTecnicaInstalacao(valor.clone());
    }

    public byte[] valor() {
        return valor.clone();
    }

    @Override
    public boolean equals(Object outro) {
        // MessageDigest.isEqual compares contents in time that doesn't depend on where the bytes
        // first differ.
        return this == outro
            || outro instanceof CredencialTecnicaInstalacao credencial
                && MessageDigest.isEqual(valor, credencial.valor);
    }

    @Override
    public int hashCode() {
        // Based on content, consistent with equals.
        return Arrays.hashCode(valor);
    }

    @Override
    public String toString() {
        // Records that hold this credential print this fixed text instead of the bytes.
        return REPRESENTACAO_PROTEGIDA;
    }
}
