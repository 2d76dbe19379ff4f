/*
 * Holds one packaging record as JavaFX properties so that table columns can observe and display
 * its values. EmbalagensPane fills an instance from a domain Embalagem. It reads the values back
 * through the getters when a row is opened for editing. valor starts at BigDecimal.ZERO rather
 * than null.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem;

import java.math.BigDecimal;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class EmbalagemRow {
    /**
     * The id has no public property setter. It is written only through setId().
     */
    private final ObjectProperty<UUID> id = new SimpleObjectProperty<>();
    private final StringProperty descricao = new SimpleStringProperty();

    // Armazenado como BigDecimal (reais)
    private final ObjectProperty<BigDecimal> valor = new SimpleObjectProperty<>(BigDecimal.ZERO);

    private final ObjectProperty<Integer> larguraMilimetros = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> alturaMilimetros = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> comprimentoMilimetros = new SimpleObjectProperty<>();

    private final StringProperty material = new SimpleStringProperty();

    /**
     * Defaults to true, so a new row counts as active until a record's flag is copied in.
     */
    private final BooleanProperty situacao = new SimpleBooleanProperty(true);

    public UUID getId() {
        return id.get();
    }

    public void setId(UUID id) {
        this.id.set(id);
    }

    public StringProperty descricaoProperty() {
        return descricao;
    }

    public String getDescricao() {
        return descricao.get();
    }

    public ObjectProperty<BigDecimal> valorProperty() {
        return valor;
    }

    public BigDecimal getValor() {
        return valor.get();
    }

    public ObjectProperty<Integer> larguraMilimetrosProperty() {
        return larguraMilimetros;
    }

    public Integer getLarguraMilimetros() {
        return larguraMilimetros.get();
    }

    public ObjectProperty<Integer> alturaMilimetrosProperty() {
        return alturaMilimetros;
    }

    public Integer getAlturaMilimetros() {
        return alturaMilimetros.get();
    }

    public ObjectProperty<Integer> comprimentoMilimetrosProperty() {
        return comprimentoMilimetros;
    }

    public Integer getComprimentoMilimetros() {
        return comprimentoMilimetros.get();
    }

    public StringProperty materialProperty() {
        return material;
    }

    public String getMaterial() {
        return material.get();
    }

    public BooleanProperty situacaoProperty() {
        return situacao;
    }

    public boolean isSituacao() {
        return situacao.get();
    }

    /**
     * Exposed as a read-only ObservableValue, so callers can observe the id but must change it
     * through setId().
     */
    public ObservableValue<UUID> idProperty() {
        return id;
    }
}
