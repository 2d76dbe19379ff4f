/*
 * Builds a JavaFX form for creating or editing a quote (Orcamento). The form holds a customer,
 * issuer details with an optional logo, optional Pix payment data with a validated QR image,
 * catalog product rows, extra rows, conditions and a running total. Spring injects the use cases.
 * init resets every control, fills issuer defaults from user Preferences, then loads clients and
 * the catalog on a background thread before rebuilding rows. Saving gathers the form into domain
 * snapshots, persists them off the FX thread, remembers the issuer, and can go on to pick a file
 * and export a PDF. Every background task sets a busy state that disables the whole pane, and all
 * failures go through one error path.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.orcamento;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.cliente.ClienteFormPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.pagamento.QrPagamentoPreferencia;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;
import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;
import br.com.tortelio.printer3dmanager.domain.orcamento.ClienteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.EmitenteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.ItemOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.TipoItemOrcamento;
import br.com.tortelio.printer3dmanager.usecase.cliente.ListarClientesUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ValidarQrPagamentoUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.CarregarProdutosOrcamentoUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ExportarOrcamentoPdfUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ProdutoOrcamentoCatalogo;
import br.com.tortelio.printer3dmanager.usecase.orcamento.SalvarOrcamentoUseCase;

import java.awt.Desktop;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class OrcamentoFormPane extends BorderPane {

    /**
     * User-level preferences node keyed by this package. It keeps the last issuer name, contact
     * and logo path between runs so a new quote starts pre-filled.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(OrcamentoFormPane.class);

    private final SalvarOrcamentoUseCase salvar;
    private final ExportarOrcamentoPdfUseCase exportar;
    private final CarregarProdutosOrcamentoUseCase catalogoUseCase;
    private final ListarClientesUseCase clientesUseCase;
    private final ObjectProvider<ClienteFormPane> clienteFormProvider;
    private final ValidarQrPagamentoUseCase validarQr;
    private final QrPagamentoPreferencia qrPreferencia;

    private final ComboBox<Cliente> cliente = new ComboBox<>();
    private final TextField descricao = new TextField();
    private final TextField prazo = new TextField();
    private final TextArea condicoes = new TextArea();
    private final TextField emitenteNome = new TextField();
    private final TextField emitenteContato = new TextField();
    private final Label logoNome = new Label();
    private final CheckBox incluirPix = new CheckBox();
    private final TextField favorecido = new TextField();
    private final TextField identificadorPix = new TextField();
    private final Label qrNome = new Label();
    private final ComboBox<ProdutoOrcamentoCatalogo> seletorProduto = new ComboBox<>();
    private final ComboBox<TipoItemOrcamento> tipoAdicional = new ComboBox<>();
    private final VBox produtosBox = new VBox(7);
    private final VBox adicionaisBox = new VBox(7);
    private final Label total = new Label();
    private final ProgressIndicator busy = new ProgressIndicator();
    /**
     * Mirrors the row nodes held in produtosBox and adicionaisBox. The total, the
     * duplicate-product check and the item list built on save all read from here, so add and
     * remove rows only through adicionarRow and remover to keep the two in step.
     */
    private final List<OrcamentoItemRow> rows = new ArrayList<>();

    /**
     * Null means a new quote. After a successful save it holds the returned Orcamento, so a second
     * save passes its id and updates that quote instead of creating another.
     */
    private Orcamento editing;
    /**
     * Absolute path of the chosen logo file, or null when there is none. It is written to PREFS
     * only after a save succeeds.
     */
    private String logoReferencia;
    /**
     * QR data that has already passed validation. It is null when no QR is attached, and save then
     * sends null payload, image and mime type.
     */
    private QrPagamentoValidado qrAtual;
    /**
     * Starts as a no-op so the cancel button and the save callback never need a null check; the
     * setters below keep that rule by swapping null for a no-op.
     */
    private Runnable onBack = () -> {
    };
    private Consumer<Orcamento> onSaved = ignored -> {
    };

    public OrcamentoFormPane(SalvarOrcamentoUseCase salvar,
                             ExportarOrcamentoPdfUseCase exportar,
                             CarregarProdutosOrcamentoUseCase catalogoUseCase,
                             ListarClientesUseCase clientesUseCase,
                             ObjectProvider<ClienteFormPane> clienteFormProvider,
                             ValidarQrPagamentoUseCase validarQr,
                             QrPagamentoPreferencia qrPreferencia) {
        this.salvar = salvar;
        this.exportar = exportar;
        this.catalogoUseCase = catalogoUseCase;
        this.clientesUseCase = clientesUseCase;
        this.clienteFormProvider = clienteFormProvider;
        this.validarQr = validarQr;
        this.qrPreferencia = qrPreferencia;
        // configurar must run before construir, because construir places controls whose
        // converters, items and style classes configurar has already set.
        configurar();
        construir();
    }

    public void setOnBack(Runnable onBack) {
        this.onBack = onBack == null ? () -> {
        } : onBack;
    }

    public void setOnSaved(Consumer<Orcamento> onSaved) {
        this.onSaved = onSaved == null ? ignored -> {
        } : onSaved;
    }

    /**
     * Resets the form for a new quote (orcamento null) or an existing one. produtosSelecionados
     * only matters for a new quote: matching catalog products are added as rows once the catalog
     * has loaded.
     */
    public void init(Orcamento orcamento, Set<UUID> produtosSelecionados) {
        this.editing = orcamento;
        // Clears rows and item lists from any earlier use of this pane, so nothing from a previous
        // quote shows while the new data loads.
        rows.clear();
        produtosBox.getChildren().clear();
        adicionaisBox.getChildren().clear();
        cliente.getItems().clear();
        seletorProduto.getItems().clear();
        descricao.setText(orcamento == null ? "" : orcamento.descricao());
        prazo.setText(orcamento == null ? "" : orcamento.prazoEntrega());
        condicoes.setText(orcamento == null ? "" : orcamento.condicoesObservacoes());
        // A new quote takes issuer values from PREFS, defaulting to empty text. An existing quote
        // uses its stored issuer, with null turned into empty text by texto.
        emitenteNome.setText(orcamento == null ? PREFS.get("emitente.nome", "") : texto(orcamento.emitente().nome()));
        emitenteContato.setText(orcamento == null ? PREFS.get("emitente.contato", "")
                : texto(orcamento.emitente().contato()));
        logoReferencia = orcamento == null ? PREFS.get("emitente.logo", null) : orcamento.emitente().logoReferencia();
        logoNome.setText(logoReferencia == null ? I18n.get("orcamento.noLogo")
                : Path.of(logoReferencia).getFileName().toString());
        DadosPagamentoDocumento pagamento = orcamento == null ? DadosPagamentoDocumento.vazio()
                : orcamento.pagamento();
        // The Pix box starts ticked if the stored payment has a payment method or a QR image. A
        // new quote uses DadosPagamentoDocumento.vazio().
        incluirPix.setSelected(pagamento.meio() != null || pagamento.imagemQr() != null);
        favorecido.setText(texto(pagamento.favorecido()));
        identificadorPix.setText(texto(pagamento.identificador()));
        // A QR is rebuilt only when a payload was stored. Image and mime type alone do not count
        // as a validated QR.
        qrAtual = pagamento.payload() == null ? null
                : new QrPagamentoValidado(pagamento.payload(), pagamento.imagemQr(), pagamento.mimeType());
        // Only a new quote with no QR tries the saved preferred QR file. That validation runs
        // right here on the calling thread, before the load task starts.
        if (orcamento == null && qrAtual == null) {
            carregarQrPreferido();
        }
        qrNome.setText(qrAtual == null ? I18n.get("orcamento.noQr") : I18n.get("orcamento.qrValidated"));
        setBusy(true);
        // Clients and catalog products are fetched together in one background task. The result is
        // applied only in onSucceeded, which JavaFX runs on the FX thread.
        Task<DadosIniciais> task = new Task<>() {
            @Override
            protected DadosIniciais call() {
                return new DadosIniciais(clientesUseCase.listar(), catalogoUseCase.carregarTodos());
            }
        };
        task.setOnSucceeded(e -> {
            cliente.getItems().setAll(task.getValue().clientes());
            seletorProduto.getItems().setAll(task.getValue().produtos());
            if (editing != null) {
                // Selects the client whose id matches the quote's client snapshot. If that client
                // is no longer listed, the combo stays empty and a save will ask for a client.
                cliente.getItems().stream().filter(c -> c.id().equals(editing.cliente().clienteId())).findFirst()
                        .ifPresent(cliente::setValue);
                // Rebuilds one row per saved item; adicionarRow puts each row in the products or
                // extras box by its type.
                editing.itens().forEach(this::adicionarRow);
            } else if (produtosSelecionados != null) {
                task.getValue().produtos().stream().filter(p -> produtosSelecionados.contains(p.id()))
                        .forEach(this::adicionarProduto);
            }
            atualizarTotal();
            setBusy(false);
        });
        task.setOnFailed(e -> {
            setBusy(false);
            mostrarErro(task.getException());
        });
        iniciar(task, "orcamento-load");
    }

    /**
     * Sets up control styling, prompts, converters and defaults once. construir later places the
     * controls.
     */
    private void configurar() {
        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().setAll("page-root-dark", "orcamento-form-root");
        cliente.getStyleClass().add("form-field");
        descricao.getStyleClass().add("form-field");
        prazo.getStyleClass().add("form-field");
        condicoes.getStyleClass().add("form-field");
        emitenteNome.getStyleClass().add("form-field");
        emitenteContato.getStyleClass().add("form-field");
        favorecido.getStyleClass().add("form-field");
        identificadorPix.getStyleClass().add("form-field");
        seletorProduto.getStyleClass().add("form-field");
        tipoAdicional.getStyleClass().add("form-field");
        logoNome.getStyleClass().add("orcamento-file-name");
        prazo.setPromptText(I18n.get("orcamento.deliveryPrompt"));
        condicoes.setPrefRowCount(3);
        condicoes.setWrapText(true);
        emitenteNome.setPromptText(I18n.get("orcamento.issuerName"));
        emitenteContato.setPromptText(I18n.get("orcamento.issuerContact"));
        incluirPix.setText(I18n.get("orcamento.includePix"));
        // The combos show only the client name and the product description. fromString returns
        // null, so typed text is never turned back into a value.
        cliente.setConverter(new StringConverter<>() {
            @Override
            public String toString(Cliente value) {
                return value == null ? "" : value.nome();
            }

            @Override
            public Cliente fromString(String text) {
                return null;
            }
        });
        seletorProduto.setConverter(new StringConverter<>() {
            @Override
            public String toString(ProdutoOrcamentoCatalogo value) {
                return value == null ? "" : value.descricao();
            }

            @Override
            public ProdutoOrcamentoCatalogo fromString(String text) {
                return null;
            }
        });
        // Extras can only be accessories or packaging. PRODUTO items come only from the catalog
        // selector.
        tipoAdicional.getItems()
                .setAll(TipoItemOrcamento.ACESSORIO, TipoItemOrcamento.EMBALAGEM);
        tipoAdicional.setValue(TipoItemOrcamento.ACESSORIO);
        busy.setMaxSize(24, 24);
        busy.setVisible(false);
    }

    /**
     * Lays out the header, a scrollable column of cards and a bottom action bar. Cancel calls
     * onBack; Save and Generate PDF both call salvar, and only the flag passed differs.
     */
    private void construir() {
        Label title = new Label(I18n.get("orcamento.formTitle"));
        title.getStyleClass().add("page-section-title");
        Label subtitle = new Label(I18n.get("orcamento.formSubtitle"));
        subtitle.getStyleClass().add("page-section-subtitle");
        BorderPane header = new BorderPane();
        header.getStyleClass().addAll("page-section-header", "page-section-header-default");
        header.setLeft(new VBox(2, title, subtitle));
        setTop(header);

        Button novoCliente = botao(I18n.get("orcamento.newClient"), BootstrapIcons.PERSON_PLUS,
                this::novoCliente);
        novoCliente.getStyleClass().add("app-button-default");
        HBox clienteRow = new HBox(8, cliente, novoCliente);
        HBox.setHgrow(cliente, Priority.ALWAYS);
        cliente.setMaxWidth(Double.MAX_VALUE);
        // Each grid has two equal columns. A span of 2 stretches a field, such as the delivery
        // term, across both.
        GridPane gerais = grid();
        addField(gerais, 0, 0, I18n.get("orcamento.client"), clienteRow);
        addField(gerais, 1, 0, I18n.get("orcamento.description"), descricao);
        addField(gerais, 0, 1, I18n.get("orcamento.delivery"), prazo, 2);

        Button logo = botao(I18n.get("orcamento.chooseLogo"), BootstrapIcons.IMAGE, this::escolherLogo);
        logo.getStyleClass().add("app-button-default");
        HBox logoBox = new HBox(8, logo, logoNome);
        logoBox.setAlignment(Pos.CENTER_LEFT);
        GridPane emitente = grid();
        addField(emitente, 0, 0, I18n.get("orcamento.issuerName"), emitenteNome);
        addField(emitente, 1, 0, I18n.get("orcamento.issuerContact"), emitenteContato);
        addField(emitente, 0, 1, I18n.get("orcamento.logo"), logoBox, 2);

        Button escolherQr = botao(I18n.get("orcamento.chooseQr"), BootstrapIcons.IMAGE, this::escolherQr);
        escolherQr.getStyleClass().add("app-button-default");
        favorecido.disableProperty().bind(incluirPix.selectedProperty().not());
        identificadorPix.disableProperty().bind(incluirPix.selectedProperty().not());
        escolherQr.disableProperty().bind(incluirPix.selectedProperty().not());
        HBox qrBox = new HBox(8, escolherQr, qrNome);
        qrBox.setAlignment(Pos.CENTER_LEFT);
        GridPane pagamento = grid();
        pagamento.add(incluirPix, 0, 0, 2, 1);
        addField(pagamento, 0, 1, I18n.get("orcamento.payee"), favorecido);
        addField(pagamento, 1, 1, I18n.get("orcamento.pixIdentifier"), identificadorPix);
        addField(pagamento, 0, 2, I18n.get("orcamento.qrCode"), qrBox, 2);

        seletorProduto.setMaxWidth(Double.MAX_VALUE);
        Button addProduto = botao(I18n.get("orcamento.addProduct"), BootstrapIcons.PLUS,
                this::adicionarProdutoSelecionado);
        addProduto.getStyleClass().add("app-button-new");
        HBox produtoToolbar = new HBox(8, seletorProduto, addProduto);
        produtoToolbar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(seletorProduto, Priority.ALWAYS);
        Label orientacao = new Label(I18n.get("orcamento.extrasGuidance"));
        orientacao.setWrapText(true);
        orientacao.getStyleClass().add("form-card-subtitle");
        Button addAdicional = botao(I18n.get("orcamento.addExtra"), BootstrapIcons.PLUS, this::adicionarAdicional);
        addAdicional.getStyleClass().add("app-button-new");
        HBox extraToolbar = new HBox(8, tipoAdicional, addAdicional);
        extraToolbar.setAlignment(Pos.CENTER_LEFT);
        total.getStyleClass().add("orcamento-total");
        total.setAlignment(Pos.CENTER_RIGHT);
        total.setMaxWidth(Double.MAX_VALUE);

        // The content column is capped at 1100 px and centred in a StackPane, so wide windows get
        // margins instead of stretched fields.
        VBox conteudo = new VBox(12,
                card(I18n.get("orcamento.customerSection"), gerais),
                card(I18n.get("orcamento.issuerSection"), emitente),
                card(I18n.get("orcamento.paymentSection"), pagamento),
                card(I18n.get("orcamento.productsSection"), new VBox(8, produtoToolbar, cabecalhoItens(), produtosBox)),
                card(I18n.get("orcamento.extrasSection"), new VBox(8, orientacao, extraToolbar, adicionaisBox)),
                card(I18n.get("orcamento.conditions"), condicoes),
                total);
        conteudo.setMaxWidth(1100);
        conteudo.getStyleClass().add("orcamento-form-content");
        StackPane centered = new StackPane(conteudo);
        centered.setAlignment(Pos.TOP_CENTER);
        centered.setPadding(new Insets(16, 10, 18, 0));
        ScrollPane scroll = new ScrollPane(centered);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().addAll("edge-to-edge", "orcamento-scroll");
        setCenter(scroll);

        Button cancelar = botao(I18n.get("btn.cancel"), BootstrapIcons.X, () -> onBack.run());
        cancelar.getStyleClass().add("app-button-cancel");
        Button salvarBtn = botao(I18n.get("orcamento.save"), BootstrapIcons.SAVE, () -> salvar(false));
        salvarBtn.getStyleClass().add("app-button-save");
        Button pdf = botao(I18n.get("orcamento.generatePdf"), BootstrapIcons.FILE_CODE, () -> salvar(true));
        pdf.getStyleClass().add("app-button-save");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(8, busy, spacer, cancelar, salvarBtn, pdf);
        actions.setPadding(new Insets(12, 16, 12, 16));
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.getStyleClass().addAll("form-card-footer", "orcamento-actions-bar");
        setBottom(actions);
    }

    /**
     * Rejects a second row for a catalog product already in the list, matching on product id. On
     * success the selector is cleared for the next pick.
     */
    private void adicionarProdutoSelecionado() {
        ProdutoOrcamentoCatalogo produto = seletorProduto.getValue();
        if (produto == null) {
            return;
        }
        if (rows.stream().anyMatch(r -> produto.id().equals(r.produtoId()))) {
            Alerts.showWarningValidacao(this, I18n.get("orcamento.duplicateProduct"));
            return;
        }
        adicionarProduto(produto);
        seletorProduto.setValue(null);
    }

    /**
     * Builds a PRODUTO item from the catalog entry, starting from its suggested price and image
     * reference.
     */
    private void adicionarProduto(ProdutoOrcamentoCatalogo produto) {
        adicionarRow(ItemOrcamento.produto(produto.id(), produto.descricao(), produto.precoSugerido(),
                produto.imagemReferencia()));
    }

    /**
     * Adds an extra of the chosen type with a fresh random id and a placeholder description the
     * user is expected to edit.
     */
    private void adicionarAdicional() {
        adicionarRow(new ItemOrcamento(UUID.randomUUID(), tipoAdicional.getValue(), null,
                I18n.get("orcamento.newExtraDescription"), 1, null, null));
    }

    /**
     * The row's remove callback must refer to the row itself, which doesn't exist until its
     * constructor returns. The one-element array gives the lambda an effectively final holder that
     * is filled right after.
     */
    private void adicionarRow(ItemOrcamento item) {
        OrcamentoItemRow[] holder = new OrcamentoItemRow[1];
        holder[0] = new OrcamentoItemRow(item, this::atualizarTotal, () -> remover(holder[0]));
        rows.add(holder[0]);
        (item.tipo() == TipoItemOrcamento.PRODUTO ? produtosBox : adicionaisBox).getChildren().add(holder[0]);
        atualizarTotal();
    }

    /**
     * The row sits in only one box; removing from both is harmless because List.remove of an
     * absent node just returns false.
     */
    private void remover(OrcamentoItemRow row) {
        rows.remove(row);
        produtosBox.getChildren().remove(row);
        adicionaisBox.getChildren().remove(row);
        atualizarTotal();
    }

    /**
     * Validates and gathers the form on the FX thread, then saves in the background. With gerarPdf
     * true, a successful save goes on to export; otherwise it shows a confirmation with the quote
     * number.
     */
    private void salvar(boolean gerarPdf) {
        Cliente selecionado = cliente.getValue();
        List<ItemOrcamento> itens;
        try {
            if (selecionado == null) {
                throw new IllegalArgumentException(I18n.get("orcamento.clientRequired"));
            }
            itens = rows.stream().map(OrcamentoItemRow::toDomain).toList();
        } catch (RuntimeException e) {
            Alerts.showWarningValidacao(this, e.getMessage());
            return;
        }
        // The client is copied as a snapshot: id, name, one contact and CPF/CNPJ. The saved quote
        // therefore keeps these values even if the client is edited later.
        ClienteOrcamento snapshot = new ClienteOrcamento(selecionado.id(), selecionado.nome(), contato(selecionado),
                selecionado.cpfCnpj());
        EmitenteOrcamento emitente = new EmitenteOrcamento(emitenteNome.getText(), emitenteContato.getText(),
                logoReferencia);
        // An unticked Pix box saves empty payment data even if payee, identifier or QR fields
        // still hold values. When ticked, the method is fixed to "Pix".
        DadosPagamentoDocumento pagamento = incluirPix.isSelected()
                ? new DadosPagamentoDocumento(favorecido.getText(), "Pix", identificadorPix.getText(),
                qrAtual == null ? null : qrAtual.payload(), qrAtual == null ? null : qrAtual.imagem(),
                qrAtual == null ? null : qrAtual.mimeType(), false) : DadosPagamentoDocumento.vazio();
        setBusy(true);
        Task<Orcamento> task = new Task<>() {
            @Override
            protected Orcamento call() {
                return salvar.salvar(editing == null ? null : editing.id(), snapshot, emitente, descricao.getText(),
                        prazo.getText(), condicoes.getText(), pagamento, itens);
            }
        };
        task.setOnSucceeded(e -> {
            // Keeps the saved quote so later saves update it and the PDF export uses its number
            // and issuer.
            editing = task.getValue();
            // Issuer details are remembered only after a successful save, so a failed save leaves
            // the previous defaults in PREFS.
            gravarEmitente();
            setBusy(false);
            // The callback runs before the PDF step, so listeners see the saved quote even if the
            // user then cancels the export.
            onSaved.accept(editing);
            if (gerarPdf) {
                escolherDestinoEExportar();
            } else {
                Alerts.showSuccess(this, I18n.get("orcamento.savedTitle"),
                        I18n.get("orcamento.savedMessage", editing.numero()));
            }
        });
        task.setOnFailed(e -> {
            setBusy(false);
            mostrarErro(task.getException());
        });
        iniciar(task, "orcamento-save");
    }

    /**
     * Runs after a save, so editing is never null here. Export stops early with a warning if the
     * saved issuer is not valid for export.
     */
    private void escolherDestinoEExportar() {
        if (!editing.emitente().validoParaExportacao()) {
            Alerts.showWarningValidacao(this, I18n.get("orcamento.issuerRequired"));
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.get("orcamento.pdfDestination"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        // Suggests a file name from the quote number, for example number 42 gives
        // "orcamento-42.pdf".
        chooser.setInitialFileName("orcamento-" + editing.numero() + ".pdf");
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file == null) {
            // Cancelling the file dialog still reports success, since the quote is already saved
            // and only the export was skipped.
            Alerts.showSuccess(this, I18n.get("orcamento.savedTitle"), I18n.get("orcamento.exportCancelled"));
            return;
        }
        setBusy(true);
        Task<Path> task = new Task<>() {
            @Override
            protected Path call() {
                return exportar.exportar(editing, file.toPath());
            }
        };
        task.setOnSucceeded(e -> {
            setBusy(false);
            Alerts.showSuccess(this, I18n.get("orcamento.pdfTitle"), I18n.get("orcamento.pdfSuccess"));
            // After export the PDF is opened with the desktop's default viewer when AWT Desktop is
            // supported, off the FX thread (on Linux the desktop call blocks the FX toolkit). Any
            // failure while opening is caught and dropped, so the success message already shown
            // stays the only feedback.
            Path exportado = task.getValue();
            Thread.ofVirtual().start(() -> {
                try {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(exportado.toFile());
                    }
                } catch (Exception ignored) {
                }
            });
        });
        task.setOnFailed(e -> {
            setBusy(false);
            mostrarErro(task.getException());
        });
        iniciar(task, "orcamento-pdf");
    }

    /**
     * Opens ClienteFormPane in a window-modal dialog and blocks in showAndWait until it closes. A
     * client saved there is added to the combo and selected.
     */
    private void novoCliente() {
        Stage stage = new Stage();
        stage.initOwner(getScene().getWindow());
        stage.initModality(Modality.WINDOW_MODAL);
        // getObject gets the pane from the Spring ObjectProvider on every call rather than holding
        // one injected instance.
        ClienteFormPane form = clienteFormProvider.getObject();
        form.init(null);
        form.setOnBack(stage::close);
        form.setOnSavedCliente(novo -> {
            cliente.getItems().add(novo);
            cliente.setValue(novo);
            stage.close();
        });
        Scene scene = new Scene(form, 1050, 760);
        // Copies this scene's stylesheets so the dialog is styled like the main window.
        scene.getStylesheets().addAll(getScene().getStylesheets());
        stage.setTitle(I18n.get("orcamento.newClient"));
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Only takes the absolute path and shows the file name. The path goes into the quote on save
     * and into PREFS after a successful save.
     */
    private void escolherLogo() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Imagens", "*.png", "*.jpg", "*.jpeg"));
        File file = chooser.showOpenDialog(getScene().getWindow());
        if (file != null) {
            logoReferencia = file.getAbsolutePath();
            logoNome.setText(file.getName());
        }
    }

    /**
     * Validation and saving the QR preference both run in the background. Only a QR that passes
     * validation replaces qrAtual and ticks the Pix box; on failure the previous QR stays.
     */
    private void escolherQr() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG/JPEG", "*.png", "*.jpg", "*.jpeg"));
        File file = chooser.showOpenDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        setBusy(true);
        Task<QrPagamentoValidado> task = new Task<>() {
            @Override
            protected QrPagamentoValidado call() {
                QrPagamentoValidado qr = validarQr.validar(file.toPath());
                qrPreferencia.salvar(qr);
                return qr;
            }
        };
        task.setOnSucceeded(e -> {
            qrAtual = task.getValue();
            incluirPix.setSelected(true);
            qrNome.setText(file.getName() + " · " + I18n.get("orcamento.qrValidated"));
            setBusy(false);
        });
        task.setOnFailed(e -> {
            setBusy(false);
            mostrarErro(task.getException());
        });
        iniciar(task, "orcamento-qr");
    }

    /**
     * Tries the QR file stored in the preference. If validation throws, the QR is dropped silently
     * and the form starts without one.
     */
    private void carregarQrPreferido() {
        qrPreferencia.arquivoSalvo().ifPresent(arquivo -> {
            try {
                qrAtual = validarQr.validar(arquivo);
            } catch (RuntimeException ignored) {
                qrAtual = null;
            }
        });
    }

    /**
     * Adds up each row's current subtotal. A row whose input can't be computed counts as zero, so
     * the label keeps updating while the user types. For example, rows of 10.00, an invalid entry
     * and 5.50 give 15.50, shown as about R$ 15,50.
     */
    private void atualizarTotal() {
        BigDecimal valor = rows.stream().map(r -> {
            try {
                return r.subtotalAtual();
            } catch (RuntimeException e) {
                return BigDecimal.ZERO;
            }
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        total.setText(I18n.get("orcamento.total", moeda(valor)));
    }

    /**
     * Disabling the whole pane, not just the buttons, stops the user from editing or starting a
     * second task while one runs.
     */
    private void setBusy(boolean value) {
        busy.setVisible(value);
        setDisable(value);
    }

    /**
     * Any ErroLocalizavel anywhere in the cause chain becomes a localized validation warning.
     * Otherwise one level of cause is unwrapped and shown as an error. A cause that is not an
     * Exception, such as an Error, is wrapped in a RuntimeException to fit showError.
     */
    private void mostrarErro(Throwable failure) {
        if (possuiErroLocalizavel(failure)) {
            Alerts.showWarningValidacao(this, I18n.message(failure));
            return;
        }
        Throwable cause = failure == null ? null : failure.getCause() == null ? failure : failure.getCause();
        Alerts.showError(this, I18n.get("orcamento.errorTitle"),
                cause instanceof Exception e ? e : new RuntimeException(cause));
    }

    /**
     * Walks the cause chain until it reaches null; a null failure returns false at once.
     */
    private static boolean possuiErroLocalizavel(Throwable failure) {
        for (Throwable atual = failure; atual != null; atual = atual.getCause()) {
            if (atual instanceof ErroLocalizavel) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null fields are stored as empty text. A missing logo removes the key, so the next new quote
     * gets null back from PREFS.get and shows the no-logo label.
     */
    private void gravarEmitente() {
        PREFS.put("emitente.nome", texto(emitenteNome.getText()));
        PREFS.put("emitente.contato", texto(emitenteContato.getText()));
        if (logoReferencia == null) {
            PREFS.remove("emitente.logo");
        } else {
            PREFS.put("emitente.logo", logoReferencia);
        }
    }

    /**
     * Prefers the principal contact and falls back to the first one. From that contact it takes
     * the phone, or the email if the phone is null. A client with no contacts yields null.
     */
    private static String contato(Cliente c) {
        return c.contatos().stream().filter(Contato::principal).findFirst()
                .or(() -> c.contatos().stream().findFirst())
                .map(v -> v.telefone() != null ? v.telefone() : v.email()).orElse(null);
    }

    private static String texto(String value) {
        return value == null ? "" : value;
    }

    /**
     * Formats as Brazilian reais whatever the default locale is, for example 1234.5 becomes about
     * "R$ 1.234,50".
     */
    private static String moeda(BigDecimal value) {
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"));
        return nf.format(value);
    }

    private static Button botao(String text, BootstrapIcons icon, Runnable action) {
        Button b = new Button(text, new FontIcon(icon));
        b.setOnAction(evento -> action.run());
        return b;
    }

    /**
     * Wraps content in a titled card: a header holding the label and a padded body. Styling comes
     * from the form-card style classes.
     */
    private static VBox card(String title, Node content) {
        Label label = new Label(title);
        label.getStyleClass().add("form-card-title");
        VBox header = new VBox(label);
        header.setPadding(new Insets(12, 14, 10, 14));
        header.getStyleClass().add("form-card-header");
        VBox body = new VBox(content);
        body.setPadding(new Insets(14));
        body.getStyleClass().add("form-card-body");
        VBox box = new VBox(header, body);
        box.getStyleClass().add("form-card");
        return box;
    }

    private static GridPane grid() {
        GridPane g = new GridPane();
        g.setHgap(12);
        g.setVgap(10);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(50);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(50);
        g.getColumnConstraints().addAll(c1, c2);
        return g;
    }

    /**
     * Stacks a caption over the field in one cell and stretches any Region field to the cell
     * width.
     */
    private static void addField(GridPane g, int col, int row, String label, Node field) {
        addField(g, col, row, label, field, 1);
    }

    private static void addField(GridPane g, int col, int row, String label, Node field, int span) {
        Label l = new Label(label);
        l.getStyleClass().add("form-label");
        if (field instanceof Region r) {
            r.setMaxWidth(Double.MAX_VALUE);
        }
        g.add(new VBox(5, l, field), col, row, span, 1);
    }

    private static HBox cabecalhoItens() {
        Label l = new Label(I18n.get("orcamento.itemColumns"));
        l.getStyleClass().add("page-section-meta");
        return new HBox(l);
    }

    /**
     * Runs each task on its own named daemon thread, so a running load, save, QR or PDF task won't
     * keep the JVM alive on exit.
     */
    private static void iniciar(Task<?> task, String nome) {
        Thread t = new Thread(task, nome);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Carries both lists back from the load task so they can be applied together on the FX thread.
     */
    private record DadosIniciais(List<Cliente> clientes, List<ProdutoOrcamentoCatalogo> produtos) {
    }
}
