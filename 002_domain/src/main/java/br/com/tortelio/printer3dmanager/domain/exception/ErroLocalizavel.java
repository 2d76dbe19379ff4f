/*
 * Describes an error as a message code plus arguments, with no arguments by default.
 */
package br.com.tortelio.printer3dmanager.domain.exception;

public interface ErroLocalizavel {

    String codigo();

    default Object[] argumentos() {
        return new Object[0];
    }
}
