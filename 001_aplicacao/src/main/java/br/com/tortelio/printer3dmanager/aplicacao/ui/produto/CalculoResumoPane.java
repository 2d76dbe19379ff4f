/*
 * Shows a CalculoResumo cost and price breakdown as BRL-formatted labels, and holds an editable
 * suggested sale price. exibir copies every model value into its label and remembers the consumer
 * and retailer prices. It also fills the suggested price with PrecoSugeridoVenda.sugerir, unless a
 * value was typed or set from outside. The text listener, aplicarPrecoSugerido and limpar share
 * two flags: atualizandoPrecoSugerido marks writes made by code so they are not taken as user
 * edits, and precoSugeridoEditadoManualmente keeps later recalculations from overwriting the
 * user's price. After every change the retailer-profit label is recomputed as the suggested price,
 * or the consumer price when the field is empty or unparseable, minus the retailer price.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.calculo.CalculoResumo;
import br.com.tortelio.printer3dmanager.domain.calculo.PrecoSugeridoVenda;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public class CalculoResumoPane extends VBox {

    /**
     * Built once when the class loads, so money labels keep the I18n locale that was active then.
     * fmtMultiplicador, by contrast, asks I18n for the locale on every call.
     */
    private static final NumberFormat BRL = currencyFormat();

    private final Label custoMateriaPrima = moneyLabel();
    private final Label custoEnergia = moneyLabel();
    private final Label custoAcessoriosMaisEmbalagem = moneyLabel();
    private final Label custoFixoUnitario = moneyLabel();
    private final Label amortizacao = moneyLabel();
    private final Label custoFalhas = moneyLabel();
    private final Label custoBaseOperacional = moneyLabel();
    private final Label totalCustosAdicionais = moneyLabel();
    private final Label custoUnitario = moneyLabel();
    private final Label precoBaseMarkup = moneyLabel();
    private final Label totalTaxasAdicionais = moneyLabel();
    private final Label descontos = moneyLabel();
    private final Label precoConsumidor = moneyLabel();
    private final TextField precoSugeridoVenda = new TextField();
    private final Button regenerarSugestao = new Button(I18n.get("calculoResumoPane.regenerateSuggestionButton"));
    private final Label lucroBrutoConsumidor = moneyLabel();
    private final Label lucroLiquidoConsumidor = moneyLabel();
    private final Label precoLojista = moneyLabel();
    private final Label lucroLiquidoLojista = moneyLabel();
    private final Label lucroParaLojista = moneyLabel();
    /**
     * Last prices received by exibir; regenerarPrecoSugerido and atualizarLucroParaLojista read
     * them, and limpar resets them to zero.
     */
    private BigDecimal ultimoPrecoConsumidor = BigDecimal.ZERO;
    private BigDecimal ultimoPrecoLojista = BigDecimal.ZERO;
    /**
     * True after the user types in the field or after definirPrecoSugerido stores a value; while
     * it is true, exibir leaves the field text alone.
     */
    private boolean precoSugeridoEditadoManualmente;
    /**
     * Raised only around writes made by code (setText, clear), so the text listener can tell them
     * apart from typing.
     */
    private boolean atualizandoPrecoSugerido;
    private final Label markupEfetivo = new Label(fmtMultiplicador(BigDecimal.ZERO));
    private final Label alertaMarkup = new Label("");

    public CalculoResumoPane() {
        super(14);
        getStyleClass().add("calculo-resumo-card");
        setPadding(new Insets(14));

        // Installs the input filter and the listener before any text is written, so every later
        // write, including the one from exibir below, passes through them.
        configurarPrecoSugerido();
        getChildren().setAll(
                buildHeader(),
                buildOperationalRows(),
                buildMetricGrid(),
                buildIndicadores());
        // Starts from a zeroed model so the markup label and the alert get real text and colour
        // instead of the empty initial label.
        exibir(CalculoResumo.zerado());
    }

    /**
     * Example: precoConsumidor 50.00 with no manual edit puts sugerir(50.00)'s value into the
     * field; if the user had typed 60, the field keeps 60 and lucroParaLojista shows 60 minus
     * precoLojista.
     */
    public void exibir(final CalculoResumo model) {
        Objects.requireNonNull(model, "model é obrigatório");
        custoMateriaPrima.setText(fmt(model.custoMateriaPrima()));
        custoEnergia.setText(fmt(model.custoEnergia()));
        custoAcessoriosMaisEmbalagem.setText(fmt(model.custoMaisEmbalagem()));
        custoFixoUnitario.setText(fmt(model.custoFixoUnitario()));
        amortizacao.setText(fmt(model.amortizacao()));
        custoFalhas.setText(fmt(model.custoFalhas()));
        custoBaseOperacional.setText(fmt(model.custoBaseOperacional()));
        totalCustosAdicionais.setText(fmt(model.totalCustosAdicionais()));
        custoUnitario.setText(fmt(model.custoUnitario()));
        precoBaseMarkup.setText(fmt(model.precoBaseMarkup()));
        totalTaxasAdicionais.setText(fmt(model.totalTaxasAdicionais()));
        descontos.setText(fmt(model.descontos()));
        precoConsumidor.setText(fmt(model.precoConsumidor()));
        lucroBrutoConsumidor.setText(fmt(model.lucroBrutoConsumidor()));
        lucroLiquidoConsumidor.setText(fmt(model.lucroLiquidoConsumidor()));
        precoLojista.setText(fmt(model.precoLojista()));
        lucroLiquidoLojista.setText(fmt(model.lucroLiquidoLojista()));
        // Stored before the suggestion and profit steps because both read these fields.
        ultimoPrecoConsumidor = model.precoConsumidor();
        ultimoPrecoLojista = model.precoLojista();
        // A zero or negative consumer price leaves the current field text as it is.
        if (!precoSugeridoEditadoManualmente && model.precoConsumidor().signum() > 0) {
            aplicarPrecoSugerido(PrecoSugeridoVenda.sugerir(model.precoConsumidor()), false);
        }
        // Runs even when no suggestion was applied, because precoLojista may have changed.
        atualizarLucroParaLojista();
        markupEfetivo.setText(fmtMultiplicador(model.markupEfetivo()));
        aplicarAlertaMarkup(model.alertaMarkupMenorQueUm());
    }

    /**
     * The manual flag and stored prices are reset first so the following exibir of the zeroed
     * model starts from a clean state; the clear is guarded so the listener does not mark it as an
     * edit.
     */
    public void limpar() {
        precoSugeridoEditadoManualmente = false;
        ultimoPrecoConsumidor = BigDecimal.ZERO;
        ultimoPrecoLojista = BigDecimal.ZERO;
        atualizandoPrecoSugerido = true;
        precoSugeridoVenda.clear();
        atualizandoPrecoSugerido = false;
        exibir(CalculoResumo.zerado());
    }

    /**
     * Parses the current field text; blank text raises IllegalArgumentException with a localized
     * message instead of returning a value.
     */
    public PrecoSugeridoVenda getPrecoSugeridoVenda() {
        return PrecoSugeridoVenda.de(parsePrecoSugerido());
    }

    /**
     * A null argument only drops the manual flag and leaves the field text as it is. A non-null
     * value is written and marked manual, so later exibir calls keep it.
     */
    public void definirPrecoSugerido(final PrecoSugeridoVenda preco) {
        if (preco == null) {
            precoSugeridoEditadoManualmente = false;
            return;
        }
        aplicarPrecoSugerido(preco, true);
    }

    /**
     * setManaged(false) together with setVisible(false) hides the button and also frees its space
     * in the footer layout.
     */
    public void setPrecoSugeridoEditavel(final boolean editavel) {
        precoSugeridoVenda.setEditable(editavel);
        regenerarSugestao.setManaged(editavel);
        regenerarSugestao.setVisible(editavel);
    }

    private Node buildHeader() {
        FontIcon icon = new FontIcon(BootstrapIcons.CALCULATOR);
        icon.getStyleClass().add("calculo-resumo-header-icon");
        Label title = new Label(I18n.get("calculoResumoPane.title"));
        title.getStyleClass().add("calculo-resumo-title");
        Label subtitle = new Label(I18n.get("calculoResumoPane.subtitle"));
        subtitle.getStyleClass().add("calculo-resumo-subtitle");
        VBox texts = new VBox(2, title, subtitle);
        FontIcon trend = new FontIcon(BootstrapIcons.GRAPH_UP);
        trend.getStyleClass().add("calculo-resumo-trend-icon");
        HBox spacer = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(10, icon, texts, spacer, trend);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("calculo-resumo-header");
        return header;
    }

    /**
     * The first list ends with the highlighted operating-cost row; the second holds additional
     * costs, markup base price, fees and discounts.
     */
    private Node buildOperationalRows() {
        VBox box1 = new VBox(12);
        box1.getStyleClass().add("calculo-resumo-operational-list");
        box1.getChildren().addAll(
                operationalRow(BootstrapIcons.STACK, I18n.get("calculoResumoPane.rawMaterialLabel"), custoMateriaPrima),
                operationalRow(BootstrapIcons.LIGHTNING_CHARGE, I18n.get("calculoResumoPane.energyLabel"), custoEnergia),
                operationalRow(BootstrapIcons.BOX_SEAM, I18n.get("calculoResumoPane.accessoriesPackagingLabel"), custoAcessoriosMaisEmbalagem),
                operationalRow(BootstrapIcons.CASH, I18n.get("calculoResumoPane.fixedCostLabel"), custoFixoUnitario),
                operationalRow(BootstrapIcons.WRENCH, I18n.get("calculoResumoPane.amortizationLabel"), amortizacao),
                operationalRow(BootstrapIcons.EXCLAMATION_TRIANGLE, I18n.get("calculoResumoPane.failuresLabel"), custoFalhas),
                operationalRow(BootstrapIcons.CALCULATOR, I18n.get("calculoResumoPane.operatingCostLabel"), custoBaseOperacional, true));

        VBox box2 = new VBox(12);
        box2.getStyleClass().add("calculo-resumo-operational-list");
        box2.getChildren().addAll(
                operationalRow(BootstrapIcons.CLIPBOARD_PLUS, I18n.get("calculoResumoPane.additionalCostsLabel"), totalCustosAdicionais),
                operationalRow(BootstrapIcons.CUP_STRAW, I18n.get("calculoResumoPane.markupBasePriceLabel"), precoBaseMarkup),
                operationalRow(BootstrapIcons.BUILDING, I18n.get("calculoResumoPane.additionalFeesLabel"), totalTaxasAdicionais),
                operationalRow(BootstrapIcons.PATCH_MINUS_FILL, I18n.get("calculoResumoPane.discountsLabel"), descontos));

        return new VBox(10, box1, box2);
    }

    private Node buildMetricGrid() {
        GridPane referencias = metricGrid();
        referencias.add(metricCard(I18n.get("calculoResumoPane.unitCostLabel"), custoUnitario, "cost"), 0, 0);
        referencias.add(metricCard(I18n.get("calculoResumoPane.consumerPriceLabel"), precoConsumidor, "primary"), 1, 0);
        // The retailer-price card spans both columns of the second row.
        referencias.add(metricCard(I18n.get("calculoResumoPane.retailerPriceLabel"), precoLojista, "default"), 0, 1, 2, 1);

        GridPane resultados = metricGrid();
        resultados.add(metricCard(I18n.get("calculoResumoPane.netProfitLabel"), lucroLiquidoConsumidor, "success"), 0, 0);
        resultados.add(metricCard(I18n.get("calculoResumoPane.grossProfitLabel"), lucroBrutoConsumidor, "success"), 1, 0);
        resultados.add(metricCard(I18n.get("calculoResumoPane.retailerNetProfitLabel"), lucroLiquidoLojista, "manufacturer"), 0, 1);
        resultados.add(metricCard(I18n.get("calculoResumoPane.retailerProfitLabel"), lucroParaLojista, "retailer"), 1, 1);

        return new VBox(8,
                sectionTitle(I18n.get("calculoResumoPane.calculatedReferencesTitle")),
                referencias,
                sectionTitle(I18n.get("calculoResumoPane.commercialDecisionTitle")),
                suggestedPriceCard(),
                sectionTitle(I18n.get("calculoResumoPane.resultsTitle")),
                resultados);
    }

    /**
     * Two columns fixed at 50% each keep the cards of a row equal in width whatever their text
     * length.
     */
    private GridPane metricGrid() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("calculo-resumo-metric-grid");
        grid.setHgap(8);
        grid.setVgap(8);
        ColumnConstraints left = new ColumnConstraints();
        left.setPercentWidth(50);
        left.setHgrow(Priority.ALWAYS);
        ColumnConstraints right = new ColumnConstraints();
        right.setPercentWidth(50);
        right.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().setAll(left, right);
        return grid;
    }

    private Label sectionTitle(final String text) {
        // toUpperCase() without an argument uses the JVM default locale, not the one from I18n.
        Label label = new Label(text.toUpperCase());
        label.getStyleClass().add("calculo-resumo-section-title");
        return label;
    }

    private Node suggestedPriceCard() {
        Label title = new Label(I18n.get("calculoResumoPane.suggestedPriceLabel").toUpperCase());
        title.getStyleClass().add("calculo-resumo-metric-title");

        // The currency prefix is a fixed literal, whatever the I18n locale.
        Label prefix = new Label("R$");
        prefix.getStyleClass().add("calculo-resumo-suggested-prefix");
        HBox valueRow = new HBox(6, prefix, precoSugeridoVenda);
        valueRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(precoSugeridoVenda, Priority.ALWAYS);

        Label hint = new Label(I18n.get("calculoResumoPane.suggestedPriceHint"));
        hint.getStyleClass().add("calculo-resumo-suggested-hint");
        regenerarSugestao.getStyleClass().add("calculo-resumo-suggested-action");
        // Pressing the button replaces the field with a new suggestion from the last consumer
        // price and clears the manual flag.
        regenerarSugestao.setOnAction(event -> regenerarPrecoSugerido());

        HBox footer = new HBox(8, hint, new HBox(), regenerarSugestao);
        // The empty middle box grows to push the button to the right edge.
        HBox.setHgrow(footer.getChildren().get(1), Priority.ALWAYS);
        footer.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(5, title, valueRow, footer);
        box.getStyleClass().addAll("calculo-resumo-metric-card", "calculo-resumo-metric-card-suggested");
        box.setMaxWidth(Double.MAX_VALUE);
        return box;
    }

    private Node buildIndicadores() {
        markupEfetivo.getStyleClass().add("calculo-resumo-row-value");
        alertaMarkup.getStyleClass().add("text-muted");
        VBox box = new VBox(8,
                operationalRow(BootstrapIcons.PERCENT, I18n.get("calculoResumoPane.effectiveMarkupLabel"), markupEfetivo),
                alertaMarkup);
        return box;
    }

    private Node operationalRow(final BootstrapIcons iconCode, final String text, final Label valueLabel) {
        return operationalRow(iconCode, text, valueLabel, false);
    }

    /**
     * Style classes are added to the passed field label itself, so each value label is meant to go
     * through one builder call only.
     */
    private Node operationalRow(final BootstrapIcons iconCode, final String text, final Label valueLabel,
            final boolean highlight) {
        FontIcon icon = new FontIcon(iconCode);
        icon.getStyleClass().add("calculo-resumo-row-icon");
        Label label = new Label(text);
        label.getStyleClass().add("calculo-resumo-row-label");
        if (highlight) {
            label.getStyleClass().add("calculo-resumo-row-label-highlight");
            valueLabel.getStyleClass().add("calculo-resumo-row-value-highlight");
        } else {
            valueLabel.getStyleClass().add("calculo-resumo-row-value");
        }
        HBox left = new HBox(8, icon, label);
        left.setAlignment(Pos.CENTER_LEFT);
        HBox valueWrap = new HBox(valueLabel);
        valueWrap.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(valueWrap, Priority.ALWAYS);
        HBox row = new HBox(10, left, valueWrap);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("calculo-resumo-row");
        return row;
    }

    /**
     * The variant becomes a class suffix on both the label and the card, for example "primary"
     * gives calculo-resumo-metric-value-primary.
     */
    private Node metricCard(final String title, final Label valueLabel, final String variant) {
        Label titleLabel = new Label(title.toUpperCase());
        titleLabel.getStyleClass().add("calculo-resumo-metric-title");
        titleLabel.setWrapText(true);
        valueLabel.getStyleClass().addAll("calculo-resumo-metric-value", "calculo-resumo-metric-value-" + variant);
        VBox box = new VBox(4, titleLabel, valueLabel);
        box.getStyleClass().addAll("calculo-resumo-metric-card", "calculo-resumo-metric-card-" + variant);
        box.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    /**
     * Called from field initializers; BRL is static, so it is ready before any instance field is
     * built.
     */
    private Label moneyLabel() {
        return new Label(fmt(BigDecimal.ZERO));
    }

    private void configurarPrecoSugerido() {
        precoSugeridoVenda.getStyleClass().add("calculo-resumo-suggested-field");
        precoSugeridoVenda.setPromptText("0,00");
        // Accepts up to nine integer digits, then optionally one dot or comma and up to two
        // decimals. "123,4" or "" passes, "1234567890" or "12,345" is refused. Returning null
        // cancels the change, so the field keeps its previous text.
        precoSugeridoVenda.setTextFormatter(new TextFormatter<String>(change -> {
            String novoTexto = change.getControlNewText();
            if (novoTexto.matches("\\d{0,9}([\\.,]\\d{0,2})?")) {
                return change;
            }
            return null;
        }));
        // Every text change, typed or written by code, updates the retailer profit. Only changes
        // made while the guard is down count as manual edits.
        precoSugeridoVenda.textProperty().addListener((obs, anterior, atual) -> {
            if (!atualizandoPrecoSugerido) {
                precoSugeridoEditadoManualmente = true;
            }
            atualizarLucroParaLojista();
        });
    }

    /**
     * Does nothing until exibir has received a positive consumer price.
     */
    private void regenerarPrecoSugerido() {
        if (ultimoPrecoConsumidor.signum() > 0) {
            aplicarPrecoSugerido(PrecoSugeridoVenda.sugerir(ultimoPrecoConsumidor), false);
        }
    }

    /**
     * The guard is raised before setText so the listener does not set the manual flag; the flag is
     * then assigned explicitly from the argument.
     */
    private void aplicarPrecoSugerido(final PrecoSugeridoVenda preco, final boolean manual) {
        atualizandoPrecoSugerido = true;
        // toPlainString avoids exponent notation, and the dot becomes a comma to match the field's
        // format, for example 49.90 becomes "49,90".
        precoSugeridoVenda.setText(preco.valor().toPlainString().replace('.', ','));
        atualizandoPrecoSugerido = false;
        precoSugeridoEditadoManualmente = manual;
        atualizarLucroParaLojista();
    }

    private BigDecimal parsePrecoSugerido() {
        String texto = precoSugeridoVenda.getText();
        if (texto == null || texto.isBlank()) {
            throw new IllegalArgumentException(I18n.get("calculoResumoPane.suggestedPriceRequired"));
        }
        // Reverses the display format: "49,90" becomes 49.90 after trimming and swapping the comma
        // for a dot.
        return new BigDecimal(texto.trim().replace(',', '.'));
    }

    /**
     * Example: consumer 100, retailer 70. A blank field gives 30, "90" gives 20, and text that
     * fails to parse falls back to 100, giving 30.
     */
    private void atualizarLucroParaLojista() {
        BigDecimal precoVenda = ultimoPrecoConsumidor;
        try {
            if (precoSugeridoVenda.getText() != null && !precoSugeridoVenda.getText().isBlank()) {
                precoVenda = parsePrecoSugerido();
            }
        } catch (final RuntimeException e) {
            // mantém o preço calculado como base até o usuário corrigir o campo
        }
        lucroParaLojista.setText(fmt(precoVenda.subtract(ultimoPrecoLojista)));
    }

    private String fmt(final BigDecimal value) {
        // Null and any value whose signum is zero, such as 0.00, print as a plain zero amount.
        if (value == null || value.signum() == 0) {
            return BRL.format(BigDecimal.ZERO);
        }
        return BRL.format(value);
    }

    private String fmtMultiplicador(final BigDecimal value) {
        if (value == null || value.signum() == 0) {
            // "%.2fx" gives two decimals with the locale's separator, for example 1.5 becomes
            // "1,50x" under a comma-decimal locale.
            return String.format(I18n.getLocale(), "%.2fx", BigDecimal.ZERO);
        }
        return String.format(I18n.getLocale(), "%.2fx", value);
    }

    private void aplicarAlertaMarkup(final boolean alerta) {
        // All three colour classes are removed first so exactly one remains; the first call also
        // drops the initial text-muted.
        alertaMarkup.getStyleClass().removeAll("text-muted", "text-danger", "text-success");
        if (alerta) {
            alertaMarkup.setText(I18n.get("calculoResumoPane.lowMarkupWarning"));
            alertaMarkup.getStyleClass().add("text-danger");
        } else {
            alertaMarkup.setText(I18n.get("calculoResumoPane.healthyMarkup"));
            alertaMarkup.getStyleClass().add("text-success");
        }
    }

    private static NumberFormat currencyFormat() {
        final NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        // The currency is forced to BRL, while the symbol placement and separators still follow
        // the I18n locale.
        format.setCurrency(Currency.getInstance("BRL"));
        return format;
    }
}
