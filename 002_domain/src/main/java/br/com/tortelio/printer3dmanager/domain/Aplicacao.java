/*
 * Holds two fixed display strings, the application name and its subtitle, returned by static
 * getters.
 */
package br.com.tortelio.printer3dmanager.domain;

public abstract class Aplicacao {

    public static String getNome() {
        return "Maker Profit 3D";
    }

    public static String getSubtitle() {
        return "3D Business Hub";
    }

}
