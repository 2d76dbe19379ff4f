/*
 * Shows packagings from the gateway in a searchable, sortable JavaFX table with new, edit and
 * delete buttons, and is created by Spring as a component. refreshAsync calls findAll off the FX
 * thread, and applyFromDomain turns each result into an EmbalagemRow stored in masterData on the
 * FX thread. masterData feeds a FilteredList driven by the search text, which feeds a SortedList
 * tied to the table's column sort order. That SortedList is what the table shows. The buttons only
 * call the callbacks given to setOnNovo, setOnEditar and setOnExcluir, which do nothing until they
 * are set.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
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

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class EmbalagensTablePane extends VBox {

    private final EmbalagemGateway gateway;
    private final TabelaAcaoButtonFactory tabelaAcaoButtonFactory;
    private final TableView<EmbalagemRow> table = new TableView<>();
    /**
     * Single backing list for the table; every change to it runs on the FX thread through
     * Platform.runLater or UI listeners.
     */
    private final ObservableList<EmbalagemRow> masterData = FXCollections.observableArrayList();
    /** Incremented by each refreshAsync; only the result of the latest load is applied. */
    private final AtomicLong refreshGeneration = new AtomicLong();
    /**
     * A predicate that accepts every row, so all rows show until the search text first changes.
     */
    private final FilteredList<EmbalagemRow> filtered = new FilteredList<>(masterData, r -> true);
    private final SortedList<EmbalagemRow> sorted = new SortedList<>(filtered);
    private final TextField filtro;
    /**
     * The no-op defaults let the buttons be clicked before any setter is called without a
     * NullPointerException.
     */
    private Runnable onNovoAction = () -> { };
    private Consumer<EmbalagemRow> onEditarAction = row -> { };
    private Consumer<EmbalagemRow> onExcluirAction = row -> { };

    /**
     * Construtor com injecao do gateway de Embalagem
     */
    public EmbalagensTablePane(EmbalagemGateway gateway, TabelaAcaoButtonFactory tabelaAcaoButtonFactory) {
        // Fails fast with NullPointerException at construction rather than on the first load or
        // click.
        this.gateway = Objects.requireNonNull(gateway);
        this.tabelaAcaoButtonFactory = Objects.requireNonNull(tabelaAcaoButtonFactory);

        // ===== Layout base do painel =====
        setSpacing(10);
        getStyleClass().addAll("app-card");
        setPadding(new Insets(14));

        // ===== Barra de filtros =====
        SearchFilterBox searchFilterBox = new SearchFilterBox(I18n.get("embalagensTablePane.searchPlaceholder"));
        searchFilterBox.getStyleClass().add("app-search-box");
        this.filtro = searchFilterBox.getTextField();

        // The lambda reads onNovoAction at click time, so a later setOnNovo takes effect; passing
        // onNovoAction::run would bind the no-op held right now.
        Button btnNovo = ButtonFactory.criar(ButtonSpec.textoComIcone(() -> onNovoAction.run()));
        // Drops the btn and btn-primary classes if the factory added them, so only app-button-new
        // styles this button.
        btnNovo.getStyleClass().removeAll("btn", "btn-primary");
        btnNovo.getStyleClass().add("app-button-new");

        // The clear button gets the same text field the filter listens to, which is why filtro
        // must be assigned before this line.
        HBox filterBar = new HBox(10, searchFilterBox, ButtonFactory.criarLimparFiltro(filtro), btnNovo);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(searchFilterBox, Priority.ALWAYS);

        // ===== Tabela =====
        configureTable();
        // Binding the comparator makes header clicks reorder the SortedList instead of the
        // underlying list, which a TableView backed by a SortedList needs for sorting to work.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);

        // ===== Comportamentos =====
        configureFilterBar();

        // ===== Monta layout =====
        getChildren().addAll(filterBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        // ===== Carrega dados =====
        refreshAsync();
    }

    // =========================================================================================
    // API
    // =========================================================================================

    public TableView<EmbalagemRow> getTable() {
        return table;
    }

    public void setOnNovo(Runnable action) {
        // Passing null resets to a no-op instead of storing null, so clicks never meet a null
        // action.
        onNovoAction = action == null ? () -> { } : action;
    }

    public void setOnEditar(Consumer<EmbalagemRow> action) {
        onEditarAction = action == null ? row -> { } : action;
    }

    public void setOnExcluir(Consumer<EmbalagemRow> action) {
        onExcluirAction = action == null ? row -> { } : action;
    }

    /**
     * Recarrega a lista de embalagens do gateway de forma assíncrona
     */
    public void refreshAsync() {
        // findAll runs on the common ForkJoinPool, and its result is handed back to the FX thread
        // because masterData drives the table.
        final long geracao = refreshGeneration.incrementAndGet();
        CompletableFuture
                .supplyAsync(gateway::findAll)
                .thenAccept(list -> Platform.runLater(() -> {
                    if (geracao == refreshGeneration.get()) {
                        applyFromDomain(list);
                    }
                }))
                .exceptionally(ex -> {
                    log.error("Falha ao carregar embalagens", ex);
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

    private void applyFromDomain(List<Embalagem> embalagens) {
        // Clearing first makes a refresh replace the rows instead of appending to them. A null or
        // empty result leaves the table empty, with the noData placeholder. The selected row, such as
        // the one EmbalagensPane selects after saving, is selected again by id among the new rows.
        EmbalagemRow selecionada = table.getSelectionModel().getSelectedItem();
        masterData.clear();
        if (embalagens == null || embalagens.isEmpty()) {
            table.refresh();
            return;
        }

        // Null elements are skipped; the filter and sort views update as rows are added.
        embalagens.stream().filter(Objects::nonNull).map(this::toRow).forEach(masterData::add);
        // Reapplies whichever column sort the user chose to the new data.
        table.sort();
        if (selecionada != null) {
            table.getItems().stream().filter(r -> Objects.equals(r.getId(), selecionada.getId()))
                    .findFirst().ifPresent(table.getSelectionModel()::select);
        }
        table.refresh();
    }

    /**
     * Copies each domain field into the row's properties, which the column cell value factories
     * read directly.
     */
    private EmbalagemRow toRow(Embalagem e) {
        EmbalagemRow r = new EmbalagemRow();
        r.setId(e.id());
        r.descricaoProperty().set(e.descricao());
        r.valorProperty().set(e.valor());
        r.larguraMilimetrosProperty().set(e.larguraMilimetros());
        r.alturaMilimetrosProperty().set(e.alturaMilimetros());
        r.comprimentoMilimetrosProperty().set(e.comprimentoMilimetros());
        r.materialProperty().set(e.material());
        r.situacaoProperty().set(e.situacao());
        return r;
    }

    // =========================================================================================
    // Filtro
    // =========================================================================================

    private void configureFilterBar() {
        // The query is normalised once per text change and captured by the new predicate. For
        // example, typing "  Caixa Média " gives "caixa media", which matches a row whose
        // description normalises to "caixa media grande". A blank query shows every row. Only
        // description and material are searched, not the dimensions or the value.
        filtro.textProperty().addListener((obs, oldV, newV) -> {
            String q = norm(newV);
            filtered.setPredicate(row -> {
                if (q.isBlank()) return true;
                String desc = safe(row.descricaoProperty().get());
                String material = safe(row.materialProperty().get());
                return norm(desc).contains(q) || norm(material).contains(q);
            });
        });
    }

    // =========================================================================================
    // Tabela
    // =========================================================================================

    private void configureTable() {
        table.getStyleClass().addAll("app-table", "app-table-alinhada", "app-table-lista");
        // Columns share the table width within each column's min and max widths, so no horizontal
        // scrollbar appears.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(I18n.get("embalagensTablePane.noData")));
        // A fixed row height of 38 px lets the table skip measuring each row.
        table.setFixedCellSize(38);

        // --- Descricao ---
        TableColumn<EmbalagemRow, String> colDescricao = new TableColumn<>(I18n.get("embalagensTablePane.descricaoColumn"));
        colDescricao.setCellValueFactory(c -> c.getValue().descricaoProperty());
        colDescricao.setMinWidth(180);

        // --- Material ---
        TableColumn<EmbalagemRow, String> colMaterial = new TableColumn<>(I18n.get("embalagensTablePane.materialColumn"));
        colMaterial.setCellValueFactory(c -> c.getValue().materialProperty());
        colMaterial.setMinWidth(110);

        // --- Largura (mm) ---
        TableColumn<EmbalagemRow, Integer> colLargura = new TableColumn<>(I18n.get("embalagensTablePane.larguraColumn"));
        colLargura.setCellValueFactory(c -> c.getValue().larguraMilimetrosProperty());
        // Width, height and length share MilimetrosCell, which formats the integer through an I18n
        // pattern.
        colLargura.setCellFactory(tc -> new MilimetrosCell());
        colLargura.setMinWidth(90);
        colLargura.setMaxWidth(110);
        colLargura.getStyleClass().add("coluna-numerica");

        // --- Altura (mm) ---
        TableColumn<EmbalagemRow, Integer> colAltura = new TableColumn<>(I18n.get("embalagensTablePane.alturaColumn"));
        colAltura.setCellValueFactory(c -> c.getValue().alturaMilimetrosProperty());
        colAltura.setCellFactory(tc -> new MilimetrosCell());
        colAltura.setMinWidth(90);
        colAltura.setMaxWidth(110);
        colAltura.getStyleClass().add("coluna-numerica");

        // --- Comprimento (mm) ---
        TableColumn<EmbalagemRow, Integer> colComprimento = new TableColumn<>(I18n.get("embalagensTablePane.comprimentoColumn"));
        colComprimento.setCellValueFactory(c -> c.getValue().comprimentoMilimetrosProperty());
        colComprimento.setCellFactory(tc -> new MilimetrosCell());
        colComprimento.setMinWidth(110);
        colComprimento.setMaxWidth(140);
        colComprimento.getStyleClass().add("coluna-numerica");

        // --- Valor ---
        TableColumn<EmbalagemRow, BigDecimal> colValor = new TableColumn<>(I18n.get("embalagensTablePane.valorColumn"));
        colValor.setCellValueFactory(c -> c.getValue().valorProperty());
        colValor.setCellFactory(tc -> new MoneyCell());
        colValor.setMinWidth(100);
        colValor.setMaxWidth(150);
        colValor.getStyleClass().addAll("coluna-numerica", "coluna-destaque");

        // The action columns come first and the data columns follow; setAll replaces any columns
        // already present.
        table.getColumns().setAll(buildColEditar(), buildColExcluir(), colDescricao, colMaterial, colLargura, colAltura, colComprimento, colValor);
    }

    private TableColumn<EmbalagemRow, EmbalagemRow> buildColEditar() {
        TableColumn<EmbalagemRow, EmbalagemRow> col = new TableColumn<>("");
        col.setPrefWidth(48);
        col.setMinWidth(48);
        col.setMaxWidth(48);
        col.setSortable(false);
        col.setResizable(false);
        // The cell value is the row object itself, so updateItem can tell filled rows from empty
        // ones.
        col.setCellValueFactory(cd -> new javafx.beans.property.ReadOnlyObjectWrapper<>(cd.getValue()));
        col.setCellFactory(tc -> new javafx.scene.control.TableCell<>() {

            // There is one button per cell instance. Cells are reused across rows while scrolling,
            // so the handler reads the current row at click time instead of capturing an item.
            private final Button btn = tabelaAcaoButtonFactory.criarEditar(
                    I18n.get("embalagensTablePane.editTooltip"),
                    () -> {
                    EmbalagemRow item = getTableRow() == null ? null : getTableRow().getItem();
                    if (item == null) return;
                    // Selecting the row before the callback lets the handler also rely on the
                    // table's selection.
                    table.getSelectionModel().select(item);
                    onEditarAction.accept(item);
            });

            {
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(EmbalagemRow item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // Empty filler rows below the data get no button.
                setGraphic((empty || item == null) ? null : btn);
            }
        });
        return col;
    }

    /**
     * Same as the edit column, but the button calls onExcluirAction.
     */
    private TableColumn<EmbalagemRow, EmbalagemRow> buildColExcluir() {
        TableColumn<EmbalagemRow, EmbalagemRow> col = new TableColumn<>("");
        col.setPrefWidth(48);
        col.setMinWidth(48);
        col.setMaxWidth(48);
        col.setSortable(false);
        col.setResizable(false);
        col.setCellValueFactory(cd -> new javafx.beans.property.ReadOnlyObjectWrapper<>(cd.getValue()));
        col.setCellFactory(tc -> new javafx.scene.control.TableCell<>() {

            private final Button btn = tabelaAcaoButtonFactory.criarExcluir(
                    I18n.get("embalagensTablePane.deleteTooltip"),
                    () -> {
                    EmbalagemRow item = getTableRow() == null ? null : getTableRow().getItem();
                    if (item == null) return;
                    table.getSelectionModel().select(item);
                    onExcluirAction.accept(item);
            });

            {
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(EmbalagemRow item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic((empty || item == null) ? null : btn);
            }
        });
        return col;
    }

    // =========================================================================================
    // Helpers
    // =========================================================================================

    private static String safe(String s) {
        // Turns a null text into an empty string so norm and contains never see null.
        return s == null ? "" : s;
    }

    private static NumberFormat currencyFormat() {
        // Separators follow the I18n locale, but the currency is always BRL; for example, 1234.5
        // in a pt-BR locale formats as R$ 1.234,50.
        NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        format.setCurrency(Currency.getInstance("BRL"));
        return format;
    }

    private static String norm(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, and \p{M}+ removes
        // the marks, so "Ação" becomes "Acao" before lowercasing.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // Locale.ROOT keeps lowercasing the same in every default locale, so matching never
        // depends on the system's language rules.
        return n.toLowerCase(Locale.ROOT).trim();
    }

    // =========================================================================================
    // Celulas customizadas
    // =========================================================================================

    private static class MilimetrosCell extends TableCell<EmbalagemRow, Integer> {

        @Override
        protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                return;
            }
            // Passes the integer into the I18n message, so the unit text and layout come from the
            // resource bundle.
            setText(I18n.get("embalagensTablePane.millimetresValue", item));
        }
    }

    private static class MoneyCell extends TableCell<EmbalagemRow, BigDecimal> {

        /**
         * Built once, when MoneyCell is first loaded, with the locale current at that moment; all
         * money cells share it on the FX thread.
         */
        private static final NumberFormat CURRENCY = currencyFormat();

        @Override
        protected void updateItem(BigDecimal item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                return;
            }
            // Null values show as a blank cell rather than a formatted zero.
            setText(CURRENCY.format(item));
        }
    }
}
