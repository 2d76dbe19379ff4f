/*
 * Builds a standalone price calculator screen: a scrollable form column on the left and a fixed
 * summary column on the right, which it recalculates whenever any input or selector changes. The
 * constructor wires the injected selector panes and then calls init, which builds the layout
 * before attaching listeners, starts the panes' async loads and defers the first recalculation.
 * Every change funnels into recalc, which parses the text fields leniently, gathers the selections
 * into a CalculoValoresInput and passes the use case's output to CalculoResumoPane. Any failure,
 * or having no printer selected, clears the summary instead of showing stale numbers.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.AcessoriosSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.NovoAcessorioModal;
import br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.NovoAcessorioModalFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.dispositivo.DispositivosTableSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem.EmbalagensSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentoRef;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentosTablePane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.NovoFilamentoModal;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.NovoFilamentoModalFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.helper.MaskedTextField;
import br.com.tortelio.printer3dmanager.aplicacao.ui.parametros.ParametrosTableSelectorPane;
import br.com.tortelio.printer3dmanager.domain.calculo.CalculoResumo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.TotaisGrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresInput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresOutput;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.stereotype.Component;

/**
 * Calculadora independente de produtos.
 *
 * <p>Formulário (tempo, peso, markup, quantidade por bandeja e seletores) à esquerda e
 * resumo do cálculo à direita; qualquer alteração dispara o recálculo via
 * {@link CalculoValoresUseCase}.
 */
@Component
public class CalculadoraPane extends BorderPane {

    /**
     * Starts at "1" and is reset to "1" by limparCalculadora; recalc also treats blank or zero as
     * 1.
     */
    private final TextField quantidadePorBandeja = new TextField("1");
    /**
     * The mask fills unentered positions with characters that parseDurationOrZero detects via "_"
     * and treats as zero time.
     */
    private final TextField tempoHHMM = new MaskedTextField("##:##");
    private final TextField pesoGramas = new TextField();
    /**
     * Starts at "3" and is reset to "3" by limparCalculadora; its formatter admits at most one
     * decimal digit.
     */
    private final TextField markup = new TextField("3");

    private final FilamentosTablePane filamentosTablePane;
    private final DispositivosTableSelectorPane dispositivosPane;
    private final AcessoriosSelectorPane acessoriosTablePane;
    private final ParametrosTableSelectorPane parametrosTablePane;
    private final EmbalagensSelectorPane embalagensSelectorPane;

    private final CalculoValoresUseCase calculoValoresUseCase;

    // modais
    private final NovoFilamentoModalFactory novoFilamentoModalFactory;
    private final NovoAcessorioModalFactory novoAcessorioModalFactory;

    /**
     * Created in buildBody rather than at declaration. It must exist before configureInputs
     * attaches listeners, because recalc and its catch block both call it.
     */
    private CalculoResumoPane calculoResumoPane;

    public CalculadoraPane(
            FilamentosTablePane filamentosTablePane,
            AcessoriosSelectorPane acessoriosTablePane,
            DispositivosTableSelectorPane dispositivosPane,
            ParametrosTableSelectorPane parametrosTablePane,
            EmbalagensSelectorPane embalagensSelectorPane,
            CalculoValoresUseCase calculoValoresUseCase,
            NovoFilamentoModalFactory novoFilamentoModalFactory,
            NovoAcessorioModalFactory novoAcessorioModalFactory) {

        this.filamentosTablePane = Objects.requireNonNull(filamentosTablePane);
        this.acessoriosTablePane = Objects.requireNonNull(acessoriosTablePane);
        this.dispositivosPane = Objects.requireNonNull(dispositivosPane);
        this.parametrosTablePane = Objects.requireNonNull(parametrosTablePane);
        this.embalagensSelectorPane = Objects.requireNonNull(embalagensSelectorPane);
        this.calculoValoresUseCase = Objects.requireNonNull(calculoValoresUseCase);
        // The two modal factories skip requireNonNull; the handlers that use them return early
        // when they are null.
        this.novoFilamentoModalFactory = novoFilamentoModalFactory;
        this.novoAcessorioModalFactory = novoAcessorioModalFactory;

        // Both filament pane settings are applied before init, so the pane is already configured
        // when refreshAsync first loads it.
        this.filamentosTablePane.setContentNovoProduto(true);
        this.filamentosTablePane.setOnNovoAction(this::abrirModalNovoFilamento);

        init();
    }

    /**
     * Clears the three regions and then rebuilds them, so the layout is replaced rather than
     * appended. Order matters: buildBody creates calculoResumoPane before configureInputs and
     * configureSelectors attach listeners that can call recalc.
     */
    public void init() {
        setTop(null);
        setCenter(null);
        setBottom(null);

        // The Bootstrap stylesheet supplies the "card", "h4", "h5", "text-muted" and "btn" style
        // classes used by the builders below.
        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().setAll("produto-form-root");

        // Sem padding externo: cada seção define o próprio padding.
        setPadding(Insets.EMPTY);

        setTop(buildHeader());
        setCenter(buildBody());

        configureInputs();
        configureSelectors();

        // carregamentos assíncronos
        filamentosTablePane.refreshAsync();
        dispositivosPane.refreshAsync();
        parametrosTablePane.initForNewProduto();
        parametrosTablePane.refreshAsync();

        // Deferred to a later FX pulse so it runs after construction has finished. At that point
        // the first recalc shows either a result or a cleared summary, depending on whether a
        // printer is already selected.
        Platform.runLater(() -> {
            tempoHHMM.requestFocus();
            recalc();
        });
    }

    private Node buildHeader() {
        Label title = new Label(I18n.get("calculadoraPane.title"));
        title.getStyleClass().add("h4");

        Label subtitle = new Label(I18n.get("calculadoraPane.subtitle"));
        subtitle.getStyleClass().add("text-muted");

        BorderPane header = new BorderPane();
        header.setLeft(new VBox(2, title, subtitle));
        // Cabeçalho sem card.
        header.setPadding(new Insets(14, 22, 14, 22));
        return header;
    }

    private Node buildBody() {
        // Esquerda: formulário (cards) em coluna rolável. Direita: resumo + ações persistentes (fixos).
        configurarAlturasTabelas();
        calculoResumoPane = new CalculoResumoPane();

        VBox dadosCalculoCard = cardDadosCalculo();
        VBox impressorasCard = card(I18n.get("calculadoraPane.printersCard"), dispositivosPane);
        VBox filamentosCard = card(I18n.get("calculadoraPane.filamentsCard"), filamentosTablePane);
        VBox parametrosCard = card(I18n.get("calculadoraPane.parametersCard"), parametrosTablePane);
        VBox acessoriosCard = card(I18n.get("calculadoraPane.accessoriesCard"), acessoriosTablePane);
        VBox embalagensCard = card(I18n.get("calculadoraPane.packagingCard"), embalagensSelectorPane);

        VBox colunaFormulario = new VBox(16,
                dadosCalculoCard,
                impressorasCard,
                filamentosCard,
                parametrosCard,
                acessoriosCard,
                embalagensCard
        );
        colunaFormulario.setFillWidth(true);

        ScrollPane scrollFormulario = new ScrollPane(colunaFormulario);
        scrollFormulario.setFitToWidth(true);
        scrollFormulario.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollFormulario.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // Sem viewport/borda do scrollpane: os cards continuam aparecendo sobre o fundo da janela.
        scrollFormulario.getStyleClass().add("edge-to-edge");

        // Coluna direita (resumo + ações): largura entre o mínimo e o máximo definidos.
        ScrollPane scrollCalculo = new ScrollPane(calculoResumoPane);
        scrollCalculo.setFitToWidth(true);
        scrollCalculo.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollCalculo.getStyleClass().add("edge-to-edge");
        VBox.setVgrow(scrollCalculo, Priority.ALWAYS);
        VBox colunaCalculo = new VBox(16, scrollCalculo, buildActions());
        colunaCalculo.setFillWidth(true);
        colunaCalculo.setMinWidth(420);
        colunaCalculo.setPrefWidth(520);
        colunaCalculo.setMaxWidth(560);

        HBox body = new HBox(15, scrollFormulario, colunaCalculo);
        body.setPadding(new Insets(10, 0, 16, 0));
        body.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(scrollFormulario, Priority.ALWAYS);

        return body;
    }

    private VBox cardDadosCalculo() {
        return card(I18n.get("calculadoraPane.calculationDataCard"), new VBox(14, buildLinhaTempoPeso(), buildLinhaMarkupQuantidade()));
    }

    private HBox buildLinhaTempoPeso() {
        HBox linha = new HBox(16,
                labeled(I18n.get("calculadoraPane.printTimeLabel"), tempoHHMM),
                labeled(I18n.get("calculadoraPane.weightLabel"), pesoGramas)
        );
        linha.setAlignment(Pos.CENTER_LEFT);
        // Each labeled box gets unbounded max width and ALWAYS hgrow, so the two fields share the
        // row's width instead of staying at their preferred size.
        linha.getChildren().forEach(this::expandirCampo);
        return linha;
    }

    private HBox buildLinhaMarkupQuantidade() {
        HBox linha = new HBox(16,
                labeled(I18n.get("calculadoraPane.consumerMarkupLabel"), markup),
                labeled(I18n.get("calculadoraPane.quantityPerTrayLabel"), quantidadePorBandeja)
        );
        linha.setAlignment(Pos.CENTER_LEFT);
        linha.getChildren().forEach(this::expandirCampo);
        return linha;
    }

    private Node buildActions() {
        // Só "Limpar", cinza, à direita.
        Button limpar = new Button(I18n.get("calculadoraPane.clearButton"));
        limpar.getStyleClass().addAll("btn", "btn-outline-secondary");
        limpar.setOnAction(e -> limparCalculadora());

        HBox box = new HBox(10, limpar);
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setPadding(new Insets(20, 0, 0, 0));
        return box;
    }

    /** Limpa a tela (quantidade por bandeja volta a 1 e markup a 3). Não salva nada. */
    public void limparCalculadora() {
        // limpa resultados antes/independente de recalc (recalc pula se não há dispositivo)
        calculoResumoPane.limpar();
        quantidadePorBandeja.setText("1");
        tempoHHMM.clear();
        // Setting null clears the weight, which parseIntOrZero then reads as 0.
        pesoGramas.setText(null);
        markup.setText("3");
        acessoriosTablePane.reset();
        dispositivosPane.reset();
        filamentosTablePane.reset();
        parametrosTablePane.reset();
        embalagensSelectorPane.reset();
        // Deferred so focus moves after the reset changes have been processed.
        Platform.runLater(tempoHHMM::requestFocus); // foco no tempo de impressão
        recalc();
    }

    private void configureSelectors() {
        acessoriosTablePane.setOnChange(this::recalc);

        // "Novo" em Acessórios: cadastro rápido sem fechar a Calculadora.
        acessoriosTablePane.setOnNovo(() -> {
            // Returns silently when no factory was injected or the pane is not yet in a scene,
            // since the modal needs the window as its owner. showAndWait blocks until the dialog
            // closes.
            if (novoAcessorioModalFactory == null || getScene() == null) {
                return;
            }
            NovoAcessorioModal modal = novoAcessorioModalFactory.create(getScene().getWindow());
            modal.showAndWait();
        });

        // Parâmetros de cálculo e embalagens recalculam ao mudar.
        parametrosTablePane.setOnChange(this::recalc);
        embalagensSelectorPane.setOnChange(this::recalc);
    }

    private void configureInputs() {
        // dispositivo
        dispositivosPane.selectedProperty().addListener((obs, old, v) -> recalc());

        // validações
        quantidadePorBandeja.setTextFormatter(new TextFormatter<>(c -> c.getControlNewText().matches("\\d*") ? c : null));
        // The formatter rejects any edit whose resulting text is not all digits, so weight and
        // quantity can only hold digits or be empty. Overflowing values are caught later by
        // parseIntOrDefault.
        pesoGramas.setTextFormatter(new TextFormatter<>(c -> c.getControlNewText().matches("\\d*") ? c : null));
        // Accepts digits with an optional single "." or "," and at most one decimal digit. For
        // example "2,5" passes, while "2,55" and "2.5.1" are rejected as typed.
        markup.setTextFormatter(new TextFormatter<>(c -> c.getControlNewText().matches("\\d*([\\.,]\\d{0,1})?") ? c : null));

        // Every keystroke in any of the four fields triggers a full recalculation.
        quantidadePorBandeja.textProperty().addListener((obs, old, v) -> recalc());
        tempoHHMM.setPromptText("02:30");
        tempoHHMM.setAlignment(Pos.CENTER_RIGHT);
        // Recalcula a cada mudança de texto.
        tempoHHMM.textProperty().addListener((obs, old, v) -> recalc());
        pesoGramas.setAlignment(Pos.CENTER_RIGHT);
        pesoGramas.textProperty().addListener((obs, old, v) -> recalc());
        markup.setAlignment(Pos.CENTER_RIGHT);
        markup.textProperty().addListener((obs, old, v) -> recalc());

        // seleção de filamentos
        filamentosTablePane.getSelectedItems().addListener((ListChangeListener<FilamentoRef>) c -> recalc());
    }

    /**
     * Parses all fields before checking the printer. Each parser falls back to a default rather
     * than throwing. Example: weight "120", markup "2,5", time "02:30" and tray "" give peso=120,
     * markupConsumidor=2.5, duracao=150 minutes and qtdBandeja=1.
     */
    private void recalc() {
        try {
            int peso = parseIntOrZero(pesoGramas.getText());
            float markupConsumidor = parseMarkupOrZero(markup.getText());
            Duration duracao = parseDurationOrZero(tempoHHMM.getText());
            // Math.max turns "0" into 1, and the default turns blank or unparseable text into 1,
            // so the tray quantity is always at least 1.
            int qtdBandeja = Math.max(1, parseIntOrDefault(quantidadePorBandeja.getText(), 1));
            Dispositivo dispositivo = dispositivosPane.getSelected();
            // Without a printer no input is built; the summary is cleared and the selections are
            // not read.
            if (dispositivo == null) {
                calculoResumoPane.limpar();
                return;
            }

            List<UUID> filamentoIds = filamentosTablePane.getSelectedItems().stream()
                    .map(FilamentoRef::id)
                    .toList();

            // Map.copyOf takes an immutable snapshot of the selections. A null key or value makes
            // it throw, which lands in the catch block and clears the summary.
            java.util.Map<UUID, Integer> acessorios = Map.copyOf(acessoriosTablePane.getQuantidades());

            java.util.Map<UUID, java.math.BigDecimal> parametros = Map.copyOf(parametrosTablePane.getMarcados());

            // An empty packaging selection is passed as null, alongside the quantity read from the
            // packaging pane.
            Embalagem embalagem = embalagensSelectorPane.getSelectedEmbalagem().orElse(null);

            CalculoValoresInput input = new CalculoValoresInput(
                    peso,
                    markupConsumidor,
                    0f,
                    duracao,
                    qtdBandeja,
                    filamentoIds,
                    acessorios,
                    parametros,
                    dispositivo,
                    embalagem,
                    embalagensSelectorPane.getQuantidade()
            );

            // Any exception from the use case or from the mapping is handled by the catch below.
            CalculoValoresOutput output = calculoValoresUseCase.calcular(input);
            calculoResumoPane.exibir(toCalculoResumoModel(output));
        } catch (Exception ex) {
            // Every failure in the block is collapsed into an empty summary, so invalid or partial
            // input never shows stale results.
            calculoResumoPane.limpar();
        }
    }

    // ---------- Modais ----------

    private void abrirModalNovoFilamento() {
        // Opening the modal is skipped when no factory was injected or the filament pane has no
        // scene or window to own it.
        if (novoFilamentoModalFactory == null) {
            return;
        }
        Scene scene = filamentosTablePane.getScene();
        if (scene == null || scene.getWindow() == null) {
            return;
        }

        // The callback passed to the factory refreshes the filament list and clears its filter
        // field, so a newly added filament is not hidden by an old search.
        NovoFilamentoModal modal = novoFilamentoModalFactory.create(scene.getWindow(), () -> {
            filamentosTablePane.refreshAsync();
            // limpa o filtro ao cadastrar um novo filamento
            filamentosTablePane.getFiltroField().clear();
        });

        modal.showAndWait();
        // Refreshes again after the modal closes, whether or not anything was saved, because
        // showAndWait returns only on close.
        filamentosTablePane.refreshAsync();
    }

    // ---------- Layout helpers ----------

    private void configurarAlturasTabelas() {
        // mínimo razoável para não sumir, padrão na UI, máximo para não estourar e virar scroll ruim
        dispositivosPane.setMinHeight(210);
        // The printer table is held between 210 and 260 pixels, with 230 preferred, and does not
        // take extra vertical space.
        dispositivosPane.setPrefHeight(230);
        dispositivosPane.setMaxHeight(260);
        VBox.setVgrow(dispositivosPane, Priority.NEVER);

        parametrosTablePane.setMinHeight(220);
        parametrosTablePane.setPrefHeight(260);
        VBox.setVgrow(parametrosTablePane, Priority.NEVER);

        // Filamentos padrão 260, como Parâmetros.
        filamentosTablePane.getTable().setPrefHeight(260);
        // no conteúdo principal, não deixar a tabela crescer infinitamente; aumente via prefHeight em vez de VGROW sempre.
        VBox.setVgrow(filamentosTablePane, Priority.NEVER);

        // Acessórios também padrão 260.
        acessoriosTablePane.getTable().setPrefHeight(260);
        VBox.setVgrow(acessoriosTablePane, Priority.NEVER);

        // The packaging table defaults to 220 pixels, shorter than the 260 used for filaments and
        // accessories.
        embalagensSelectorPane.getTable().setPrefHeight(220);
        VBox.setVgrow(embalagensSelectorPane, Priority.NEVER);
    }

    private VBox card(String titulo, Node content) {
        Label tituloLabel = new Label(titulo);
        tituloLabel.getStyleClass().add("h5");

        VBox box = new VBox(10, tituloLabel, content);
        box.getStyleClass().add("card");
        box.setPadding(new Insets(8));

        // Gives the wrapped content any extra height inside its own card box.
        VBox.setVgrow(content, Priority.ALWAYS);
        return box;
    }

    private VBox labeled(String label, Node field) {
        Label l = new Label(label);
        l.getStyleClass().add("text-muted");
        VBox box = new VBox(4, l, field);
        box.setFillWidth(true);
        return box;
    }

    // inputs sempre expandem até fillar o espaço disponível
    private void expandirCampo(Node node) {
        if (node instanceof Region region) {
            // Only Region nodes can take a max width, so other node types are left unchanged.
            region.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(region, Priority.ALWAYS);
        }
    }

    // ---------- Parsing / domínio ----------

    private Duration parseDurationOrZero(String hhmm) {
        // Null, blank or incomplete text (any "_") gives zero, as does anything parseDuration
        // rejects. This keeps a half-typed time from breaking recalc.
        if (hhmm == null) return Duration.ZERO;
        String s = hhmm.trim();
        if (s.isBlank() || s.contains("_")) return Duration.ZERO;
        try {
            return parseDuration(s);
        } catch (Exception e) {
            return Duration.ZERO;
        }
    }

    private Duration parseDuration(String hhmm) {
        String s = hhmm == null ? "" : hhmm.trim();
        if (s.isBlank() || s.contains("_")) throw new IllegalArgumentException("Tempo incompleto");
        // Needs exactly one colon; "2:30:00" or "230" is rejected and becomes zero in the caller.
        String[] parts = s.split(":");
        if (parts.length != 2) throw new IllegalArgumentException("Use HH:MM");
        int h = Integer.parseInt(parts[0]);
        int m = Integer.parseInt(parts[1]);
        // Hours have no upper bound, so "99:59" gives 5999 minutes. Minutes must be 0 to 59, so
        // "01:75" is rejected.
        if (h < 0) throw new IllegalArgumentException("Horas inválidas");
        if (m < 0 || m > 59) throw new IllegalArgumentException("Minutos devem estar entre 0 e 59");
        // h * 60L computes in long to avoid int overflow. Example: "02:30" gives 2*60+30 = 150
        // minutes.
        return Duration.ofMinutes(h * 60L + m);
    }

    private int parseIntOrZero(String value) {
        return parseIntOrDefault(value, 0);
    }

    private int parseIntOrDefault(String value, int def) {
        // Blank input and parse failures both return def. That includes text like "99999999999"
        // that exceeds int range and makes Integer.parseInt throw.
        if (value == null || value.trim().isBlank()) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private float parseMarkupOrZero(String value) {
        if (value == null || value.trim().isBlank()) return 0f;
        try {
            return parseMarkup(value.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    private Float parseMarkup(String s) {
        // Comma is normalised to a dot first, so "2,5" and "2.5" both parse to 2.5.
        float v = Float.parseFloat(s.replace(",", "."));
        // Rejects values with more than one decimal place by checking that v*10 is whole. For
        // example, 2.5*10 = 25 passes. The exception is turned into 0 by parseMarkupOrZero.
        if (Math.round(v * 10f) != v * 10f) {
            throw new IllegalArgumentException("Markup deve ter 1 casa decimal");
        }
        return v;
    }

    private CalculoResumo toCalculoResumoModel(CalculoValoresOutput out) {
        TotaisGrupoParametroCalculo totais = out.totaisPorGrupo();
        // Copies the output field by field. A null totaisPorGrupo is replaced by BigDecimal.ZERO
        // for its three group totals, so the summary always gets non-null values there.
        return new CalculoResumo(
                out.custoMateria(),
                out.custoEnergia(),
                out.custoAcessorios(),
                out.custoFixoUnitario(),
                out.amortizacao(),
                out.custoFalhas(),
                out.custoBaseOperacional(),
                out.totalCustosAdicionais(),
                out.custoUnitario(),
                out.precoBaseMarkup(),
                out.totalTaxasAdicionais(),
                out.descontos(),
                out.precoConsumidor(),
                out.lucroBrutoConsumidor(),
                out.lucroLiquidoConsumidor(),
                out.precoLojista(),
                out.lucroBrutoLojista(),
                out.lucroLiquidoLojista(),
                totais != null ? totais.custo() : BigDecimal.ZERO,
                totais != null ? totais.taxaAdicional() : BigDecimal.ZERO,
                totais != null ? totais.desconto() : BigDecimal.ZERO,
                out.markupEfetivo(),
                out.custoEmbalagem(),
                out.alertaMarkupMenorQueUm()
        );
    }

}
