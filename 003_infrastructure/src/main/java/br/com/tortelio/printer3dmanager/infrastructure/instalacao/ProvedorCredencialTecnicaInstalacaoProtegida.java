/*
 * Issues and looks up a per-installation technical credential made of random bytes, kept in a
 * protected store chosen by a digest of the installation id and a destination. Both lookups go
 * through chave, so the same pair always reaches the same store. obterOuCriar returns the stored
 * credential if there is one. Otherwise it generates new bytes, writes them, reads them back and
 * returns them only if the read matches. Every byte buffer it handles is zeroed before it exits.
 */
package br.com.tortelio.printer3dmanager.infrastructure.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.CredencialTecnicaInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ProvedorCredencialTecnicaInstalacaoProtegida implements CredencialTecnicaInstalacaoStore {
    private static final int TAMANHO_CREDENCIAL = 32;

    /**
     * Given a key, returns the protected store for it; it is applied afresh on every lookup and
     * every creation.
     */
    private final Function<String, ArmazenamentoProtegido> armazenamentos;
    private final SecureRandom secureRandom;
    /**
     * One lock object per key, created on first use and kept, so threads asking for the same key
     * share a monitor while different keys do not block each other.
     */
    private final ConcurrentHashMap<String, Object> monitores = new ConcurrentHashMap<>();

    ProvedorCredencialTecnicaInstalacaoProtegida(
            Function<String, ArmazenamentoProtegido> armazenamentos,
            SecureRandom secureRandom) {
        this.armazenamentos = Objects.requireNonNull(armazenamentos, "armazenamentos e obrigatorio");
        this.secureRandom = Objects.requireNonNull(secureRandom, "secureRandom e obrigatorio");
    }

    /**
     * Key is the lowercase hex SHA-256 of the id value, a NUL separator and the trimmed
     * destination, always 64 characters; " caixa " and "caixa" give the same key, and a null or
     * blank destination is rejected before hashing.
     */
    private static String chave(IdentificadorInstalacao instalacaoId, String destino) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        if (destino == null || destino.isBlank()) {
            throw new IllegalArgumentException("destino e obrigatorio");
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] material = (instalacaoId.valor() + "\0" + destino.trim()).getBytes(StandardCharsets.UTF_8);
            return HexFormat.of().formatHex(sha256.digest(material));
        } catch (NoSuchAlgorithmException impossivel) {
            throw new IllegalStateException("SHA-256 indisponivel", impossivel);
        }
    }

    public CredencialTecnicaInstalacao obterOuCriar(IdentificadorInstalacao instalacaoId, String destino) {
        String chave = chave(instalacaoId, destino);
        // Holding the key's monitor makes check-then-create atomic among callers of this method,
        // so two concurrent first calls cannot each store a different credential.
        synchronized (monitores.computeIfAbsent(chave, ignorada -> new Object())) {
            Optional<CredencialTecnicaInstalacao> existente = consultar(chave);
            if (existente.isPresent()) {
                return existente.orElseThrow();
            }
            byte[] valor = new byte[TAMANHO_CREDENCIAL];
            secureRandom.nextBytes(valor);
            try {
                ArmazenamentoProtegido armazenamento = armazenamentos.apply(chave);
                armazenamento.gravar(valor);
                // A missing read-back or a constant-time mismatch raises the CORROMPIDO failure
                // instead of returning bytes that were not stored.
                byte[] confirmado = armazenamento.ler()
                        .orElseThrow(() -> new FalhaArmazenamentoInstalacaoException(
                                FalhaArmazenamentoInstalacaoException.Motivo.CORROMPIDO,
                                "LIC-INST-006"));
                try {
                    if (!MessageDigest.isEqual(valor, confirmado)) {
                        throw new FalhaArmazenamentoInstalacaoException(
                                FalhaArmazenamentoInstalacaoException.Motivo.CORROMPIDO,
                                "LIC-INST-006");
                    }
                    return CredencialTecnicaInstalacao.de(valor);
                } finally {
                    Arrays.fill(confirmado, (byte) 0);
                }
            } finally {
                Arrays.fill(valor, (byte) 0);
            }
        }
    }

    @Override
    public Optional<CredencialTecnicaInstalacao> consultar(IdentificadorInstalacao instalacaoId, String destino) {
        return consultar(chave(instalacaoId, destino));
    }

    private Optional<CredencialTecnicaInstalacao> consultar(String chave) {
        // Unlocked read; the returned bytes are wiped once the credential has been built from
        // them.
        Optional<byte[]> encontrado = armazenamentos.apply(chave).ler();
        if (encontrado.isEmpty()) {
            return Optional.empty();
        }
        byte[] valor = encontrado.orElseThrow();
        try {
            return Optional.of(CredencialTecnicaInstalacao.de(valor));
        } finally {
            Arrays.fill(valor, (byte) 0);
        }
    }
}
