/*
 * Builds a read-only modal that shows one product's stored data next to the cost and price figures
 * already computed for it. The constructor checks its input, then buildLocalUI assembles a
 * scrollable two-column grid into contentRoot, wire attaches the button handlers, and
 * applyBootstrapStyle adds the BootstrapFX stylesheet. The left column holds cards built from
 * viewData: images, product data, filaments, optional accessories and parameters. The right column
 * lays out the fields of calculado as metric cards and label/value rows. buildTop, buildContent
 * and buildButtons hand the header, contentRoot and footer to the ModalDialog base class. Static
 * helpers format every value and show "—" for null or blank input.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ThumbnailCarouselPane;
import br.com.tortelio.printer3dmanager.domain.calculo.PrecoSugeridoVenda;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;
import br.com.tortelio.printer3dmanager.usecase.produto.ProdutoVisualizacaoOutput;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Currency;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

public class ProdutoVisualizacaoModal extends ModalDialog {

    /**
     * Built once when the class loads, so it keeps the locale I18n reported at that moment, while
     * formatNumber reads the locale again on every call. The currency is always BRL; the locale
     * only decides symbol placement and separators.
     */
    private static final NumberFormat MOEDA = currencyFormat();

    private final ProdutoVisualizacaoOutput viewData;
    /**
     * The same object as viewData.valoresCalculados(), kept in its own field so the calculation
     * helpers don't repeat the lookup. The constructor guarantees it is non-null.
     */
    private final CalculoValoresOutput calculado;

    /**
     * Filled once by buildLocalUI and returned as-is by buildContent, so the whole body is built a
     * single time per dialog.
     */
    private final BorderPane contentRoot = new BorderPane();

    private final Button btnFechar = iconButton(BootstrapIcons.X_CIRCLE, " " + I18n.get("btn.close"));
    /**
     * A single shared instance. valueRowArquivo3mf places it inside the file row, and a JavaFX
     * node can have only one parent, so that row must be built only once per dialog.
     */
    private final Button btnAbrirArquivo = iconButton(BootstrapIcons.BOX_ARROW_UP_RIGHT, "");

    public ProdutoVisualizacaoModal(Window owner, String title, ProdutoVisualizacaoOutput viewData) {
        super(owner, title);
        // Both checks fail fast in the constructor, so every builder below can read viewData and
        // calculado without null guards on the objects themselves.
        this.viewData = Objects.requireNonNull(viewData, "viewData é obrigatório");
        this.calculado = Objects.requireNonNull(viewData.valoresCalculados(), "valoresCalculados é obrigatório");

        // contentRoot is filled here, before rebuild runs, and the Close and Open-file buttons get
        // their styles and handlers first.
        buildLocalUI();
        wire();
        applyBootstrapStyle();

        rebuild();
    }

    @Override
    protected Node buildTop() {
        FontIcon icon = new FontIcon(BootstrapIcons.IMAGE);
        icon.setIconSize(14);

        // A null or blank model name falls back to "—" through valueOrDash.
        Label titleLabel = new Label(valueOrDash(viewData.modelo()));
        titleLabel.getStyleClass().add("produto-visualizacao-title");

        HBox titleBox = new HBox(8, icon, titleLabel);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        VBox box = new VBox(titleBox);
        box.getStyleClass().add("produto-visualizacao-top");

        return box;
    }

    @Override
    protected Node buildContent() {
        return contentRoot;
    }

    @Override
    protected Node buildButtons() {
        // The footer holds only the Close button. The Open-file button lives inside the product
        // data card instead.
        HBox box = new HBox(10, btnFechar);
        box.getStyleClass().add("produto-visualizacao-footer");
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }

    private void buildLocalUI() {
        contentRoot.getStyleClass().add("produto-visualizacao-root");

        // setAll replaces the button's default style classes rather than adding to them, so only
        // these application classes apply.
        btnFechar.getStyleClass().setAll("app-button-cancel", "app-button-compact");
        btnAbrirArquivo.getStyleClass().setAll("produto-visualizacao-icon-button");
        btnAbrirArquivo.setTooltip(new Tooltip(I18n.get("produtoVisualizacaoModal.openFileTooltip")));

        VBox leftColumn = new VBox(10);
        leftColumn.getChildren().addAll(
                buildCard(BootstrapIcons.IMAGE, I18n.get("produtoVisualizacaoModal.imagesCard"), buildCarouselSection()),
                buildCard(BootstrapIcons.TAG, I18n.get("produtoVisualizacaoModal.productDataCard"), buildDadosProduto()),
                buildCard(BootstrapIcons.STACK, I18n.get("produtoVisualizacaoModal.filamentsCard"), buildFilamentos())
        );

        // The accessories card is added only when the list is non-null and non-empty. Otherwise it
        // is left out entirely, with no empty-state message, unlike the filaments and parameters
        // cards.
        if (temAcessorios()) {
            leftColumn.getChildren().add(
                    buildCard(BootstrapIcons.BOX_SEAM, I18n.get("produtoVisualizacaoModal.accessoriesCard"), buildAcessorios())
            );
        }

        // Added after the optional accessories card, so parameters always stay the last card in
        // the column.
        leftColumn.getChildren().add(
                buildCard(BootstrapIcons.SLIDERS, I18n.get("produtoVisualizacaoModal.parametersCard"), buildParametrosFixos())
        );

        VBox rightColumn = new VBox(8,
                sectionTitle(I18n.get("produtoVisualizacaoModal.calculatedValuesTitle")),
                buildValoresCalculados()
        );
        rightColumn.getStyleClass().add("produto-visualizacao-valores");
        rightColumn.setFillWidth(true);

        GridPane grid = new GridPane();
        grid.getStyleClass().add("produto-visualizacao-grid");
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(12, 16, 12, 16));

        // The two column percentages add up to 100, giving a fixed 58/42 split of the grid width
        // between the product cards and the calculated values.
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(58);
        c1.setHgrow(Priority.ALWAYS);

        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(42);
        c2.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().setAll(c1, c2);

        grid.add(leftColumn, 0, 0);
        grid.add(rightColumn, 1, 0);

        GridPane.setVgrow(leftColumn, Priority.ALWAYS);
        GridPane.setVgrow(rightColumn, Priority.ALWAYS);

        ScrollPane contentScroll = new ScrollPane(grid);
        contentScroll.getStyleClass().add("produto-visualizacao-scroll");
        // fitToWidth together with a hidden horizontal bar makes the grid shrink to the viewport
        // width, so only vertical scrolling is possible.
        contentScroll.setFitToWidth(true);
        contentScroll.setPannable(true);
        contentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        contentScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // A zero minimum height lets the scroll pane get shorter than the grid, which is what
        // makes the vertical bar appear.
        contentScroll.setMinHeight(0);

        contentRoot.setCenter(contentScroll);
        // contentRoot's minimum width of 1120 keeps both columns readable. Its preferred size asks
        // for a 1240x680 body.
        contentRoot.setPrefWidth(1240);
        contentRoot.setPrefHeight(680);
        contentRoot.setMinHeight(420);
        contentRoot.setMinWidth(1120);
    }

    private void wire() {
        // Closing passes a null result, because this dialog only displays data and returns
        // nothing.
        btnFechar.setOnAction(e -> closeWithResult(null));
        btnAbrirArquivo.setOnAction(e -> abrirArquivo3mf());
        // Disabled when there is no file path. abrirArquivo3mf still checks for null itself, so it
        // stays correct if it is ever called another way.
        btnAbrirArquivo.setDisable(viewData.arquivo3mf() == null);
    }

    private Node buildCarouselSection() {
        // A null list becomes an empty carousel. Entries that produce no Image are dropped, so the
        // carousel gets only images that were actually created.
        List<Image> imagens = viewData.imagens() == null
                ? List.of()
                : viewData.imagens().stream()
                .map(this::toImageOrNull)
                .filter(Objects::nonNull)
                .toList();

        return new ThumbnailCarouselPane(imagens);
    }

    private Node sectionTitle(String text) {
        Label label = new Label(text.toUpperCase());
        label.getStyleClass().add("produto-visualizacao-section-title");
        return label;
    }

    /**
     * Returns null for a missing entry, a missing path or any exception thrown while creating the
     * Image, and buildCarouselSection filters those nulls out.
     */
    private Image toImageOrNull(ProdutoVisualizacaoOutput.ImagemOutput imagem) {
        if (imagem == null || imagem.path() == null)
            return null;

        try {
            // Image takes a URL string, so the path goes through toUri. It asks for a 180x120
            // thumbnail with aspect ratio kept, smooth scaling and background loading.
            return new Image(
                    imagem.path().toUri().toString(),
                    180,
                    120,
                    true,
                    true,
                    true
            );
        } catch (Exception ex) {
            return null;
        }
    }

    private Node buildDadosProduto() {
        VBox box = new VBox(0);
        box.getChildren().addAll(
                valueRow(I18n.get("produtoVisualizacaoModal.categoriesLabel"), formatCategorias()),
                valueRow(I18n.get("produtoVisualizacaoModal.printTimeLabel"), formatDuration(viewData.tempoImpressao())),
                valueRow(I18n.get("produtoVisualizacaoModal.weightLabel"), viewData.pesoGramas() != null ? String.valueOf(viewData.pesoGramas()) : "—"),
                valueRow(I18n.get("produtoVisualizacaoModal.markupLabel"), viewData.markup() != null ? String.format(I18n.getLocale(), "%.1f", viewData.markup()) : "—"),
                valueRow(I18n.get("produtoVisualizacaoModal.quantityPerTrayLabel"), viewData.quantidadePorBandeja() != null ? String.valueOf(viewData.quantidadePorBandeja()) : "—"),
                valueRowArquivo3mf(viewData.arquivo3mf())
        );
        return box;
    }

    private String formatCategorias() {
        if (viewData.categorias() == null || viewData.categorias().isEmpty())
            return "—";

        // Null and blank names are skipped. If every name is blank the result is an empty string,
        // which valueRow then turns into "—" through valueOrDash.
        return viewData.categorias().stream()
                .map(ProdutoVisualizacaoOutput.CategoriaOutput::nome)
                .filter(Objects::nonNull)
                .filter(s -> !s.isBlank())
                .collect(Collectors.joining(", "));
    }

    private Node buildFilamentos() {
        VBox root = new VBox(2);

        // A null or empty list shows a muted "no filaments" message instead of leaving the card
        // empty.
        if (viewData.filamentos() == null || viewData.filamentos().isEmpty()) {
            root.getChildren().add(mutedLabel(I18n.get("produtoVisualizacaoModal.noFilaments")));
            return root;
        }

        for (ProdutoVisualizacaoOutput.FilamentoOutput f : viewData.filamentos()) {
            root.getChildren().add(
                    compactRow(
                            colorSwatch(f.corHexadecimal()),
                            inlinePrimary(valueOrDash(f.marca())),
                            inlineMuted("•"),
                            inlineText(valueOrDash(f.cor())),
                            inlineMuted("•"),
                            inlineText(valueOrDash(f.tipo())),
                            inlineMuted("•"),
                            inlineText(I18n.get("produtoVisualizacaoModal.valuePerKg", formatMoney(f.valor())))
                    )
            );
        }

        return root;
    }

    private Node buildAcessorios() {
        VBox root = new VBox(2);

        // No null check is needed here because the card is built only after temAcessorios has
        // confirmed a non-empty list.
        for (ProdutoVisualizacaoOutput.AcessorioOutput a : viewData.acessorios()) {
            root.getChildren().add(
                    compactRow(
                            inlinePrimary(valueOrDash(a.nome())),
                            spacer(),
                            inlineText(I18n.get("produtoVisualizacaoModal.quantity", a.quantidade() != null ? a.quantidade().intValue() : 0)),
                            inlineMuted("•"),
                            inlineText(formatMoney(a.valorUnitario()))
                    )
            );
        }

        return root;
    }

    private boolean temAcessorios() {
        return viewData.acessorios() != null && !viewData.acessorios().isEmpty();
    }

    private Node buildParametrosFixos() {
        VBox root = new VBox(2);

        if (viewData.parametros() == null || viewData.parametros().isEmpty()) {
            root.getChildren().add(mutedLabel(I18n.get("produtoVisualizacaoModal.noParameters")));
            return root;
        }

        for (ProdutoVisualizacaoOutput.ParametroOutput p : viewData.parametros()) {
            root.getChildren().add(
                    compactRow(
                            inlinePrimary(valueOrDash(p.descricao())),
                            spacer(),
                            inlineText(formatParametroValor(p))
                    )
            );
        }

        return root;
    }

    private Node buildValoresCalculados() {
        // Computed once and used twice: in the suggested-price card, and as the minuend of the
        // retailer profit card.
        BigDecimal precoSugerido = precoSugeridoExibido();

        GridPane referencias = metricGrid();
        referencias.add(metricCard(I18n.get("calculoResumoPane.unitCostLabel"), calculado.custoUnitario(), "cost"), 0, 0);
        referencias.add(metricCard(I18n.get("calculoResumoPane.consumerPriceLabel"), calculado.precoConsumidor(), "primary"), 1, 0);
        referencias.add(metricCard(I18n.get("calculoResumoPane.suggestedPriceLabel"), precoSugerido, "suggested"), 0, 1);
        referencias.add(metricCard(I18n.get("calculoResumoPane.retailerPriceLabel"), calculado.precoLojista(), "default"), 1, 1);

        Node composicao = twoColumnRows(
                List.of(
                        calculatedRow(I18n.get("calculoResumoPane.rawMaterialLabel"), calculado.custoMateria()),
                        calculatedRow(I18n.get("calculoResumoPane.energyLabel"), calculado.custoEnergia()),
                        calculatedRow(I18n.get("calculoResumoPane.accessoriesPackagingLabel"), safe(calculado.custoAcessorios()).add(safe(calculado.custoEmbalagem()))),
                        calculatedRow(I18n.get("calculoResumoPane.fixedCostLabel"), calculado.custoFixoUnitario()),
                        calculatedRow(I18n.get("calculoResumoPane.amortizationLabel"), calculado.amortizacao()),
                        calculatedRow(I18n.get("calculoResumoPane.failuresLabel"), calculado.custoFalhas())
                ),
                List.of(
                        calculatedRow(I18n.get("calculoResumoPane.operatingCostLabel"), calculado.custoBaseOperacional()),
                        calculatedRow(I18n.get("calculoResumoPane.additionalCostsLabel"), calculado.totalCustosAdicionais()),
                        calculatedRow(I18n.get("calculoResumoPane.markupBasePriceLabel"), calculado.precoBaseMarkup()),
                        calculatedRow(I18n.get("calculoResumoPane.additionalFeesLabel"), calculado.totalTaxasAdicionais()),
                        calculatedRow(I18n.get("calculoResumoPane.discountsLabel"), calculado.descontos()),
                        calculatedTextRow(I18n.get("calculoResumoPane.effectiveMarkupLabel"), formatMultiplier(calculado.markupEfetivo()))
                )
        );

        GridPane resultados = metricGrid();
        resultados.add(metricCard(I18n.get("calculoResumoPane.netProfitLabel"), calculado.lucroLiquidoConsumidor(), "success"), 0, 0);
        resultados.add(metricCard(I18n.get("calculoResumoPane.grossProfitLabel"), calculado.lucroBrutoConsumidor(), "success"), 1, 0);
        resultados.add(metricCard(I18n.get("calculoResumoPane.retailerNetProfitLabel"), calculado.lucroLiquidoLojista(), "manufacturer"), 0, 1);
        // Retailer profit is the shown suggested price minus the retailer price. For example,
        // 50.00 - 35.00 shows 15.00. If either value is null the card shows "—".
        resultados.add(metricCard(I18n.get("calculoResumoPane.retailerProfitLabel"), subtractOrNull(precoSugerido, calculado.precoLojista()), "retailer"), 1, 1);

        VBox root = new VBox(8,
                compactSectionTitle(I18n.get("calculoResumoPane.calculatedReferencesTitle")),
                referencias,
                compactSectionTitle(I18n.get("produtoVisualizacaoModal.costCompositionTitle")),
                composicao,
                compactSectionTitle(I18n.get("calculoResumoPane.resultsTitle")),
                resultados
        );
        root.getStyleClass().add("produto-visualizacao-calculo");
        return root;
    }

    // Uses the stored suggested price; otherwise derives one from a positive consumer price.
    private BigDecimal precoSugeridoExibido() {
        if (viewData.precoSugeridoVenda() != null) {
            return viewData.precoSugeridoVenda();
        }
        // Returns null, which the cards show as "—", when no consumer price exists or it is zero
        // or negative, so sugerir only ever receives a positive value.
        if (calculado.precoConsumidor() == null || calculado.precoConsumidor().signum() <= 0) {
            return null;
        }
        return PrecoSugeridoVenda.sugerir(calculado.precoConsumidor()).valor();
    }

    /**
     * Returns a two-column grid with equal 50% columns. Callers place four cards in a 2x2
     * arrangement using column and row indexes 0 and 1.
     */
    private GridPane metricGrid() {
        GridPane grid = new GridPane();
        grid.getStyleClass().add("produto-visualizacao-metric-grid");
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

    /**
     * The variant string is appended to two style class names. For example, "cost" adds
     * "produto-visualizacao-metric-value-cost" and "produto-visualizacao-metric-card-cost", so
     * each variant's look depends on matching stylesheet rules.
     */
    private Node metricCard(String title, BigDecimal value, String variant) {
        Label titleLabel = new Label(title.toUpperCase());
        titleLabel.getStyleClass().add("produto-visualizacao-metric-title");
        titleLabel.setWrapText(true);

        Label valueLabel = new Label(formatMoney(value));
        valueLabel.getStyleClass().addAll(
                "produto-visualizacao-metric-value",
                "produto-visualizacao-metric-value-" + variant
        );

        VBox card = new VBox(4, titleLabel, valueLabel);
        card.getStyleClass().addAll(
                "produto-visualizacao-metric-card",
                "produto-visualizacao-metric-card-" + variant
        );
        // An unbounded maximum width lets the card fill its grid cell instead of staying at its
        // preferred width.
        card.setMaxWidth(Double.MAX_VALUE);
        return card;
    }

    /**
     * Places two independent stacks of rows side by side in equal halves. The rows are not paired,
     * so the two lists may have different lengths.
     */
    private Node twoColumnRows(List<Node> leftRows, List<Node> rightRows) {
        VBox left = new VBox(0);
        left.getChildren().addAll(leftRows);

        VBox right = new VBox(0);
        right.getChildren().addAll(rightRows);

        GridPane grid = new GridPane();
        grid.getStyleClass().add("produto-visualizacao-composition-grid");
        grid.setHgap(16);

        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(50);
        c1.setHgrow(Priority.ALWAYS);

        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(50);
        c2.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().setAll(c1, c2);
        grid.add(left, 0, 0);
        grid.add(right, 1, 0);

        return grid;
    }

    private Node calculatedRow(String label, BigDecimal value) {
        return calculatedTextRow(label, formatMoney(value));
    }

    /**
     * The label wraps while the spacer pushes the value to the right edge. A null or blank value
     * is shown as "—".
     */
    private Node calculatedTextRow(String label, String value) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("produto-visualizacao-calculated-label");
        labelNode.setWrapText(true);

        Label valueNode = new Label(valueOrDash(value));
        valueNode.getStyleClass().add("produto-visualizacao-calculated-value");

        HBox row = new HBox(8, labelNode, spacer(), valueNode);
        row.getStyleClass().add("produto-visualizacao-calculated-row");
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Label compactSectionTitle(String text) {
        Label label = new Label(text.toUpperCase());
        label.getStyleClass().add("produto-visualizacao-calculation-section-title");
        return label;
    }

    private VBox buildCard(BootstrapIcons iconCode, String title, Node content) {
        FontIcon icon = new FontIcon(iconCode);
        icon.setIconSize(13);
        icon.getStyleClass().add("produto-visualizacao-card-icon");

        Label headerLabel = new Label(title.toUpperCase());
        headerLabel.getStyleClass().add("produto-visualizacao-card-title");

        HBox header = new HBox(8, icon, headerLabel);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("produto-visualizacao-card-header");

        VBox body = new VBox(content);
        body.getStyleClass().add("produto-visualizacao-card-body");

        VBox root = new VBox(header, body);
        root.getStyleClass().add("produto-visualizacao-card");
        return root;
    }

    private Node valueRow(String label, String value) {
        HBox row = new HBox(12);
        row.getStyleClass().add("produto-visualizacao-value-row");
        row.setAlignment(Pos.CENTER_LEFT);

        Label l = new Label(label);
        l.getStyleClass().add("produto-visualizacao-value-label");
        // A fixed minimum label width lines up the values of consecutive rows in one column.
        l.setMinWidth(210);

        Label v = new Label(valueOrDash(value));
        v.getStyleClass().add("produto-visualizacao-value-text");
        v.setWrapText(true);
        v.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(v, Priority.ALWAYS);

        row.getChildren().addAll(l, spacer(), v);
        return row;
    }

    private Node valueRowArquivo3mf(Path arquivo) {
        HBox row = new HBox(10);
        row.getStyleClass().add("produto-visualizacao-value-row");
        row.setAlignment(Pos.CENTER_LEFT);

        Label l = new Label(I18n.get("produtoVisualizacaoModal.file3mfLabel"));
        l.getStyleClass().add("produto-visualizacao-value-label");
        l.setMinWidth(210);

        // Shows only the last path element, not the full path. The full absolute path appears only
        // in the not-found warning.
        String nomeArquivo = arquivo != null
                ? arquivo.getFileName().toString()
                : I18n.get("produtoVisualizacaoModal.fileNotProvided");

        Label nome = new Label(nomeArquivo);
        nome.getStyleClass().add("produto-visualizacao-value-text");
        nome.setWrapText(true);

        row.getChildren().addAll(l, spacer(), nome, btnAbrirArquivo);
        return row;
    }

    private Node compactRow(Node... nodes) {
        HBox row = new HBox(8);
        row.getStyleClass().add("produto-visualizacao-compact-row");
        row.setAlignment(Pos.CENTER_LEFT);
        row.getChildren().addAll(nodes);
        return row;
    }

    /**
     * The faint stroke keeps a transparent swatch visible as an outline when the color cannot be
     * parsed.
     */
    private Rectangle colorSwatch(String hex) {
        Rectangle swatch = new Rectangle(14, 14);
        swatch.setArcWidth(5);
        swatch.setArcHeight(5);
        swatch.setFill(parseColor(hex));
        swatch.setStroke(Color.rgb(0, 0, 0, 0.12));
        return swatch;
    }

    private Label inlinePrimary(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }

    private Label inlineText(String text) {
        return new Label(text);
    }

    private Label inlineMuted(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("text-muted");
        return l;
    }

    private Region spacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("text-muted");
        return l;
    }

    /**
     * The checks run in order: no path, file missing on disk, desktop integration unavailable.
     * Each one stops early, the last two with a warning, before the system's default application
     * is asked to open the file.
     */
    private void abrirArquivo3mf() {
        if (viewData.arquivo3mf() == null)
            return;

        File file = viewData.arquivo3mf().toFile();

        if (!file.exists()) {
            Alerts.showWarning(
                    contentRoot,
                    I18n.get("produtoVisualizacaoModal.fileWarningTitle"),
                    I18n.get("produtoVisualizacaoModal.fileNotFound", file.getAbsolutePath())
            );
            return;
        }

        if (!Desktop.isDesktopSupported()) {
            Alerts.showWarning(
                    contentRoot,
                    I18n.get("produtoVisualizacaoModal.fileWarningTitle"),
                    I18n.get("produtoVisualizacaoModal.fileOpenUnsupported")
            );
            return;
        }

        // The file opens in whatever application the operating system associates with it, off the
        // FX thread. An IOException from that attempt is reported through an error alert.
        Thread.ofVirtual().start(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Platform.runLater(() -> Alerts.showError(
                        contentRoot,
                        I18n.get("produtoVisualizacaoModal.fileOpenError"),
                        ex
                ));
            }
        });
    }

    /**
     * Does nothing when there is no stage. If the stage has no scene yet, a listener adds the
     * stylesheet to the first non-null scene set later.
     */
    private void applyBootstrapStyle() {
        if (stage() == null)
            return;

        if (stage().getScene() != null) {
            ensureBootstrap(stage().getScene());
            return;
        }

        stage().sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null)
                ensureBootstrap(newScene);
        });
    }

    private void ensureBootstrap(Scene scene) {
        String css = BootstrapFX.bootstrapFXStylesheet();
        // The contains check stops the same stylesheet from being added twice when this runs again
        // for the same scene.
        if (!scene.getStylesheets().contains(css))
            scene.getStylesheets().add(css);
    }

    private static Button iconButton(BootstrapIcons icon, String textOrNull) {
        FontIcon fi = new FontIcon(icon);
        fi.setIconSize(16);
        // Null text becomes an empty label. The unbounded maximum width lets the button stretch
        // when its container allows it.
        Button b = new Button(textOrNull == null ? "" : textOrNull, fi);
        b.setMaxWidth(Double.MAX_VALUE);
        return b;
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    private static String formatMoney(BigDecimal value) {
        // Null becomes "—". Otherwise the value uses the shared BRL formatter MOEDA.
        return value == null ? "—" : MOEDA.format(value);
    }

    private static String formatMultiplier(BigDecimal value) {
        // Always two decimals followed by "x". For example, 1.5 becomes "1.50x" in a
        // period-decimal locale.
        return value == null ? "—" : formatNumber(value, 2, 2) + "x";
    }

    private static BigDecimal safe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal subtractOrNull(BigDecimal minuend, BigDecimal subtrahend) {
        return minuend == null || subtrahend == null ? null : minuend.subtract(subtrahend);
    }

    /**
     * Null and zero both show "—". Seconds are dropped by toMinutes, so 59 seconds shows as 0
     * minutes through the minutes-only message.
     */
    private static String formatDuration(Duration duration) {
        if (duration == null || duration.isZero())
            return "—";

        long totalMinutes = duration.toMinutes();
        // For example, 95 minutes gives hours 1 and minutes 35, which uses the hours-and-minutes
        // message. 45 minutes gives hours 0, which falls through to the minutes-only message.
        long hours = totalMinutes / 60;
        long minutes = totalMinutes % 60;

        if (hours > 0)
            return I18n.get("produtoVisualizacaoModal.durationHoursMinutes", hours, minutes);

        return I18n.get("produtoVisualizacaoModal.durationMinutes", minutes);
    }

    private static String formatParametroValor(ProdutoVisualizacaoOutput.ParametroOutput p) {
        if (p == null || p.valorUtilizado() == null)
            return "—";

        BigDecimal valor = p.valorUtilizado();
        String tipo = p.tipo();

        // Without a type, trailing zeros are removed and up to ten decimals are kept, so 1.500
        // becomes "1.5" and 2.000 becomes "2".
        if (tipo == null || tipo.isBlank())
            return formatNumber(valor.stripTrailingZeros(), 0, 10);

        return switch (tipo) {
            // Integers are truncated by intValue, so 2.7 shows as "2". Other types keep fixed
            // decimals: two for percentages and decimals, three for kWh, currency for monetary
            // values. An unknown type uses the same format as a missing one.
            case "INTEIRO" -> String.valueOf(valor.stripTrailingZeros().intValue());
            case "PERCENTUAL" -> formatNumber(valor, 2, 2) + "%";
            case "KILOWATTS_HORA" -> formatNumber(valor, 3, 3) + " kWh";
            case "MONETARIO" -> formatMoney(valor);
            case "DECIMAL" -> formatNumber(valor, 2, 2);
            default -> formatNumber(valor.stripTrailingZeros(), 0, 10);
        };
    }

    /**
     * A new formatter is made on each call, so it always follows the current I18n locale for
     * separators and grouping.
     */
    private static String formatNumber(BigDecimal value, int minimumFractionDigits, int maximumFractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance(I18n.getLocale());
        format.setMinimumFractionDigits(minimumFractionDigits);
        format.setMaximumFractionDigits(maximumFractionDigits);
        return format.format(value);
    }

    private static Color parseColor(String hex) {
        try {
            if (hex == null || hex.isBlank())
                return Color.TRANSPARENT;
            // Color.web accepts web color strings such as "#FF0000". Any exception from a
            // malformed value is caught and mapped to transparent, the same as blank input.
            return Color.web(hex);
        } catch (Exception ex) {
            return Color.TRANSPARENT;
        }
    }

    private static NumberFormat currencyFormat() {
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        // Only the currency is fixed. Symbol position and separators still come from the I18n
        // locale.
        format.setCurrency(Currency.getInstance("BRL"));
        return format;
    }
}
