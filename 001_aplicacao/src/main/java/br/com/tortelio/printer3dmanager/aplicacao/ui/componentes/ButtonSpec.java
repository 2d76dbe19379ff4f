/*
 * Immutable settings for ButtonFactory.criar: which of the two layouts to use, the click action,
 * and an optional tooltip. The compact constructor rejects a null variant or action, so the
 * factory can use both without checks, while tooltip may be null. Both static factories set the
 * tooltip from the btn.novo key.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

/**
 * Especificação de configuração para criação de botões.
 *
 * <p>Define a variante visual, a ação executada ao clicar
 * e o tooltip associado ao botão.</p>
 *
 * @param variante define o estilo visual do botão
 * @param onAction ação executada ao clicar
 * @param tooltip tooltip exibido ao usuário
 */
public record ButtonSpec(ButtonSpec.Variante variante, Runnable onAction, String tooltip) {

    /**
     * Throws IllegalArgumentException, not NullPointerException; tooltip stays unchecked because
     * criar skips null or blank tooltips.
     */
    public ButtonSpec {
        if (variante == null) {
            throw new IllegalArgumentException("variante é obrigatória");
        }
        if (onAction == null) {
            throw new IllegalArgumentException("onAction é obrigatório");
        }
    }
    /**
     * Cria especificação de botão com texto e ícone.
     */
    public static ButtonSpec textoComIcone(Runnable onAction) {

        // The tooltip text is resolved through I18n when the spec is created, not when the button
        // is shown.
        return new ButtonSpec(
                Variante.TEXTO_COM_ICONE,
                onAction,
                I18n.get("btn.novo")
        );
    }

    /**
     * Cria especificação de botão compacto apenas com ícone.
     */
    public static ButtonSpec somenteIcone(Runnable onAction) {

        // Same tooltip as textoComIcone; only the variant differs.
        return new ButtonSpec(
                Variante.SOMENTE_ICONE,
                onAction,
                I18n.get("btn.novo")
        );
    }

    /**
     * Variantes visuais disponíveis para o botão.
     */
    public enum Variante {
        /**
         * criar must have a case for each constant, or it throws IllegalStateException.
         */
        TEXTO_COM_ICONE,
        SOMENTE_ICONE
    }
}
