/*
 * Shows the accessory catalogue as a filterable, sortable table inside a card, with a search box,
 * a clear-filter button and a "new" button above it. Data flows from the gateway's findAll on a
 * background thread into masterData on the FX thread, then through a FilteredList driven by the
 * search text and a SortedList bound to the table's column sorting, which is what the table
 * displays. The callbacks set with setOnNovo, setOnEditar and setOnExcluir are what the toolbar
 * and per-row action buttons invoke, and they are called only after the clicked row has been
 * selected.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.AcessoriosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
public class AcessoriosTablePane extends VBox {

    /**
     * Source of the rows; only findAll is used here, and it runs off the FX thread.
     */
    private final AcessorioGateway gateway;
    private final TabelaAcaoButtonFactory tabelaAcaoButtonFactory;

    private final TableView<AcessorioRow> table = new TableView<>();
    /**
     * Only this list is ever modified; filtered and sorted are read-only views stacked on it, so
     * every change here shows up in the table through both.
     */
    private final ObservableList<AcessorioRow> masterData = FXCollections.observableArrayList();
    /** Incremented by each refreshAsync; only the result of the latest load is applied. */
    private final AtomicLong refreshGeneration = new AtomicLong();
    /**
     * Starts with a match-everything predicate, so all rows show until the search text changes.
     */
    private final FilteredList<AcessorioRow> filtered = new FilteredList<>(masterData, r -> true);
    private final SortedList<AcessorioRow> sorted = new SortedList<>(filtered);

    private final TextField filtro;

    /**
     * These callbacks are invoked directly by the toolbar and row buttons without a null check.
     */
    private Runnable onNovoAction;
    private Consumer<AcessorioRow> onEditarAction;
    private Consumer<AcessorioRow> onExcluirAction;

    public AcessoriosTablePane(
        AcessorioGateway gateway,
        TabelaAcaoButtonFactory tabelaAcaoButtonFactory
    ) {
        this.gateway = Objects.requireNonNull(gateway);
        this.tabelaAcaoButtonFactory = Objects.requireNonNull(tabelaAcaoButtonFactory);

        setSpacing(10);
        getStyleClass().addAll("app-card");
        setPadding(new Insets(14));

        SearchFilterBox searchFilterBox = new SearchFilterBox(I18n.get("acessoriosTablePane.searchPlaceholder"));
        searchFilterBox.getStyleClass().add("app-search-box");
        filtro = searchFilterBox.getTextField();

        // The lambda reads onNovoAction when the button is clicked, not now, so a later setOnNovo
        // call still takes effect.
        Button btnNovo = ButtonFactory.criar(
            ButtonSpec.textoComIcone(() -> onNovoAction.run())
        );
        btnNovo.getStyleClass().removeAll("btn", "btn-primary");
        btnNovo.getStyleClass().add("app-button-new");

        HBox filterBar = new HBox(
            10,
            searchFilterBox,
            ButtonFactory.criarLimparFiltro(filtro),
            btnNovo
        );
        filterBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(searchFilterBox, Priority.ALWAYS);

        configureTable();

        // The table must hold the SortedList with its comparator bound, not masterData, so that
        // clicking a header sorts the view and leaves masterData in its load order.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);

        // Runs after filtro has been assigned above, because the listener is attached to that
        // field.
        configureFilterBar();

        getChildren().addAll(filterBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        // Starts the first load as soon as the pane exists; callers can call refreshAsync again
        // after a create, edit or delete.
        refreshAsync();
    }

    @EventListener
    public void onAcessoriosChanged(AcessoriosChangedEvent ev) {
        // Another accessories pane on screen saved or deleted; refreshAsync returns to the FX thread.
        refreshAsync();
    }

    public TableView<AcessorioRow> getTable() {
        return table;
    }

    public void setOnNovo(Runnable action) {
        // A null action is replaced with a no-op so the new button never calls through null.
        this.onNovoAction = (action == null) ? () -> {} : action;
    }

    public void setOnEditar(Consumer<AcessorioRow> action) {
        this.onEditarAction = action;
    }

    public void setOnExcluir(Consumer<AcessorioRow> action) {
        this.onExcluirAction = action;
    }

    /**
     * findAll runs on the common pool so the UI does not block, and every change to masterData is
     * posted with Platform.runLater because masterData backs the visible table. Any failure,
     * including one thrown while scheduling the update, empties the table instead of leaving stale
     * rows.
     */
    public void refreshAsync() {
        final long geracao = refreshGeneration.incrementAndGet();
        CompletableFuture
            .supplyAsync(gateway::findAll)
            .thenAccept(list -> Platform.runLater(() -> {
                if (geracao == refreshGeneration.get()) {
                    applyFromDomain(list);
                }
            }))
            .exceptionally(ex -> {
                log.error("Falha ao carregar acessórios", ex);
                Platform.runLater(() -> {
                    if (geracao != refreshGeneration.get()) {
                        return;
                    }
                    masterData.clear();
                    table.refresh();
                });
                return null;
            });
    }

    private void applyFromDomain(List<Acessorio> acessorios) {
        // Clearing first means a reload replaces the rows rather than appending to them, and a
        // null or empty result leaves the table showing its placeholder. The selected row, such as
        // the one AcessoriosPane selects after saving, is selected again by id among the new rows.
        AcessorioRow selecionada = table.getSelectionModel().getSelectedItem();
        masterData.clear();

        if (acessorios == null || acessorios.isEmpty()) {
            table.refresh();
            return;
        }

        acessorios.stream()
            .filter(Objects::nonNull)
            .map(this::toRow)
            .forEach(masterData::add);

        // Asks the table to apply its current sort columns again now that the rows have been
        // replaced.
        table.sort();
        if (selecionada != null) {
            table.getItems().stream().filter(r -> Objects.equals(r.getId(), selecionada.getId()))
                .findFirst().ifPresent(table.getSelectionModel()::select);
        }
        table.refresh();
    }

    private AcessorioRow toRow(Acessorio a) {
        AcessorioRow r = new AcessorioRow();
        r.setId(a.id());
        r.descricaoProperty().set(a.descricao());
        r.valorProperty().set(a.valor());
        r.setUnidade(a.unidade());
        return r;
    }

    private void configureFilterBar() {
        // Each keystroke installs a new predicate and normalizes the query once, so rows are
        // compared against an already-normalized q. For example, typing "Ímã " becomes "ima",
        // which matches a description "IMÃ de neodímio", and whitespace-only input trims to empty
        // and shows every row.
        filtro.textProperty().addListener((obs, oldV, newV) -> {
            String q = norm(newV);
            filtered.setPredicate(row -> {
                if (q.isBlank()) {
                    return true;
                }

                String desc = safe(row.descricaoProperty().get());
                // The unit is matched through its toString text, so searching for a unit name
                // filters by unit as well as by description.
                String und = safe(row.unidadeProperty().get() != null ? row.unidadeProperty().get().toString() : "");

                return norm(desc).contains(q) || norm(und).contains(q);
            });
        });
    }

    private void configureTable() {
        table.getStyleClass().addAll("app-table", "app-table-alinhada", "app-table-lista");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(I18n.get("acessoriosTablePane.noData")));
        // A fixed row height lets the table skip measuring each row and keeps the 48-pixel action
        // buttons aligned.
        table.setFixedCellSize(38);

        TableColumn<AcessorioRow, String> colDescricao = new TableColumn<>(I18n.get("acessoriosTablePane.colDescricao"));
        colDescricao.setCellValueFactory(cd -> cd.getValue().descricaoProperty());
        colDescricao.setMinWidth(260);

        TableColumn<AcessorioRow, Unidade> colUnidade = new TableColumn<>(I18n.get("acessoriosTablePane.colUnidade"));
        colUnidade.setCellValueFactory(cd -> cd.getValue().unidadeProperty());
        colUnidade.setMinWidth(120);
        colUnidade.setMaxWidth(160);

        TableColumn<AcessorioRow, BigDecimal> colValor = new TableColumn<>(I18n.get("acessoriosTablePane.colValor"));
        colValor.setCellValueFactory(cd -> cd.getValue().valorProperty());
        colValor.setCellFactory(tc -> new MoneyCell());
        colValor.setMinWidth(120);
        colValor.setMaxWidth(160);
        colValor.getStyleClass().addAll("coluna-numerica", "coluna-destaque");

        // setAll replaces any existing columns, with the two action columns first and then the
        // data columns.
        table.getColumns().setAll(
            buildColEditar(),
            buildColExcluir(),
            colDescricao,
            colUnidade,
            colValor
        );
    }

    private TableColumn<AcessorioRow, AcessorioRow> buildColEditar() {
        TableColumn<AcessorioRow, AcessorioRow> col = new TableColumn<>("");
        col.setPrefWidth(48);
        col.setMinWidth(48);
        col.setMaxWidth(48);
        col.setSortable(false);
        col.setResizable(false);
        // The cell value is the row object itself, so populated cells get a non-null item and only
        // truly empty rows hide the button.
        col.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));

        col.setCellFactory(tc -> new TableCell<>() {
            // Each cell creates one button and keeps it while the cell is reused for different
            // rows, so the clicked row is looked up from getTableRow at click time rather than
            // captured when the button is made.
            private final Button btn = tabelaAcaoButtonFactory.criarEditar(I18n.get("acessoriosTablePane.btnEditarTooltip"), () -> {
                AcessorioRow item = getTableRow() == null ? null : getTableRow().getItem();
                if (item == null) {
                    return;
                }
                table.getSelectionModel().select(item);
                onEditarAction.accept(item);
            });

            {
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(AcessorioRow item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // Empty cells, such as the filler rows below the last item, show no button.
                setGraphic((empty || item == null) ? null : btn);
            }
        });

        return col;
    }

    private TableColumn<AcessorioRow, AcessorioRow> buildColExcluir() {
        TableColumn<AcessorioRow, AcessorioRow> col = new TableColumn<>("");
        col.setPrefWidth(48);
        col.setMinWidth(48);
        col.setMaxWidth(48);
        col.setSortable(false);
        col.setResizable(false);
        col.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));

        col.setCellFactory(tc -> new TableCell<>() {
            // Same pattern as the edit column: the row is resolved when clicked, selected, then
            // handed to the delete callback.
            private final Button btn = tabelaAcaoButtonFactory.criarExcluir(I18n.get("acessoriosTablePane.btnExcluirTooltip"), () -> {
                AcessorioRow item = getTableRow() == null ? null : getTableRow().getItem();
                if (item == null) {
                    return;
                }
                table.getSelectionModel().select(item);
                onExcluirAction.accept(item);
            });

            {
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(AcessorioRow item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic((empty || item == null) ? null : btn);
            }
        });

        return col;
    }

    /**
     * Turns null into an empty string so the later contains call never gets a null.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    // Strips diacritics and lower-cases for accent-insensitive matching
    private static String norm(String s) {
        if (s == null) {
            return "";
        }
        // NFD splits each accented letter into a base letter plus combining marks, and \p{M}+
        // removes the marks. Lower-casing with Locale.ROOT keeps the result the same whatever the
        // default locale is.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Displays BigDecimal values as Brazilian-real currency text, for example 1234.5 as R$
     * 1.234,50, and shows blank for empty or null values.
     */
    private static class MoneyCell extends TableCell<AcessorioRow, BigDecimal> {
        /**
         * One formatter is shared by all cells, and it is used only from updateItem on the FX
         * thread.
         */
        private static final NumberFormat BRL = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

        @Override
        protected void updateItem(BigDecimal item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                return;
            }
            setText(BRL.format(item));
        }
    }
}
