/*
 * Wraps one calculation parameter as a table row whose JavaFX properties let a table bind to its
 * selection, typed text and numeric value. The constructor seeds the value from the domain
 * parameter and preselects default parameters. parseValue runs the supplied parser for the
 * parameter's type and stores only non-null results. The domain getters read straight through to
 * the wrapped parameter.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.parametros;

import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Linha de parâmetro com propriedades JavaFX para exibição e edição na tabela.
 * 
 * O campo {@code inputValue} mantém o texto digitado pelo usuário, e {@code valor} armazena o
 * {@link BigDecimal} parseado.
 *
 */
public class ParametroRow {

    /**
     * Never reassigned; id, description, type and group are read from it on every call, so they
     * reflect the domain object rather than a copy.
     */
    private final ParametroCalculo param;
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final StringProperty inputValue = new SimpleStringProperty("");
    private final ObjectProperty<BigDecimal> valor = new SimpleObjectProperty<>();

    /**
     * Receives the parameter's type and the raw text; a null result counts as a failed parse.
     */
    private final BiFunction<ParametroTipo, String, BigDecimal> parser;

    public ParametroRow(ParametroCalculo param, BiFunction<ParametroTipo, String, BigDecimal> parser) {
        this.param = Objects.requireNonNull(param, "param é obrigatório");
        this.parser = Objects.requireNonNull(parser, "parser é obrigatório");
        // The value starts from the domain value while inputValue stays empty, so the two differ
        // until the text is set.
        valor.set(param.valor());
        if (param.isDefault()) {
            selected.set(true); // default começa selecionado
        }
    }

    /** Retorna o valor parseado atual (pode ser null). */
    public BigDecimal getParsedOrNull() {
        return valor.get();
    }

    /** Faz o parse do texto bruto e armazena o resultado em {@code valor}. */
    public BigDecimal parseValue(String raw) {
        BigDecimal parsed = parser.apply(param.tipo(), raw);
        // On a null result the previous value is kept: a row holding 10 still holds 10 after
        // unparseable text, though the caller gets null back.
        if (parsed != null) {
            setValor(parsed);
        }
        return parsed;
    }

    // -- Propriedades / Getters / Setters --

    public BigDecimal getValor() { return valor.get(); }
    public void setValor(BigDecimal v) { valor.set(v); }
    public ObjectProperty<BigDecimal> valorProperty() { return valor; }

    public String getInputValue() { return inputValue.get(); }
    public void setInputValue(String v) { inputValue.set(v); }
    public StringProperty inputValueProperty() { return inputValue; }

    public boolean isSelected() { return selected.get(); }
    public BooleanProperty selectedProperty() { return selected; }

    // -- Acesso ao domínio --

    public ParametroCalculo param() { return param; }
    public UUID getId() { return param.id(); }
    public String getDescricao() { return param.descricao(); }
    public ParametroTipo getTipo() { return param.tipo(); }
    public boolean isDefault() { return param.isDefault(); }
    public GrupoParametroCalculo getGrupo() { return param.grupo(); }
    /**
     * A missing group yields an empty label, so the column shows blank.
     */
    public String getGrupoLabel() { return param.grupo() != null ? param.grupo().toString() : ""; }
}
