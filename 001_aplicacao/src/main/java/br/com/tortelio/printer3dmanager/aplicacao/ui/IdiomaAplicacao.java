/*
 * Lists the supported UI languages, each pairing a Locale parsed from its tag with a message key
 * for its display name, and maps locales or tags back to a language.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum IdiomaAplicacao {

    PORTUGUES_BRASIL("pt-BR", "idioma.pt_BR"),
    INGLES_REINO_UNIDO("en-GB", "idioma.en_GB"),
    ESPANHOL("es", "idioma.es"),
    FRANCES("fr", "idioma.fr");

    private final Locale locale;
    private final String nomeKey;

    IdiomaAplicacao(String languageTag, String nomeKey) {
        this.locale = Locale.forLanguageTag(languageTag);
        this.nomeKey = nomeKey;
    }

    public Locale locale() {
        return locale;
    }

    public String languageTag() {
        return locale.toLanguageTag();
    }

    public String nomeKey() {
        return nomeKey;
    }

    public static Optional<IdiomaAplicacao> from(Locale locale) {
        if (locale == null) {
            return Optional.empty();
        }
        // A null locale gives an empty result rather than throwing.
        return fromLanguageTag(locale.toLanguageTag());
    }

    public static Optional<IdiomaAplicacao> fromLanguageTag(String languageTag) {
        if (languageTag == null || languageTag.isBlank()) {
            return Optional.empty();
        }
        Locale candidate = Locale.forLanguageTag(languageTag);
        // Matching is by exact Locale equality after parsing, so "pt-br" finds PORTUGUES_BRASIL
        // but "en" or "en-US" find nothing.
        return Arrays.stream(values())
                .filter(idioma -> idioma.locale.equals(candidate))
                .findFirst();
    }
}
