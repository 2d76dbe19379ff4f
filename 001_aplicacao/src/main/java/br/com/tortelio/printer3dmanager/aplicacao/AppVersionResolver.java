/*
 * Resolves the application's own version once per run: the jar manifest's Implementation-Version
 * when the program runs from a packaged jar, otherwise the build version that Maven writes into the
 * filtered resource /app-versao.properties. The result is never blank and has at most 64
 * characters.
 */
package br.com.tortelio.printer3dmanager.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Versão da aplicação em execução.
 */
public final class AppVersionResolver {

    private static final String VERSAO = carregar();

    private AppVersionResolver() {
    }

    public static String resolve() {
        return VERSAO;
    }

    private static String carregar() {
        String versao = AppVersionResolver.class.getPackage().getImplementationVersion();
        if (versao == null || versao.isBlank()) {
            Properties propriedades = new Properties();
            try (InputStream entrada = AppVersionResolver.class.getResourceAsStream("/app-versao.properties")) {
                if (entrada != null) {
                    propriedades.load(entrada);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Falha ao ler a versão da aplicação", e);
            }
            versao = propriedades.getProperty("versao", "");
        }
        if (versao.isBlank() || versao.length() > 64 || versao.startsWith("@")) {
            throw new IllegalStateException("Versão da aplicação indisponível");
        }
        return versao.strip();
    }
}
