/*
 * Keeps a `BigDecimal` value property in step with a money text formatter. Every value that enters
 * from either side is normalized to two decimal places, and null becomes zero.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.helper.MoneyTextFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class MoneyField extends TextField {

    private final TextFormatter<BigDecimal> formatter = MoneyTextFormatter.brl();
    private final ObjectProperty<BigDecimal> value = new SimpleObjectProperty<>(BigDecimal.ZERO);

    public MoneyField() {
        this(BigDecimal.ZERO);
    }

    public MoneyField(BigDecimal initialValue) {
        setTextFormatter(formatter);

        // sincroniza formatter <-> property
        formatter.valueProperty().addListener((obs, oldV, newV) -> value.set(normalize(newV)));
        // Both listeners normalize, so the echo from one side carries the same two-decimal value
        // and the round trip settles instead of looping.
        value.addListener((obs, oldV, newV) -> formatter.setValue(normalize(newV)));

        // seta valor inicial já formatado
        setValue(initialValue);
    }

    public final ObjectProperty<BigDecimal> valueProperty() {
        return value;
    }

    public final BigDecimal getValue() {
        return value.get();
    }

    public final void setValue(BigDecimal v) {
        value.set(normalize(v));
    }

    private static BigDecimal normalize(BigDecimal v) {
        // Truncates rather than rounds, so 12.349 becomes 12.34 and −1.999 becomes −1.99; null
        // becomes 0.00.
        return Objects.requireNonNullElse(v, BigDecimal.ZERO).setScale(2, RoundingMode.DOWN);
    }
}
