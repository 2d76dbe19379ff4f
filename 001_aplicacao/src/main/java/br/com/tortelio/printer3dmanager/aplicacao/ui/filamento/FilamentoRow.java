/*
 * Holds one filament's id, brand, price and color as JavaFX properties, so table columns can bind
 * to them and update when they change.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.filamento;

import java.math.BigDecimal;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FilamentoRow {
    private final ObjectProperty<UUID> id = new SimpleObjectProperty<>();
    private final StringProperty marca = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> valor = new SimpleObjectProperty<>();
    private final StringProperty cor = new SimpleStringProperty();

    /**
     * Only the id has plain get and set accessors; the other fields are reached only through their
     * property objects.
     */
    public UUID getId() {
        return id.get();
    }

    public void setId(UUID v) {
        id.set(v);
    }

    public ObjectProperty<UUID> idProperty() {
        return id;
    }

    public StringProperty marcaProperty() {
        return marca;
    }

    public ObjectProperty<BigDecimal> valorProperty() {
        return valor;
    }

    public StringProperty corProperty() {
        return cor;
    }
}
