/*
 * Declares a single setter for a Runnable back-navigation callback.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui;

/** Views that notify a callback when the user navigates back. */
public interface BackableView {
    void setOnBack(Runnable onBack);
}
