/*
 * Row model for the products table, with each column held in a JavaFX property so cells can bind
 * to it and redraw when a setter changes the value. Most fields have both a property accessor and
 * a plain get/set pair. Both read and write the same property, so the two styles always see the
 * same value. The domain Produto and the registration date are kept next to the display columns,
 * and ProdutoRowFilter reads them when deciding whether a row is shown.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Linha da tabela de produtos
 */
public class ProdutoRow {
	private final ObjectProperty<UUID> id = new SimpleObjectProperty<>();
	private final StringProperty modelo = new SimpleStringProperty();
	private final StringProperty categorias = new SimpleStringProperty();
	/**
	 * The print time as a Duration; null until it is set.
	 */
	private final ObjectProperty<Duration> tempoImpressao = new SimpleObjectProperty<>();
	private final IntegerProperty pesoGramas = new SimpleIntegerProperty();
	private final FloatProperty markup = new SimpleFloatProperty();
	/**
	 * The money columns start at BigDecimal.ZERO, unlike id, modelo, categorias, tempoImpressao,
	 * produto and dataCadastro, which start null; pesoGramas and markup start at 0.
	 */
	private final ObjectProperty<BigDecimal> custoUnitario = new SimpleObjectProperty<>(BigDecimal.ZERO);
	private final ObjectProperty<BigDecimal> precoConsumidor = new SimpleObjectProperty<>(BigDecimal.ZERO);
	private final ObjectProperty<BigDecimal> lucroBruto = new SimpleObjectProperty<>(BigDecimal.ZERO);
	private final ObjectProperty<BigDecimal> precoLojista = new SimpleObjectProperty<>(BigDecimal.ZERO);

	/**
	 * ProdutoRowFilter rejects rows whose produto is null, so this must be set for the row to
	 * survive filtering.
	 */
	private final ObjectProperty<Produto> produto = new SimpleObjectProperty<>();
	/**
	 * A null date passes the filter only when neither date bound is set.
	 */
	private final ObjectProperty<LocalDate> dataCadastro = new SimpleObjectProperty<>();

	/**
	 * Starts false; it is exposed as a property so a table cell can bind to it.
	 */
	private final BooleanProperty selected = new SimpleBooleanProperty(false);

	public LocalDate getDataCadastro() { return dataCadastro.get(); }
	public void setDataCadastro(LocalDate value) { dataCadastro.set(value); }
	public ObjectProperty<LocalDate> dataCadastroProperty() { return dataCadastro; }

	public Produto getProduto() { return produto.get(); }
	public void setProduto(Produto p) { produto.set(p); }
	public ObjectProperty<Produto> produtoProperty() { return produto; }

	// ACCESSORS (JavaFX-style)
	public UUID getId() { return id.get(); }
	public void setId(UUID v) { id.set(v); }
	public ObjectProperty<UUID> idProperty() { return id; }

	public StringProperty modeloProperty() { return modelo; }

	public StringProperty categoriasProperty() { return categorias; }

	public ObjectProperty<Duration> tempoImpressaoProperty() { return tempoImpressao; }

	public IntegerProperty pesoGramasProperty() { return pesoGramas; }

	public FloatProperty markupProperty() { return markup; }

	public ObjectProperty<BigDecimal> custoUnitarioProperty() { return custoUnitario; }

	public ObjectProperty<BigDecimal> precoConsumidorProperty() { return precoConsumidor; }

	public ObjectProperty<BigDecimal> lucroBrutoProperty() { return lucroBruto; }

	public ObjectProperty<BigDecimal> precoLojistaProperty() { return precoLojista; }

	/**
	 * Returns a new, unbound string property built from the current markup, so later markup
	 * changes don't update it and the method must be called again. The number uses I18n's locale
	 * and keeps at most one decimal, so 3.0 shows as 3, while 1.5 shows as 1.5 or 1,5 depending on
	 * the locale's decimal separator.
	 */
	public StringProperty formatMarkup() {
		if (markupProperty() == null) return new SimpleStringProperty("");
		float value = markupProperty().get();
		NumberFormat nf = NumberFormat.getNumberInstance(I18n.getLocale());
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(1);
		return new SimpleStringProperty(nf.format(value));
	}

	// seleção da linha
	public boolean isSelected() { return selected.get(); }
	public void setSelected(boolean value) { selected.set(value); }
	public BooleanProperty selectedProperty() { return selected; }

	// simple accessors for "normal" code
	public String getModelo() { return modelo.get(); }
	public void setModelo(String value) { modelo.set(value); }

	public String getCategorias() { return categorias.get(); }
	public void setCategorias(String value) { categorias.set(value); }

	public Duration getTempoImpressao() { return tempoImpressao.get(); }
	public void setTempoImpressao(Duration value) { tempoImpressao.set(value); }

	public int getPesoGramas() { return pesoGramas.get(); }
	public void setPesoGramas(int value) { pesoGramas.set(value); }

	public float getMarkup() { return markup.get(); }
	public void setMarkup(float value) { markup.set(value); }

	public BigDecimal getCustoUnitario() { return custoUnitario.get(); }
	public void setCustoUnitario(BigDecimal value) { custoUnitario.set(value); }

	public BigDecimal getPrecoConsumidor() { return precoConsumidor.get(); }
	public void setPrecoConsumidor(BigDecimal value) { precoConsumidor.set(value); }

	public BigDecimal getLucroBruto() { return lucroBruto.get(); }
	public void setLucroBruto(BigDecimal value) { lucroBruto.set(value); }

	public BigDecimal getPrecoLojista() { return precoLojista.get(); }
	public void setPrecoLojista(BigDecimal value) { precoLojista.set(value); }
}
