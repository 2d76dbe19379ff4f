/*
 * Named unit of startup work with a localized description.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

public interface StartupTask {

    String description();

    void run();
}
