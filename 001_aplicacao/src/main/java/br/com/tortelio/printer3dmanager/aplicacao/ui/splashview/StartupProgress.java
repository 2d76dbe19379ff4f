/*
 * Callback receiving a percentage and localized message per startup step.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

@FunctionalInterface
public interface StartupProgress {

    void update(int percentual, String mensagem);
}
