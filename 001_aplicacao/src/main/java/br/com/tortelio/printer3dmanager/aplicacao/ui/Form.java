/*
 * Contract for entry forms that show a bean of type T, where editability and validation depend on
 * the current Mode.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;

public interface Form<T> {
    void setupLayout();
    void clear();
    void setEditable(Mode mode);
    boolean onSalvar();
    String validateForm(Mode mode);
    void fill(T bean);
}
