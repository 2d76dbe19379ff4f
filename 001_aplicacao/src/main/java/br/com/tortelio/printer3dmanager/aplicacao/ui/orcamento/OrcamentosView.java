/*
 * A JavaFX page that lists quotes in a searchable, sortable table and swaps its centre to the
 * OrcamentoFormPane to create or open one. Loading the list and exporting a PDF each run in a Task
 * on a daemon thread. Their success and failure handlers run back on the FX thread, where they
 * update the shared observable list and the spinner. showList rebuilds the header and layout and
 * then reloads the data, while the table's columns and its filter and sort chain are set up only
 * once and reused. Task errors all go through mostrarErro.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.orcamento;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ExportarOrcamentoPdfUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ListarOrcamentosUseCase;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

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
public class OrcamentosView extends BorderPane {

    private final OrcamentoFormPane form;
    private final ListarOrcamentosUseCase listar;
    private final ExportarOrcamentoPdfUseCase exportar;

    /**
     * The single table instance lives for the whole page, so every rebuild of the layout shows the
     * same columns, items and sort state.
     */
    private final TableView<Orcamento> table = new TableView<>();
    /**
     * Source list behind the table's filtered and sorted view; new data must be written here,
     * never to the table's items.
     */
    private final ObservableList<Orcamento> orcamentos = FXCollections.observableArrayList();

    private final SearchFilterBox busca = new SearchFilterBox(I18n.get("orcamento.searchPlaceholder"));
    /**
     * Shared by the list load and the PDF export; each task shows it on start and hides it in both
     * its success and failure handlers.
     */
    private final ProgressIndicator loading = new ProgressIndicator();

    public OrcamentosView(OrcamentoFormPane form,
                          ListarOrcamentosUseCase listar,
                          ExportarOrcamentoPdfUseCase exportar) {
        this.form = form;
        this.listar = listar;
        this.exportar = exportar;

        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().setAll("page-root-dark", "orcamentos-list-root");

        // Going back from the form rebuilds the list layout and reloads the quotes.
        form.setOnBack(this::showList);
        // Saving does nothing here; the list is refreshed only when the user goes back through
        // onBack.
        form.setOnSaved(o -> {
        });

        // Only the layout is built here; no data is loaded, so the table stays empty until
        // showList calls carregar.
        construirLista();
    }

    /**
     * Opens the form with no existing quote and the given product ids, and removes the header so
     * the form fills the page.
     */
    public void novo(Set<UUID> produtosSelecionados) {
        form.init(null, produtosSelecionados);
        setCenter(form);
        setTop(null);
    }

    public void novo() {
        novo(Set.of());
    }

    public void showList() {
        construirLista();
        carregar();
    }

    /**
     * Header, toolbar and card are recreated on each call, but busca, loading and table are
     * fields, so the search text and the table survive a round trip through the form.
     */
    private void construirLista() {
        Label title = new Label(I18n.get("orcamento.listTitle"));
        title.getStyleClass().add("page-section-title");
        Label subtitle = new Label(I18n.get("orcamento.listSubtitle"));
        subtitle.getStyleClass().add("page-section-subtitle");

        BorderPane header = new BorderPane();
        header.getStyleClass().addAll("page-section-header", "page-section-header-default");
        header.setLeft(CabecalhoIcone.pagina("quotes", title, subtitle));
        setTop(header);

        Button novo = new Button(I18n.get("orcamento.new"), new FontIcon(BootstrapIcons.PLUS));
        novo.getStyleClass().add("app-button-new");
        novo.setOnAction(event -> novo());

        loading.setMaxSize(24, 24);
        loading.setVisible(false);

        HBox.setHgrow(busca, Priority.ALWAYS);
        HBox toolbar = new HBox(10, busca, loading, ButtonFactory.criarLimparFiltro(busca.getTextField()), novo);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        configurarTabela();

        VBox card = new VBox(10, toolbar, table);
        card.setPadding(new Insets(14));
        card.getStyleClass().add("app-card");
        VBox.setVgrow(table, Priority.ALWAYS);

        VBox content = new VBox(card);
        content.setPadding(new Insets(16));
        VBox.setVgrow(card, Priority.ALWAYS);

        setCenter(content);
    }

    private void configurarTabela() {
        // columns are built only once; later calls reuse the configured table
        if (!table.getColumns().isEmpty()) return;
        // Binding managed to visible makes the hidden spinner take no room in the toolbar.
        loading.managedProperty().bind(loading.visibleProperty());

        table.getStyleClass().addAll("app-table", "app-table-alinhada", "app-table-lista");
        table.setFixedCellSize(38);

        FilteredList<Orcamento> filtrados = new FilteredList<>(orcamentos);
        // The predicate is set only when the search text changes; until then the FilteredList has
        // no predicate and shows every quote. Matching uses the quote number and the client name.
        busca.getTextField().textProperty().addListener((obs, old, termo) ->
                filtrados.setPredicate(o -> SearchFilterBox.corresponde(termo, o.numero(), o.cliente().nome())));
        SortedList<Orcamento> ordenados = new SortedList<>(filtrados);
        // Binding to the table's comparator lets clicks on column headers sort the filtered view
        // without touching the source list.
        ordenados.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(ordenados);

        TableColumn<Orcamento, String> numero = new TableColumn<>(I18n.get("orcamento.number"));
        numero.setCellValueFactory(v -> new ReadOnlyStringWrapper(v.getValue().numero()));
        TableColumn<Orcamento, String> data = new TableColumn<>(I18n.get("orcamento.date"));
        data.setCellValueFactory(v -> new ReadOnlyStringWrapper(
                v.getValue().dataCriacao().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        TableColumn<Orcamento, String> cliente = new TableColumn<>(I18n.get("orcamento.client"));
        cliente.setCellValueFactory(v -> new ReadOnlyStringWrapper(v.getValue().cliente().nome()));
        TableColumn<Orcamento, String> total = new TableColumn<>(I18n.get("orcamento.totalColumn"));
        // Uses Brazilian currency formatting, so a total of 1234.5 is shown like R$ 1.234,50.
        total.setCellValueFactory(v -> new ReadOnlyStringWrapper(
                NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(v.getValue().total())));
        total.getStyleClass().addAll("coluna-numerica", "coluna-destaque");

        TableColumn<Orcamento, Orcamento> actions = new TableColumn<>(I18n.get("cliente.table.actions"));
        actions.setMinWidth(90);
        actions.setMaxWidth(90);
        actions.getStyleClass().add("coluna-central");
        // The cell value is the whole row object, so the action cells get the quote they act on.
        actions.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(v.getValue()));
        actions.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(Orcamento item, boolean empty) {
                super.updateItem(item, empty);
                // TableView reuses cells for empty rows, so the graphic must be cleared or stale
                // buttons would stay visible.
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                // New buttons are built on every update, and each captures the current item, so a
                // reused cell always acts on the row it now shows.
                Button abrir = icon(BootstrapIcons.PENCIL, I18n.get("orcamento.open"), () -> {
                    form.init(item, Set.of());
                    setTop(null);
                    setCenter(form);
                });
                Button pdf = icon(BootstrapIcons.FILE_CODE, I18n.get("orcamento.generatePdf"), () -> exportar(item));
                HBox box = new HBox(5, abrir, pdf);
                box.setAlignment(Pos.CENTER);
                setGraphic(box);
            }
        });

        table.getColumns().setAll(numero, data, cliente, total, actions);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        Label empty = new Label(I18n.get("orcamento.empty"));
        empty.getStyleClass().add("form-card-subtitle");
        table.setPlaceholder(empty);
    }

    /**
     * listar runs off the FX thread. The succeeded handler runs on the FX thread, which is why it
     * may write to orcamentos there.
     */
    private void carregar() {
        loading.setVisible(true);
        Task<List<Orcamento>> task = new Task<>() {
            @Override
            protected List<Orcamento> call() {
                return listar.listar();
            }
        };
        task.setOnSucceeded(event -> {
            orcamentos.setAll(task.getValue());
            loading.setVisible(false);
        });
        task.setOnFailed(event -> {
            loading.setVisible(false);
            mostrarErro(task.getException());
        });
        iniciar(task, "orcamento-list");
    }

    private void exportar(Orcamento orcamento) {
        // The issuer is checked before the save dialog opens, so an invalid issuer produces only a
        // warning and no file prompt.
        if (!orcamento.emitente().validoParaExportacao()) {
            Alerts.showWarningValidacao(this, I18n.get("orcamento.issuerRequired"));
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        chooser.setInitialFileName("orcamento-" + orcamento.numero() + ".pdf");
        // showSaveDialog returns null when the user cancels, and nothing more happens in that
        // case.
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file == null) return;
        loading.setVisible(true);
        Task<Path> task = new Task<>() {
            @Override
            protected Path call() {
                return exportar.exportar(orcamento, file.toPath());
            }
        };
        task.setOnSucceeded(event -> {
            loading.setVisible(false);
            Alerts.showSuccess(this, I18n.get("orcamento.pdfTitle"), I18n.get("orcamento.pdfSuccess"));
            // Opening the exported file in the desktop's default application is best effort, off
            // the FX thread. Any failure is ignored because the success alert has already been
            // shown.
            Path exportado = task.getValue();
            Thread.ofVirtual().start(() -> {
                try {
                    if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(exportado.toFile());
                } catch (Exception ignored) {
                }
            });
        });
        task.setOnFailed(event -> {
            loading.setVisible(false);
            mostrarErro(task.getException());
        });
        iniciar(task, "orcamento-pdf");
    }

    private void mostrarErro(Throwable failure) {
        // Unwraps one level of cause. For example, a RuntimeException wrapping an IOException
        // shows the IOException. If the failure has no cause, it is shown as is.
        Throwable c = failure == null || failure.getCause() == null ? failure : failure.getCause();
        // A Throwable that is not an Exception is wrapped in a RuntimeException before being
        // passed to Alerts.showError.
        Alerts.showError(this, I18n.get("orcamento.errorTitle"), c instanceof Exception e ? e : new RuntimeException(c));
    }

    /**
     * Builds an icon-only table button whose tooltip carries the text and whose click runs the
     * given action.
     */
    private static Button icon(BootstrapIcons code, String tip, Runnable action) {
        Button b = new Button("", new FontIcon(code));
        b.getStyleClass().add("app-table-action-button");
        b.setTooltip(new Tooltip(tip));
        b.setOnAction(event -> action.run());
        return b;
    }

    /**
     * Daemon threads do not keep the JVM alive when the window closes. The name tags each thread
     * with the kind of job it runs.
     */
    private static void iniciar(Task<?> task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }
}
