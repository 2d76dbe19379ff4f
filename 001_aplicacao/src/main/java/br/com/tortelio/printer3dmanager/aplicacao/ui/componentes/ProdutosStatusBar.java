/*
 * Status bar that right-aligns seven totals over the filtered product rows: count, print time,
 * filament weight, unit cost, consumer price, gross profit and retailer price. A growing spacer
 * pushes the summary to the right edge. Labels are created with placeholder text and only change
 * when `updateStatusBar` runs with the current filtered list. Totals treat null money and time as
 * zero. Time and weight are formatted by `Tempo` and `Peso`, and money in the Brazilian format.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutoRow;
import br.com.tortelio.printer3dmanager.domain.comum.Peso;
import br.com.tortelio.printer3dmanager.domain.comum.Tempo;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Locale;

import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.springframework.stereotype.Component;

@Component
public class ProdutosStatusBar extends HBox {

    /**
     * These placeholders stay on screen until the first `updateStatusBar` call replaces every one
     * of them.
     */
    private final Label lblStatusQtdProdutos = createValueLabel("0");
    private final Label lblStatusTempoImpressao = createValueLabel("00:00");
    private final Label lblStatusPesoFilamento = createValueLabel("0 g");
    private final Label lblStatusCustoUnitario = createValueLabel("R$ 0,00");
    private final Label lblStatusPrecoConsumidor = createValueLabel("R$ 0,00");
    private final Label lblStatusLucroBruto = createValueLabel("R$ 0,00");
    private final Label lblStatusPrecoLojista = createValueLabel("R$ 0,00");

    public ProdutosStatusBar() {
        buildUi();
    }

    private void buildUi() {
        // The spacer takes all free width because of its ALWAYS grow priority, which keeps the
        // summary flush right however wide the bar gets.
        getChildren().addAll(
                createSpacer(),
                buildRightSummary()
        );

        setSpacing(12);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(10, 10, 10, 0));
        setMinHeight(44);
        setPrefHeight(44);

        // Only the top border is drawn, 1 px in light grey, separating the bar from the content
        // above it.
        setStyle("""
                -fx-border-color: #DEE2E6 transparent transparent transparent;
                -fx-border-width: 1 0 0 0;
                -fx-background-color: linear-gradient(to bottom, #FCFCFD, #F5F7FA);
                """);
    }

    private HBox buildRightSummary() {
        // Items and 1 px separators alternate with 18 px gaps, so there are seven items and six
        // separators.
        HBox content = new HBox(
                18,
                createStatusItem("Produtos", lblStatusQtdProdutos),
                createSeparator(),
                createStatusItem("Tempo", lblStatusTempoImpressao),
                createSeparator(),
                createStatusItem("Peso", lblStatusPesoFilamento),
                createSeparator(),
                createStatusItem("Custo Unit.", lblStatusCustoUnitario),
                createSeparator(),
                createStatusItem("Preço Cons.", lblStatusPrecoConsumidor),
                createSeparator(),
                createStatusItem("Lucro Bruto", lblStatusLucroBruto),
                createSeparator(),
                createStatusItem("Preço Lojista", lblStatusPrecoLojista)
        );
        content.setAlignment(Pos.CENTER_RIGHT);
        return content;
    }

    private Region createSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    private VBox createStatusItem(String title, Label valueLabel) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("""
                -fx-font-size: 10px;
                -fx-text-fill: #6C757D;
                -fx-font-weight: 700;
                """);

        // The value label's style is set here when the item is built, replacing any inline style
        // the label already had.
        valueLabel.setStyle("""
                -fx-font-size: 12px;
                -fx-font-weight: 700;
                -fx-text-fill: #212529;
                """);

        VBox box = new VBox(2, titleLabel, valueLabel);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * Min, pref and max width are all 1, so the HBox cannot stretch the separator into a wider
     * block.
     */
    private Region createSeparator() {
        Region sep = new Region();
        sep.setMinWidth(1);
        sep.setPrefWidth(1);
        sep.setMaxWidth(1);
        sep.setMinHeight(24);
        sep.setStyle("-fx-background-color: #DEE2E6;");
        return sep;
    }

    private Label createValueLabel(String value) {
        return new Label(value);
    }

    /**
     * Unlike the general summary pane, this counts every non-null row and does not check for a
     * product id or a selection.
     */
    public void updateStatusBar(FilteredList<ProdutoRow> filteredData) {
        int qtdProdutos = 0;
        Duration tempoTotal = Duration.ZERO;
        int pesoTotal = 0;
        BigDecimal custoUnitarioTotal = BigDecimal.ZERO;
        BigDecimal precoConsumidorTotal = BigDecimal.ZERO;
        BigDecimal lucroBrutoTotal = BigDecimal.ZERO;
        BigDecimal precoLojistaTotal = BigDecimal.ZERO;

        for (ProdutoRow row : filteredData) {
            // Null rows are skipped before the count is incremented, so they affect no total.
            if (row == null) continue;

            qtdProdutos++;
            tempoTotal = tempoTotal.plus(safeDuration(row.tempoImpressaoProperty().get()));
            // Weight is summed as an int number of grams.
            pesoTotal += row.pesoGramasProperty().get();
            custoUnitarioTotal = custoUnitarioTotal.add(safe(row.custoUnitarioProperty().get()));
            precoConsumidorTotal = precoConsumidorTotal.add(safe(row.precoConsumidorProperty().get()));
            lucroBrutoTotal = lucroBrutoTotal.add(safe(row.lucroBrutoProperty().get()));
            // The retailer price total exists only here; the general summary pane does not show
            // it.
            precoLojistaTotal = precoLojistaTotal.add(safe(row.precoLojistaProperty().get()));
        }

        lblStatusQtdProdutos.setText(String.valueOf(qtdProdutos));
        lblStatusTempoImpressao.setText(new Tempo(tempoTotal).formatado());

        lblStatusPesoFilamento.setText(new Peso(pesoTotal).formatado());

        lblStatusCustoUnitario.setText(formatMoney(custoUnitarioTotal));
        lblStatusPrecoConsumidor.setText(formatMoney(precoConsumidorTotal));
        lblStatusLucroBruto.setText(formatMoney(lucroBrutoTotal));
        lblStatusPrecoLojista.setText(formatMoney(precoLojistaTotal));
    }

    private String formatMoney(BigDecimal value) {
        // Returns an empty string for null; the totals passed in here start at ZERO and only add
        // non-null values, so they are never null.
        if (value == null) return "";
        // With the pt-BR locale, 1234.5 becomes "R$ 1.234,50" and zero becomes "R$ 0,00".
        return String.format(new Locale("pt", "BR"), "R$ %,.2f", value);
    }

    private BigDecimal safe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * A null print time counts as zero, so one missing value does not stop the time total.
     */
    private Duration safeDuration(Duration value) {
        return value == null ? Duration.ZERO : value;
    }
}
