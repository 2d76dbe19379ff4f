/*
 * Shows consignments as a searchable, sortable table and swaps the page centre to a
 * ConsignacaoFormPane to create or edit drafts. All data work runs through use cases on background
 * daemon threads. These cover listing, fetching or exporting the PDF of an emitted consignment,
 * and creating a new revision. Results and errors are applied in the Task handlers, which JavaFX
 * runs on its application thread. The consignacoes list is the only data state. Each reload
 * replaces its contents, and the table sees it through filtered and sorted views that are wired up
 * once. The list is fetched only when showList runs.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.consignacao;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.EstadoConsignacao;
import br.com.tortelio.printer3dmanager.usecase.consignacao.CriarRevisaoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ExportarDocumentoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ListarConsignacoesUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ObterDocumentoConsignacaoUseCase;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.stereotype.Component;

@Component
public class ConsignacoesView extends BorderPane {
    private final ConsignacaoFormPane form;
    private final ListarConsignacoesUseCase listar;
    private final ObterDocumentoConsignacaoUseCase obter;
    private final ExportarDocumentoConsignacaoUseCase exportar;
    private final CriarRevisaoConsignacaoUseCase revisar;
    private final TableView<Consignacao> table = new TableView<>();
    /**
     * Single backing list; reloads call setAll on it, so the filtered and sorted views and the
     * table stay attached.
     */
    private final ObservableList<Consignacao> consignacoes = FXCollections.observableArrayList();
    private final SearchFilterBox busca = new SearchFilterBox(I18n.get("consignacao.searchPlaceholder"));
    /**
     * The spinner shows while the list is loading; because its managed flag is bound to
     * visibility, it takes no toolbar space when hidden.
     */
    private final ProgressIndicator loading = new ProgressIndicator();

    public ConsignacoesView(ConsignacaoFormPane form, ListarConsignacoesUseCase listar,
                            ObterDocumentoConsignacaoUseCase obter, ExportarDocumentoConsignacaoUseCase exportar,
                            CriarRevisaoConsignacaoUseCase revisar) {
        this.form = form; this.listar = listar; this.obter = obter; this.exportar = exportar; this.revisar = revisar;
        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet()); getStyleClass().setAll("page-root-dark", "orcamentos-list-root");
        // Only lays out the list; no data is fetched here. Returning from the form calls showList,
        // which rebuilds the list and reloads.
        form.setOnBack(this::showList); form.setOnSaved(v -> {}); construirLista();
    }
    /**
     * Passing null makes the form start a new consignment with the given ids; the list header is
     * cleared, and construirLista restores it later.
     */
    public void novo(Set<UUID> ids) { form.init(null, ids); setTop(null); setCenter(form); }
    public void novo() { novo(Set.of()); }
    public void showList() { construirLista(); carregar(); }
    /**
     * The switch expression covers both states, so adding a state to EstadoConsignacao stops
     * compilation until it is handled here.
     */
    private static String nomeEstado(Consignacao c) { return switch (c.estado()) { case RASCUNHO -> I18n.get("consignacao.state.RASCUNHO"); case EMITIDA -> I18n.get("consignacao.state.EMITIDA"); }; }

    /**
     * Header, toolbar and card are rebuilt on every call, but configurarTabela sets up the table
     * only the first time.
     */
    private void construirLista() {
        Label titulo = new Label(I18n.get("consignacao.listTitle")); titulo.getStyleClass().add("page-section-title");
        Label sub = new Label(I18n.get("consignacao.listSubtitle")); sub.getStyleClass().add("page-section-subtitle");
        BorderPane h = new BorderPane(); h.getStyleClass().addAll("page-section-header", "page-section-header-default");
        h.setLeft(CabecalhoIcone.pagina("consignments", titulo, sub)); setTop(h);
        Button novo = new Button(I18n.get("consignacao.new"), new FontIcon(BootstrapIcons.PLUS)); novo.getStyleClass().add("app-button-new"); novo.setOnAction(e -> novo());
        loading.setMaxSize(24,24); loading.setVisible(false); HBox.setHgrow(busca, Priority.ALWAYS);
        HBox toolbar = new HBox(10, busca, loading, ButtonFactory.criarLimparFiltro(busca.getTextField()), novo); toolbar.setAlignment(Pos.CENTER_LEFT);
        configurarTabela(); VBox card = new VBox(10, toolbar, table); card.setPadding(new Insets(14)); card.getStyleClass().add("app-card"); VBox.setVgrow(table, Priority.ALWAYS);
        VBox content = new VBox(card); content.setPadding(new Insets(16)); VBox.setVgrow(card, Priority.ALWAYS); setCenter(content);
    }
    private void configurarTabela() {
        // The early return keeps repeat calls from adding more search listeners or rebinding the
        // spinner.
        if (!table.getColumns().isEmpty()) return; loading.managedProperty().bind(loading.visibleProperty());
        table.getStyleClass().addAll("app-table", "app-table-alinhada", "app-table-lista"); table.setFixedCellSize(38);
        FilteredList<Consignacao> filtradas = new FilteredList<>(consignacoes);
        // The predicate stays null until the first keystroke, so every row shows at first; after
        // that, a row matches on number, store name or localized state.
        busca.getTextField().textProperty().addListener((o, a, termo) -> filtradas.setPredicate(c -> SearchFilterBox.corresponde(termo, c.numero(), c.pontoVenda().nome(), nomeEstado(c))));
        // Header clicks sort through the SortedList, leaving the order of consignacoes untouched.
        SortedList<Consignacao> ordenadas = new SortedList<>(filtradas); ordenadas.comparatorProperty().bind(table.comparatorProperty()); table.setItems(ordenadas);
        // For example, numero 0007 with revisao 3 shows "0007 / R03".
        TableColumn<Consignacao,String> numero = col(I18n.get("consignacao.number"), c -> c.numero() + " / R" + String.format("%02d",c.revisao()));
        TableColumn<Consignacao,String> loja = col(I18n.get("consignacao.store"), c -> c.pontoVenda().nome() == null ? "—" : c.pontoVenda().nome());
        TableColumn<Consignacao,String> data = col(I18n.get("consignacao.deliveryDate"), c -> c.dataEntrega() == null ? "—" : c.dataEntrega().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        TableColumn<Consignacao,String> estado = col(I18n.get("consignacao.state"), ConsignacoesView::nomeEstado);
        TableColumn<Consignacao,String> unidades = col(I18n.get("consignacao.units"), c -> Integer.toString(c.totalUnidades())); unidades.getStyleClass().add("coluna-numerica");
        TableColumn<Consignacao,String> total = col(I18n.get("consignacao.potentialTransfer"), c -> NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(c.repassePotencial())); total.getStyleClass().addAll("coluna-numerica", "coluna-destaque");
        // The cell value is the whole row object, so the action buttons can act on that
        // consignment.
        TableColumn<Consignacao,Consignacao> acoes = new TableColumn<>(I18n.get("cliente.table.actions")); acoes.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(v.getValue())); acoes.setMinWidth(150); acoes.setMaxWidth(150); acoes.getStyleClass().add("coluna-central");
        // Cells are reused across rows, so the buttons are rebuilt on each update, and empty cells
        // drop their graphic.
        acoes.setCellFactory(c -> new TableCell<>() { @Override protected void updateItem(Consignacao v, boolean empty) { super.updateItem(v, empty); if (empty || v == null) { setGraphic(null); return; } HBox box = new HBox(5); box.setAlignment(Pos.CENTER);
          // Drafts get only an edit button; emitted consignments get view, save copy, print and
          // new revision.
          if (v.estado() == EstadoConsignacao.RASCUNHO) box.getChildren().add(icone(BootstrapIcons.PENCIL, I18n.get("consignacao.openDraft"), () -> abrirRascunho(v)));
          else { box.getChildren().add(icone(BootstrapIcons.EYE, I18n.get("consignacao.openPdf"), () -> abrirDocumento(v,false))); box.getChildren().add(icone(BootstrapIcons.DOWNLOAD, I18n.get("consignacao.saveCopy"), () -> salvarCopia(v))); box.getChildren().add(icone(BootstrapIcons.PRINTER, I18n.get("consignacao.print"), () -> abrirDocumento(v,true))); box.getChildren().add(icone(BootstrapIcons.FILES, I18n.get("consignacao.newRevision"), () -> novaRevisao(v))); }
          setGraphic(box); } });
        table.getColumns().setAll(numero, loja, data, estado, unidades, total, acoes); table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY); Label vazio = new Label(I18n.get("consignacao.empty")); vazio.getStyleClass().add("form-card-subtitle"); table.setPlaceholder(vazio);
    }
    private static TableColumn<Consignacao,String> col(String t, Function<Consignacao,String> f) { TableColumn<Consignacao,String> c = new TableColumn<>(t); c.setCellValueFactory(v -> new ReadOnlyStringWrapper(f.apply(v.getValue()))); return c; }
    /**
     * The fetch runs off the UI thread; on success the backing list is replaced, and on failure
     * the spinner is hidden before the error shows.
     */
    private void carregar() { loading.setVisible(true); Task<List<Consignacao>> t = new Task<>(){ @Override protected List<Consignacao> call() { return listar.listar(); } }; t.setOnSucceeded(e -> { consignacoes.setAll(t.getValue()); loading.setVisible(false); }); t.setOnFailed(e -> { loading.setVisible(false); erro(t.getException()); }); iniciar(t, "consignacao-list"); }
    private void abrirRascunho(Consignacao c) { form.init(c, Set.of()); setTop(null); setCenter(form); }
    /**
     * The document path is fetched in the background. With Desktop support, a print request prints
     * when printing is supported and otherwise opens the file; without Desktop support nothing
     * happens.
     */
    private void abrirDocumento(Consignacao c, boolean imprimir) { Task<Path> t = new Task<>(){ @Override protected Path call() { return obter.obter(c.id()); } }; t.setOnSucceeded(e -> { File arquivo = t.getValue().toFile(); Thread.ofVirtual().start(() -> { try { if (Desktop.isDesktopSupported()) if (imprimir && Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) Desktop.getDesktop().print(arquivo); else Desktop.getDesktop().open(arquivo); } catch (Exception ex) { Platform.runLater(() -> Alerts.showError(this, I18n.get("consignacao.errorTitle"), ex)); } }); }); t.setOnFailed(e -> erro(t.getException())); iniciar(t, "consignacao-open"); }
    /**
     * For example, numero 0007 with revisao 1 suggests "MP3D_CONSIGNACAO_0007_R01.pdf". A
     * cancelled dialog returns null and starts no export, and the dialog needs the view to be in a
     * scene.
     */
    private void salvarCopia(Consignacao c) { FileChooser chooser = new FileChooser(); chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf")); chooser.setInitialFileName("MP3D_CONSIGNACAO_" + c.numero() + "_R" + String.format("%02d", c.revisao()) + ".pdf"); File f = chooser.showSaveDialog(getScene().getWindow()); if (f == null) return; Task<Path> t = new Task<>(){ @Override protected Path call() { return exportar.exportar(c.id(), f.toPath()); } }; t.setOnSucceeded(e -> Alerts.showSuccess(this, I18n.get("consignacao.copyTitle"), I18n.get("consignacao.copySuccess"))); t.setOnFailed(e -> erro(t.getException())); iniciar(t, "consignacao-copy"); }
    /**
     * The consignment returned by the use case opens directly in the draft form.
     */
    private void novaRevisao(Consignacao c) { Task<Consignacao> t = new Task<>(){ @Override protected Consignacao call() { return revisar.criar(c.id()); } }; t.setOnSucceeded(e -> abrirRascunho(t.getValue())); t.setOnFailed(e -> erro(t.getException())); iniciar(t, "consignacao-revision"); }
    /**
     * One level of wrapping is removed to show the underlying cause; a cause that isn't an
     * Exception is wrapped in a RuntimeException because showError takes an Exception.
     */
    private void erro(Throwable f) { Throwable c = f != null && f.getCause()!=null ? f.getCause() : f; Alerts.showError(this, I18n.get("consignacao.errorTitle"), c instanceof Exception e ? e : new RuntimeException(c)); }
    private static Button icone(BootstrapIcons i, String dica, Runnable r) { Button b = new Button("", new FontIcon(i)); b.getStyleClass().add("app-table-action-button"); b.setTooltip(new Tooltip(dica)); b.setOnAction(e -> r.run()); return b; }
    /**
     * Daemon threads don't keep the JVM alive after the window closes, and the name identifies the
     * operation in thread dumps.
     */
    private static void iniciar(Task<?> t, String n) { Thread th = new Thread(t, n); th.setDaemon(true); th.start(); }
}
