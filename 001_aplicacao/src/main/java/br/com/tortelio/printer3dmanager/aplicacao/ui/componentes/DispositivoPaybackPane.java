/*
 * Shows how many products must be made to pay back a chosen printer's price and how long printing
 * them would take. The constructor keeps only devices enabled for calculation, builds the layout
 * and fills the combo, then recalculates whenever the selected device changes.
 * updateProdutosSelecionados replaces the product snapshot and also recalculates. recalcular
 * writes either computed figures or, through limpar, the zero and waiting texts into the same five
 * labels, so every path leaves them consistent.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutoRow;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Currency;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class DispositivoPaybackPane extends VBox {

    /**
     * Shared inline style for the result card and both value cards.
     */
    private static final String CARD_STYLE = """
            -fx-background-color: #101923;
            -fx-background-radius: 7;
            -fx-border-radius: 7;
            -fx-border-color: #223247;
            -fx-border-width: 1;
            """;

    private final ComboBox<Dispositivo> dispositivosCombo = new ComboBox<>();
    /**
     * Value labels start with the same zero texts that limpar writes; the constructor's first
     * recalcular overwrites them.
     */
    private final Label qtdProdutos = value(I18n.get("dispositivoPayback.productCount", 0), "#E8EEF7", 16);
    private final Label horasImpressao = value(I18n.get("dispositivoPayback.duration", 0, 0), "#9DB2CE", 11);
    private final Label valorImpressora = value(formatarMoeda(BigDecimal.ZERO), "#E8EEF7", 12);
    private final Label custoUnitarioBase = value(formatarMoeda(BigDecimal.ZERO), "#E8EEF7", 12);
    private final Label relacaoCalculo = new Label(I18n.get("dispositivoPayback.waiting"));

    /**
     * Fixed at construction, so devices not enabled for calculation never reach the combo.
     */
    private final ObservableList<Dispositivo> dispositivosHabilitados;
    /**
     * Both snapshots start empty so recalcular works before any update, and are replaced wholesale
     * by updateProdutosSelecionados.
     */
    private List<ProdutoRow> produtos = List.of();
    private Set<UUID> produtosSelecionados = Set.of();

    public DispositivoPaybackPane(List<Dispositivo> dispositivos) {
        // A null device list yields an empty combo instead of a NullPointerException.
        this.dispositivosHabilitados = FXCollections.observableArrayList(
                dispositivos == null
                        ? List.of()
                        : dispositivos.stream()
                                .filter(Dispositivo::habilitadoParaCalculo)
                                .toList());

        buildUi();
        configurarComboDispositivos();

        // The listener is attached after selectFirst in configurarComboDispositivos, so the
        // initial selection does not fire it; the explicit call below runs the first calculation.
        dispositivosCombo.valueProperty().addListener((obs, antigo, novo) -> recalcular());
        recalcular();
    }

    private void buildUi() {
        getStyleClass().add("payback-pane");
        setSpacing(10);
        setPadding(new Insets(14, 12, 14, 12));

        Label impressoraLabel = caption(I18n.get("dispositivoPayback.printerLabel"));
        dispositivosCombo.setMaxWidth(Double.MAX_VALUE);
        dispositivosCombo.setPromptText(I18n.get("dispositivoPayback.printerPrompt"));
        dispositivosCombo.setStyle("""
                -fx-background-color: #101923;
                -fx-border-color: #223247;
                -fx-border-radius: 5;
                -fx-background-radius: 5;
                -fx-mark-color: #9DB2CE;
                """);
        VBox seletor = new VBox(6, impressoraLabel, dispositivosCombo);

        VBox resultado = buildResultadoCard();
        GridPane valores = buildValoresGrid();

        relacaoCalculo.setWrapText(true);
        relacaoCalculo.setMaxWidth(Double.MAX_VALUE);
        relacaoCalculo.setStyle("""
                -fx-font-size: 10px;
                -fx-text-fill: #8293A8;
                -fx-padding: 0 2 0 2;
                """);

        getChildren().addAll(seletor, resultado, valores, relacaoCalculo);
    }

    private void configurarComboDispositivos() {
        dispositivosCombo.setItems(dispositivosHabilitados);
        dispositivosCombo.setConverter(new StringConverter<>() {
            // Only toString is used, to display the device name; fromString returns null, so text
            // never maps back to a device.
            @Override public String toString(Dispositivo dispositivo) { return dispositivo == null ? "" : dispositivo.nome(); }
            @Override public Dispositivo fromString(String value) { return null; }
        });

        // With no enabled devices nothing is selected, the value stays null and recalcular shows
        // the cleared state.
        if (!dispositivosHabilitados.isEmpty()) {
            dispositivosCombo.getSelectionModel().selectFirst();
        }
    }

    private VBox buildResultadoCard() {
        Label label = caption(I18n.get("dispositivoPayback.estimatedReturn"));

        BorderPane valores = new BorderPane();
        valores.setLeft(qtdProdutos);
        valores.setRight(horasImpressao);
        valores.setMaxWidth(Double.MAX_VALUE);
        BorderPane.setAlignment(qtdProdutos, Pos.CENTER_LEFT);
        BorderPane.setAlignment(horasImpressao, Pos.CENTER_RIGHT);

        VBox card = new VBox(7, label, valores);
        card.setPadding(new Insets(11));
        card.setMaxWidth(Double.MAX_VALUE);
        card.setStyle(CARD_STYLE);
        return card;
    }

    private GridPane buildValoresGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(6);

        ColumnConstraints esquerda = new ColumnConstraints();
        // Two 50% columns keep the investment and average-cost cards the same width.
        esquerda.setPercentWidth(50);
        esquerda.setHgrow(Priority.ALWAYS);

        ColumnConstraints direita = new ColumnConstraints();
        direita.setPercentWidth(50);
        direita.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(esquerda, direita);

        VBox investimento = card(I18n.get("dispositivoPayback.investment"), valorImpressora);
        VBox custoMedio = card(I18n.get("dispositivoPayback.averageCost"), custoUnitarioBase);

        grid.add(investimento, 0, 0);
        grid.add(custoMedio, 1, 0);

        GridPane.setHgrow(investimento, Priority.ALWAYS);
        GridPane.setHgrow(custoMedio, Priority.ALWAYS);
        return grid;
    }

    private VBox card(String titulo, Label valor) {
        VBox card = new VBox(6, caption(titulo), valor);
        card.setPadding(new Insets(10));
        // A min width of 0 lets a card shrink below its content so the 50% columns hold.
        card.setMinWidth(0);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setStyle(CARD_STYLE);
        return card;
    }

    private Label caption(String texto) {
        Label label = new Label(texto);
        label.setStyle("""
                -fx-font-size: 9px;
                -fx-font-weight: 800;
                -fx-text-fill: #8293A8;
                """);
        return label;
    }

    private static Label value(String texto, String cor, int tamanho) {
        Label label = new Label(texto);
        label.setStyle("""
                -fx-font-size: %dpx;
                -fx-font-weight: 900;
                -fx-text-fill: %s;
                """.formatted(tamanho, cor));
        return label;
    }

    public void updateProdutosSelecionados(FilteredList<ProdutoRow> filteredData, Set<UUID> produtosSelecionados) {
        // The caller's list and set are copied, so later changes to them only affect the figures
        // after the next call to this method.
        this.produtos = filteredData == null ? List.of() : List.copyOf(filteredData);
        this.produtosSelecionados = produtosSelecionados == null ? Set.of() : Set.copyOf(produtosSelecionados);
        recalcular();
    }

    private void recalcular() {
        Dispositivo dispositivo = dispositivosCombo.getValue();
        // A missing device, a missing price or a price of zero or less cannot give a payback
        // count, so the cleared state is shown instead.
        if (dispositivo == null || dispositivo.valor() == null || dispositivo.valor().compareTo(BigDecimal.ZERO) <= 0) {
            limpar();
            return;
        }

        // Sem seleção, o cálculo usa todos os produtos filtrados
        boolean calcularSelecionados = !produtosSelecionados.isEmpty();
        // Rows without a product or a product id are dropped before the selection filter, since
        // the filter looks the id up.
        List<ProdutoRow> base = produtos.stream()
                .filter(row -> row != null && row.getProduto() != null && row.getProduto().id() != null)
                .filter(row -> !calcularSelecionados || produtosSelecionados.contains(row.getProduto().id()))
                .toList();

        if (base.isEmpty()) {
            limpar();
            return;
        }

        // Only positive unit costs enter the average; if none remain, no payback can be computed
        // and the cleared state is shown.
        List<BigDecimal> custosValidos = base.stream()
                .map(ProdutoRow::getCustoUnitario)
                .filter(valor -> valor != null && valor.compareTo(BigDecimal.ZERO) > 0)
                .toList();

        if (custosValidos.isEmpty()) {
            limpar();
            return;
        }

        // Mean at 6 decimal places, HALF_UP. For example, costs 10.00 and 15.00 sum to 25.00, and
        // dividing by 2 gives 12.500000.
        BigDecimal custoUnitarioMedio = custosValidos.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(custosValidos.size()), 6, RoundingMode.HALF_UP);

        // Rounded up so the count always covers the full price. A price of 1000 with a mean of
        // 12.5 gives exactly 80, while 1000 with a mean of 12 gives 83.33…, which becomes 84.
        int produtosNecessarios = dispositivo.valor()
                .divide(custoUnitarioMedio, 0, RoundingMode.CEILING)
                .intValue();

        // Times are averaged over positive durations only, so a product without a time still
        // counts toward the cost average; if no times are valid the total duration is zero.
        List<Duration> temposValidos = base.stream()
                .map(ProdutoRow::getTempoImpressao)
                .filter(tempo -> tempo != null && !tempo.isZero() && !tempo.isNegative())
                .toList();

        Duration tempoMedio = temposValidos.isEmpty()
                ? Duration.ZERO
                : temposValidos.stream()
                        .reduce(Duration.ZERO, Duration::plus)
                        .dividedBy(temposValidos.size());

        // Total time is the average time multiplied by the products needed; for example, a 2h30
        // average times 84 gives 210 hours.
        Duration tempoTotal = tempoMedio.multipliedBy(produtosNecessarios);

        valorImpressora.setText(formatarMoeda(dispositivo.valor()));
        custoUnitarioBase.setText(formatarMoeda(custoUnitarioMedio));
        qtdProdutos.setText(I18n.get("dispositivoPayback.productCount", produtosNecessarios));
        horasImpressao.setText(formatarDuracao(tempoTotal));
        relacaoCalculo.setText(I18n.get("dispositivoPayback.relation", produtosNecessarios));
    }

    /**
     * The selected device's price is still shown when present, even zero or negative, so the
     * investment card matches the combo while the other figures reset.
     */
    private void limpar() {
        Dispositivo dispositivo = dispositivosCombo.getValue();
        valorImpressora.setText(dispositivo == null || dispositivo.valor() == null
                ? formatarMoeda(BigDecimal.ZERO)
                : formatarMoeda(dispositivo.valor()));
        custoUnitarioBase.setText(formatarMoeda(BigDecimal.ZERO));
        qtdProdutos.setText(I18n.get("dispositivoPayback.productCount", 0));
        horasImpressao.setText(I18n.get("dispositivoPayback.duration", 0, 0));
        relacaoCalculo.setText(I18n.get("dispositivoPayback.waiting"));
    }

    private String formatarMoeda(BigDecimal valor) {
        // Formats as reais for the locale from I18n, creating a new NumberFormat on each call.
        NumberFormat formato = NumberFormat.getCurrencyInstance(I18n.getLocale());
        formato.setCurrency(Currency.getInstance("BRL"));
        return formato.format(valor);
    }

    /**
     * Hours are the total hours, not wrapped at a day, and minutes are the 0–59 remainder, so
     * 210h30m becomes (210, 30); seconds are dropped.
     */
    private String formatarDuracao(Duration duration) {
        return I18n.get(
                "dispositivoPayback.duration",
                duration.toHours(),
                duration.toMinutesPart());
    }
}
