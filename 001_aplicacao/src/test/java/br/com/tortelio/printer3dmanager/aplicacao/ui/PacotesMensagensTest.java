/*
 * The languages the program offers (job W18 and the restart in that language): each language file
 * holds every key of the base bundle with the same {n} placeholders, and I18n loads it for its
 * language.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PacotesMensagensTest {

    private static final Pattern MARCADOR = Pattern.compile("\\{(\\d+)");

    private static Properties carregar(String nome) throws Exception {
        Properties mensagens = new Properties();
        try (InputStream entrada = PacotesMensagensTest.class.getResourceAsStream("/messages/" + nome + ".properties")) {
            // Captures only the digits after an opening brace, so "{0}" and "{1,number}" yield "0"
            // and "1", and any format after the comma is not compared.
            mensagens.load(new InputStreamReader(entrada, StandardCharsets.UTF_8));
        }
        return mensagens;
    }

    private static TreeSet<String> marcadores(String texto) {
        // Collects the indexes into a set, so order and repeats are ignored: "{0} de {0}" and
        // "{0}" both give [0].
        TreeSet<String> encontrados = new TreeSet<>();
        MARCADOR.matcher(texto).results().forEach(m -> encontrados.add(m.group(1)));
        return encontrados;
    }

    @Test
    void cadaIdiomaTemTodasAsChavesComOsMesmosMarcadores() throws Exception {
        Properties base = carregar("messages");
        for (IdiomaAplicacao idioma : IdiomaAplicacao.values()) {
            // The base file is the reference every other language is compared with, so this
            // language gets no file of its own here.
            if (idioma == IdiomaAplicacao.PORTUGUES_BRASIL) {
                continue;
            }
            Properties traducao = carregar("messages_" + idioma.locale().toString());
            // Key sets must match both ways: a missing key or an extra key fails, labeled with the
            // language.
            assertThat(traducao.stringPropertyNames()).as(idioma.name()).isEqualTo(base.stringPropertyNames());
            for (String chave : base.stringPropertyNames()) {
                assertThat(marcadores(traducao.getProperty(chave))).as(idioma + " " + chave)
                        .isEqualTo(marcadores(base.getProperty(chave)));
            }
        }
    }

    @Test
    void i18nUsaOPacoteDoIdiomaEscolhido() {
        // I18n keeps its locale as shared state, so the previous one is saved and restored in
        // finally for the other tests.
        var anterior = I18n.getLocale();
        try {
            I18n.setLocale(IdiomaAplicacao.INGLES_REINO_UNIDO.locale());
            String ingles = I18n.get("workspaceView.productsMenu");
            I18n.setLocale(IdiomaAplicacao.PORTUGUES_BRASIL.locale());
            assertThat(ingles).isNotEqualTo(I18n.get("workspaceView.productsMenu"));
        } finally {
            I18n.setLocale(anterior);
        }
    }
}
