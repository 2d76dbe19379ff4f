/*
 * Reads an installation-wide default language from a properties file beside a jpackage launcher.
 * Every failure yields an empty Optional, so I18n falls back to its own default: not packaged, a
 * bad path, a missing or unreadable file, or an unknown tag. Only path and read errors are logged.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

final class IdiomaPadraoInstalacao {

    static final String ARQUIVO = "idioma-padrao.properties";

    private static final Logger LOG = Logger.getLogger(IdiomaPadraoInstalacao.class.getName());
    static final String CHAVE = "idioma";

    private IdiomaPadraoInstalacao() {
    }

    static Optional<IdiomaAplicacao> ler() {
        // jpackage launchers set this property to the executable path; when the app runs any other
        // way it is absent and no file is looked up.
        String caminhoExecutavel = System.getProperty("jpackage.app-path");
        if (caminhoExecutavel == null || caminhoExecutavel.isBlank()) {
            return Optional.empty();
        }
        try {
            Path pastaInstalacao = Path.of(caminhoExecutavel).getParent();
            if (pastaInstalacao == null) {
                return Optional.empty();
            }
            // For example, a launcher at dir/launcher gives dir/app/idioma-padrao.properties.
            return ler(pastaInstalacao.resolve("app").resolve(ARQUIVO));
        } catch (InvalidPathException e) {
            LOG.log(Level.WARNING, "Caminho do executável inválido: " + caminhoExecutavel, e);
            return Optional.empty();
        }
    }

    static Optional<IdiomaAplicacao> ler(Path arquivo) {
        if (!Files.isRegularFile(arquivo)) {
            return Optional.empty();
        }
        Properties propriedades = new Properties();
        try (Reader leitor = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
            propriedades.load(leitor);
        } catch (IOException | IllegalArgumentException e) {
            LOG.log(Level.WARNING, "Não foi possível ler o idioma da instalação em " + arquivo, e);
            return Optional.empty();
        }
        // A missing key becomes an empty string and so an empty result; the value is trimmed
        // before matching.
        return IdiomaAplicacao.fromLanguageTag(propriedades.getProperty(CHAVE, "").trim());
    }
}
