/*
 * Builds every on-disk location of the application from one base directory taken from
 * app.storage.base-dir. Per-product paths are built by chaining produtosDir, produtoDir, then
 * imagensDir or impressaoDir, so changing one level moves everything below it. The methods only
 * compose Path objects and never create or check folders, so callers must create directories
 * before writing into them.
 */
package br.com.tortelio.printer3dmanager.infrastructure.config;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Resolve todos os caminhos de armazenamento em disco a partir de um único diretório base,
 * injetado via propriedade {@code app.storage.base-dir}.
 *
 * <p>Layout resultante:</p>
 * <pre>
 * {baseDir}/
 *   printer3d-manager.db                        ← banco de dados
 *   logs/
 *   produtos/
 *     {uuid}/
 *       imagens/                                ← fotos do produto
 *       impressao/
 *         print.3mf                            ← arquivo 3MF
 * </pre>
 */
@Component
public final class AppStoragePaths {

    private final Path baseDir;

    public AppStoragePaths(@Value("${app.storage.base-dir}") String baseDir) {
        // A missing property value fails here with a NullPointerException at bean creation. A
        // relative value is kept relative and resolves against the process working directory.
        this.baseDir = Path.of(Objects.requireNonNull(baseDir));
    }

    public Path baseDir() {
        return baseDir;
    }

    public Path produtosDir() {
        return baseDir.resolve("produtos");
    }

    /**
     * Example: for UUID 123e4567-e89b-12d3-a456-426614174000 this gives
     * {baseDir}/produtos/123e4567-e89b-12d3-a456-426614174000.
     */
    public Path produtoDir(UUID produtoUuid) {
        return produtosDir().resolve(produtoUuid.toString());
    }

    public Path imagensDir(UUID produtoUuid) {
        return produtoDir(produtoUuid).resolve("imagens");
    }

    public Path impressaoDir(UUID produtoUuid) {
        return produtoDir(produtoUuid).resolve("impressao");
    }

    public Path print3mf(UUID produtoUuid) {
        return impressaoDir(produtoUuid).resolve("print.3mf");
    }

    /**
     * Converte caminho absoluto do sistema de arquivos em caminho relativo à pasta base, com barras normalizadas.
     */
    public String relativizar(Path absoluto) {
        // Both sides are made absolute first, so a relative baseDir still matches. Example: base
        // /data/app and /data/app/produtos/x/imagens/a.png give "produtos/x/imagens/a.png". A path
        // outside the base yields ".." segments. On Windows, a different root makes relativize
        // throw IllegalArgumentException.
        return baseDir.toAbsolutePath()
                .relativize(absoluto.toAbsolutePath())
                .toString()
                .replace("\\", "/");
    }

    public Path databaseFile() {
        return baseDir.resolve("printer3d-manager.db");
    }

    public Path logsDir() {
        return baseDir.resolve("logs");
    }

}
