/*
 * Shows six summary cards in a two-column grid: product count, total print time, total weight, and
 * money totals for unit cost, consumer price and gross profit. `updateResumoGeral` walks the
 * filtered product rows. When a selection is given, only rows whose product id is in it are
 * counted; otherwise every row with an id is counted. Null money and time values count as zero.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutoRow;
import br.com.tortelio.printer3dmanager.domain.comum.Peso;
import br.com.tortelio.printer3dmanager.domain.comum.Tempo;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.springframework.stereotype.Component;

@Component
public class ProdutosResumoGeralPane extends VBox {

    /**
     * Field initializers run before the constructor body, so these labels already exist when
     * `buildUi` places them in cards.
     */
    private final Label qtdProdutos = value("0");
    private final Label tempoTotal = value("00h 00m");
    private final Label pesoTotal = value("0 g");
    private final Label custoUnitario = value("R$ 0,00");
    /**
     * Consumer price and gross profit get their own text colours; the other values use the default
     * light colour from `value(String)`.
     */
    private final Label precoConsumidor = value("R$ 0,00", "#0D99FF");
    private final Label lucroBruto = value("R$ 0,00", "#17C964");

    public ProdutosResumoGeralPane() {
        buildUi();
    }

    private void buildUi() {
        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(6);

        grid.add(card("PRODUTOS", qtdProdutos), 0, 0);
        grid.add(card("TEMPO TOTAL", tempoTotal), 1, 0);
        grid.add(card("PESO", pesoTotal), 0, 1);
        grid.add(card("CUSTO UNIT.", custoUnitario), 1, 1);
        grid.add(card("PREÇO CONS.", precoConsumidor), 0, 2);
        grid.add(card("LUCRO BRUTO", lucroBruto), 1, 2);

        getChildren().addAll(grid);

        setSpacing(10);
        setPadding(new Insets(14, 0, 12, 12));
    }

    /**
     * Wraps a small grey title above the given value label in a fixed 110 px card, so the two grid
     * columns line up.
     */
    private VBox card(String title, Label value) {
        Label label = new Label(title);
        label.setStyle("""
                -fx-font-size: 9px;
                -fx-font-weight: 800;
                -fx-text-fill: #8293A8;
                """);

        VBox box = new VBox(6, label, value);
        box.setPadding(new Insets(8));
        box.setMinWidth(110);
        box.setPrefWidth(110);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setStyle("""
                -fx-background-color: #101923;
                -fx-background-radius: 7;
                -fx-border-radius: 7;
                -fx-border-color: #223247;
                -fx-border-width: 1;
                """);
        return box;
    }

    private Label value(String text) {
        return value(text, "#E8EEF7");
    }

    private Label value(String text, String color) {
        Label label = new Label(text);
        label.setStyle("""
                -fx-font-size: 12px;
                -fx-font-weight: 900;
                -fx-text-fill: %s;
                """.formatted(color));
        return label;
    }

    public void updateResumoGeral(
            FilteredList<ProdutoRow> filteredData,
            Set<UUID> produtosSelecionados
    ) {
        // A null or empty selection means "no selection", and then every row in the filtered list
        // is summed.
        boolean calcularSelecionados = produtosSelecionados != null && !produtosSelecionados.isEmpty();

        int qtd = 0;
        Duration tempo = Duration.ZERO;
        int peso = 0;
        BigDecimal custo = BigDecimal.ZERO;
        BigDecimal preco = BigDecimal.ZERO;
        BigDecimal lucro = BigDecimal.ZERO;

        for (ProdutoRow row : filteredData) {
            if (row == null) continue;

            UUID produtoId = row.getProduto() != null ? row.getProduto().id() : null;
            // Rows with no product, or a product with no id, are skipped entirely and add nothing,
            // not even to the count.
            if (produtoId == null) continue;

            // With a selection, a row that passes the filter but is not selected is left out; a
            // selected id that is filtered out is never seen, so it is not counted either.
            if (calcularSelecionados && !produtosSelecionados.contains(produtoId)) {
                continue;
            }

            qtd++;
            tempo = tempo.plus(safeDuration(row.tempoImpressaoProperty().get()));
            // Weight is summed as an int number of grams, unlike the money values, which are
            // `BigDecimal`.
            peso += row.pesoGramasProperty().get();
            custo = custo.add(safe(row.custoUnitarioProperty().get()));
            preco = preco.add(safe(row.precoConsumidorProperty().get()));
            lucro = lucro.add(safe(row.lucroBrutoProperty().get()));
        }

        qtdProdutos.setText(String.valueOf(qtd));
        // Time and weight text comes from `Tempo` and `Peso`, so the format shown here follows
        // those classes rather than the placeholder strings set at startup.
        tempoTotal.setText(new Tempo(tempo).formatado());
        pesoTotal.setText(new Peso(peso).formatado());
        custoUnitario.setText(formatMoney(custo));
        precoConsumidor.setText(formatMoney(preco));
        lucroBruto.setText(formatMoney(lucro));
    }

    private String formatMoney(BigDecimal value) {
        // Brazilian locale formatting uses a dot for thousands and a comma for decimals, so 1234.5
        // becomes "R$ 1.234,50".
        return String.format(new Locale("pt", "BR"), "R$ %,.2f", safe(value));
    }

    private BigDecimal safe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private Duration safeDuration(Duration value) {
        return value == null ? Duration.ZERO : value;
    }
}
