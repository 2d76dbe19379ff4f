/*
 * Holds a view model for one table row: a category's id and name plus a product count, each in a
 * JavaFX property so table columns can bind to them. Values are set once in the constructor, but
 * anyone holding a property can change it later and bound cells will follow.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.categoriaproduto;

import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;

import java.util.UUID;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CategoriaProdutoRow {

  private final ObjectProperty<UUID> id = new SimpleObjectProperty<>();
  private final StringProperty nome = new SimpleStringProperty();
  private final IntegerProperty quantidadeProdutos = new SimpleIntegerProperty();

  /**
   * No argument is checked, so a null id or name is stored as is.
   */
  public CategoriaProdutoRow(UUID id, String nome, int quantidadeProdutos) {
    this.id.set(id);
    this.nome.set(nome);
    this.quantidadeProdutos.set(quantidadeProdutos);
  }

  /**
   * The count is not taken from the category. The caller supplies it; the table pane gets it from
   * a separate per-category count query.
   */
  public static CategoriaProdutoRow of(CategoriaProduto categoria, int quantidadeProdutos) {
    return new CategoriaProdutoRow(categoria.id(), categoria.nome(), quantidadeProdutos);
  }

  public UUID id() {
    return id.get();
  }

  public ObjectProperty<UUID> idProperty() {
    return id;
  }

  public String nome() {
    return nome.get();
  }

  /**
   * Cell value factories bind to this property, so setting it updates the visible name cell.
   */
  public StringProperty nomeProperty() {
    return nome;
  }

  public int quantidadeProdutos() {
    return quantidadeProdutos.get();
  }

  public IntegerProperty quantidadeProdutosProperty() {
    return quantidadeProdutos;
  }
}
