/*
 * Carries a validation failure as a message code plus format arguments, so callers can localize it
 * through ErroLocalizavel while it is still an IllegalArgumentException.
 */
package br.com.tortelio.printer3dmanager.domain.exception;

import java.util.Objects;

public class ValidacaoDominioException extends IllegalArgumentException implements ErroLocalizavel {

    private final String codigo;
    private final Object[] argumentos;

    public ValidacaoDominioException(String codigo, Object... argumentos) {
        // The code is also the exception message, and a null code fails here before any field is
        // set.
        super(Objects.requireNonNull(codigo, "código da validação é obrigatório"));
        this.codigo = codigo;
        // A null varargs array becomes an empty one, and the array is cloned so the caller's later
        // changes don't reach the stored arguments.
        this.argumentos = argumentos == null
            ? new Object[0]
            : argumentos.clone();
    }

    @Override
    public String codigo() {
        return codigo;
    }

    @Override
    public Object[] argumentos() {
        // Returns a fresh copy on each call so callers can't change the stored array.
        return argumentos.clone();
    }
}
