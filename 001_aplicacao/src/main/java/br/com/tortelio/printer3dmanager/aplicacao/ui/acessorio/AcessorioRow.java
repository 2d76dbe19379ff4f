/*
 * Holds one accessory table row as JavaFX properties. AcessoriosPane.toRow fills it from the
 * domain entity, and AcessorioFormCard.editar reads it back. Every property starts as null.
 * Description and price have no plain setters and are set through their property objects, so any
 * observer bound to those properties sees the change.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;

import java.math.BigDecimal;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AcessorioRow {

  private final ObjectProperty<UUID> id = new SimpleObjectProperty<>();
  private final StringProperty descricao = new SimpleStringProperty();
  private final ObjectProperty<BigDecimal> valor = new SimpleObjectProperty<>();
  private final ObjectProperty<Unidade> unidade = new SimpleObjectProperty<>();

  public UUID getId() { return id.get(); }
  public void setId(UUID v) { id.set(v); }
  public ObjectProperty<UUID> idProperty() { return id; }

  public StringProperty descricaoProperty() { return descricao; }
  public String getDescricao() { return descricao.get(); }

  public ObjectProperty<BigDecimal> valorProperty() { return valor; }

  public Unidade getUnidade() { return unidade.get(); }
  public void setUnidade(Unidade u) { unidade.set(u); }
  public ObjectProperty<Unidade> unidadeProperty() { return unidade; }
}
