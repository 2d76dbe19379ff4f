/*
 * Derives a stable machine fingerprint. On Windows it uses the registry MachineGuid read through
 * the reg command. Otherwise, or when that fails, it uses the lowercased host name. The source is
 * hashed with SHA-256 after a fixed prefix and returned as 64 lowercase hex characters. Holder
 * computes it once, on the first sha256() call, and JVM class initialisation makes that
 * thread-safe.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IdentificadorMaquina {
    private static final Pattern GUID = Pattern.compile("MachineGuid\\s+REG_SZ\\s+([0-9A-Fa-f-]{36})");
    private IdentificadorMaquina() {}

    static String sha256() { return Holder.VALOR; }

    static String sha256De(String origem) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("MP3D-MAQUINA:" + origem).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException impossivel) { throw new IllegalStateException(impossivel); }
    }

    static String guidDe(String saidaReg) {
        // Null or non-matching output gives an empty string, which origem treats as no GUID. A
        // match is lowercased, so differences in letter case give the same hash.
        Matcher encontrado = GUID.matcher(saidaReg == null ? "" : saidaReg);
        return encontrado.find() ? encontrado.group(1).toLowerCase(Locale.ROOT) : "";
    }

    private static String origem() {
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows")) {
            try {
                Process reg = new ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true).start();
                String saida = new String(reg.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Output is read to end of stream first. A process still running after five
                // seconds is ignored.
                if (reg.waitFor(5, TimeUnit.SECONDS)) {
                    String guid = guidDe(saida); if (!guid.isEmpty()) return guid;
                }
            } catch (IOException ignored) {} catch (InterruptedException interrompido) { Thread.currentThread().interrupt(); }
        }
        // This is reached when not on Windows, or on any reg failure, timeout or interruption. The
        // interrupt flag is restored before the fallback.
        try { return "host:" + InetAddress.getLocalHost().getHostName().toLowerCase(Locale.ROOT); }
        catch (IOException semHost) { return "host:desconhecido"; }
    }

    private static final class Holder { private static final String VALOR = sha256De(origem()); }
}
