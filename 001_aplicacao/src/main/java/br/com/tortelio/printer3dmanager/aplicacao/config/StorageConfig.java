/*
 * Resolves the single base directory for local application files and ensures it exists before any
 * bean that takes this Path is built.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.orm.jpa.EntityManagerFactoryDependsOnPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuração do diretório base para o armazenamento local de arquivos da aplicação.
 *
 * <p>O diretório base pode ser sobrescrito por {@code app.storage.base-dir}. Por padrão,
 * utiliza {@code ${user.home}/MakerProfit3D}.</p>
 */
@Configuration
public class StorageConfig {

    /**
     * Cria o diretório base dos arquivos locais da aplicação caso não exista.
     *
     * @param configured caminho informado via {@code app.storage.base-dir} (opcional).
     * @return caminho do diretório base.
     */
    @Bean
    public Path appBaseDir(@Value("${app.storage.base-dir:}") String configured) {
        // The property defaults to empty, so when it is unset or whitespace-only the directory
        // falls back to MakerProfit3D under the user's home folder.
        Path base = (configured != null && !configured.isBlank())
                ? Path.of(configured)
                : Path.of(System.getProperty("user.home"), "MakerProfit3D");
        try {
            Files.createDirectories(base);
        } catch (Exception e) {
            // Wrapping the error stops context startup, so the application never runs without a
            // usable storage root.
            throw new IllegalStateException("Falha ao criar diretório base de storage: " + base, e);
        }
        return base;
    }

    /**
     * O banco SQLite fica no diretório base: o JPA só abre a conexão depois de criado o diretório.
     */
    @Configuration
    static class BancoAposDiretorioBase extends EntityManagerFactoryDependsOnPostProcessor {

        BancoAposDiretorioBase() {
            super("appBaseDir");
        }
    }
}
