/*
 * Bytes kept in one file under the storage folder, readable and writable by the user alone where
 * the file system has POSIX permissions. gravar replaces the file atomically; ler returns a fresh
 * copy of what was written, or empty when nothing was.
 */
package br.com.tortelio.printer3dmanager.infrastructure.instalacao;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Objects;
import java.util.Optional;

public final class ArmazenamentoProtegido {

    private final Path arquivo;

    public ArmazenamentoProtegido(Path arquivo) {
        this.arquivo = Objects.requireNonNull(arquivo, "arquivo e obrigatorio");
    }

    public void gravar(byte[] conteudo) {
        try {
            Files.createDirectories(arquivo.getParent());
            Path temporario = Files.createTempFile(arquivo.getParent(), ".protegido", ".tmp");
            restringirAoUsuario(temporario);
            Files.write(temporario, conteudo);
            Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new FalhaArmazenamentoInstalacaoException(
                    FalhaArmazenamentoInstalacaoException.Motivo.INDISPONIVEL, "LIC-INST-012", e);
        }
    }

    public Optional<byte[]> ler() {
        try {
            return Files.exists(arquivo) ? Optional.of(Files.readAllBytes(arquivo)) : Optional.empty();
        } catch (IOException e) {
            throw new FalhaArmazenamentoInstalacaoException(
                    FalhaArmazenamentoInstalacaoException.Motivo.INDISPONIVEL, "LIC-INST-012", e);
        }
    }

    private static void restringirAoUsuario(Path caminho) throws IOException {
        if (Files.getFileStore(caminho).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(caminho, PosixFilePermissions.fromString("rw-------"));
        } else {
            caminho.toFile().setReadable(false, false);
            caminho.toFile().setReadable(true, true);
        }
    }
}
