/*
 * Keeps the active language and its message bundle in one atomic state and turns message keys into
 * UI text. At class load the language comes from the saved user preference, then the installation
 * default, then Brazilian Portuguese. setLocale replaces the language and bundle together, while
 * savePreferredLanguage only persists a choice. Lookups never throw on a missing key; they log it
 * and return fallback text.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui;

import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public final class I18n {

    private static final Logger LOG = Logger.getLogger(I18n.class.getName());
    private static final String BUNDLE_NAME = "messages/messages";
    private static final String PREFERENCE_KEY = "ui.language";
    private static final String UNAVAILABLE_MESSAGE_KEY = "erro.mensagem.indisponivel";
    private static final IdiomaAplicacao DEFAULT_LANGUAGE = IdiomaAplicacao.PORTUGUES_BRASIL;
    /**
     * Without system fallback, a language that lacks its own properties file resolves to the base
     * bundle, not to one picked by the JVM default locale.
     */
    private static final ResourceBundle.Control NO_SYSTEM_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(I18n.class);
    /**
     * Language and bundle are replaced together as one record, so a reader never pairs one
     * language with another language's bundle.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>();

    static {
        STATE.set(load(getPreferredLanguage()));
    }

    private I18n() {
    }

    /**
     * Only the four supported languages are accepted; for example Locale.GERMAN throws
     * IllegalArgumentException before the state is touched.
     */
    public static void setLocale(Locale locale) {
        IdiomaAplicacao language = IdiomaAplicacao.from(locale)
                .orElseThrow(() -> new IllegalArgumentException("Locale não suportado: " + locale));
        STATE.set(load(language));
    }

    public static Locale getLocale() {
        return STATE.get().language().locale();
    }

    public static IdiomaAplicacao getLanguage() {
        return STATE.get().language();
    }

    public static void savePreferredLanguage(IdiomaAplicacao language) {
        PREFERENCES.put(PREFERENCE_KEY, Objects.requireNonNull(language, "language").languageTag());
    }

    public static IdiomaAplicacao getPreferredLanguage() {
        return IdiomaAplicacao.fromLanguageTag(PREFERENCES.get(PREFERENCE_KEY, ""))
                .or(IdiomaPadraoInstalacao::ler)
                .orElse(DEFAULT_LANGUAGE);
    }

    public static String get(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        try {
            return STATE.get().bundle().getString(key);
        } catch (MissingResourceException e) {
            return unavailable(key, e);
        }
    }

    public static String get(String key, Object... params) {
        if (key == null || key.isBlank()) {
            return "";
        }
        try {
            // State is read once, so the message and the locale used to format numbers in it come
            // from the same language.
            State state = STATE.get();
            String message = state.bundle().getString(key);
            // Without arguments the raw text is returned, so MessageFormat quoting such as doubled
            // apostrophes is only unescaped when arguments are given.
            if (params == null || params.length <= 0) {
                return message;
            }
            return new MessageFormat(message, state.language().locale()).format(params);
        } catch (MissingResourceException e) {
            return unavailable(key, e);
        }
    }

    public static boolean has(String key) {
        return key != null && !key.isBlank() && STATE.get().bundle().containsKey(key);
    }

    public static String message(Throwable error) {
        // Walks the cause chain and uses the first ErroLocalizavel, with its code as the key and
        // its arguments as parameters; if none is found, the generic unexpected-error key is used.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof ErroLocalizavel localizable) {
                return get(localizable.codigo(), localizable.argumentos());
            }
        }
        return get("erro.inesperado");
    }

    private static State load(IdiomaAplicacao language) {
        ResourceBundle bundle = ResourceBundle.getBundle(
                BUNDLE_NAME, language.locale(), I18n.class.getClassLoader(), NO_SYSTEM_FALLBACK);
        return new State(language, bundle);
    }

    private static String unavailable(String missingKey, MissingResourceException cause) {
        LOG.log(Level.SEVERE, "Chave i18n ausente: " + missingKey, cause);
        try {
            return STATE.get().bundle().getString(UNAVAILABLE_MESSAGE_KEY);
        } catch (MissingResourceException fallbackFailure) {
            // The literal text is the last resort, used only when the unavailable-message key is
            // missing as well.
            LOG.log(Level.SEVERE, "Fallback i18n ausente: " + UNAVAILABLE_MESSAGE_KEY, fallbackFailure);
            return "Mensagem indisponível";
        }
    }

    private record State(IdiomaAplicacao language, ResourceBundle bundle) {
    }
}
