/*
 * Builds a JavaFX pane where the user picks accessories from a catalog and sets a quantity for
 * each one. The catalog is loaded off the FX thread through the gateway, turned into AcessorioRow
 * items and AcessorioRef entries on the FX thread, and shown through a filter-then-sort list
 * chain. The chosen quantities live in one observable map keyed by id, which every spinner cell
 * reads and writes. Any change to that map refreshes the table and runs the onChange callback.
 * Quantities set before the first catalog load are held as pending and applied once rows arrive.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.AcessoriosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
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

/**
 * Painel reutilizável para escolha de acessórios com quantidade. 
 * Alimentado por uma ObservableList de AcessorioRow e mantém a seleção 
 * em um Map<UUID, Integer>. Oferece integração reativa com alterações 
 * no catálogo via domínio.
 * 
 * <p><b>Papel na camada:</b> Aplicação → UI (componente de escolha 
 * de acessórios em telas de impressão/projetos).</p>
 * 
 * <p><b>Integrações:</b></p>
 * <ul>
 *   <li>{@link I18n} - rótulos da tabela/placeholder.</li>
 *   <li>{@link ButtonFactory} e {@link ButtonSpec} - ação "Novo acessório".</li>
 *   <li>{@link SearchFilterBox} - filtro textual por descrição/unidade.</li>
 *   <li>{@link AcessorioGateway} - carregar catálogo do domínio.</li>
 *   <li>{@link AcessoriosChangedEvent} - refresh reativo via evento.</li>
 * </ul>
 * 
 * <p><b>Contratos:</b></p>
 * <ul>
 *   <li>Os itens exibidos são {@link AcessorioRow} derivados de {@link Acessorio}.</li>
 *   <li>A seleção é exposta por {@link #getQuantidades()} como {@code UUID -> qtd}.</li>
 *   <li>O filtro textual é aplicado sobre descrição/unidade (normalizado).</li>
 *   <li>O spinner de quantidade remove a entrada quando {@code qtd <= 0}.</li>
 * </ul>
 * 
 * <p><b>Spring:</b> bean {@code @Component} com escopo {@code prototype} 
 * para obter instâncias independentes por inserção na UI.</p>
 * 
 * @see br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.AcessorioRow
 * @see br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio
 */
@Slf4j
@Component
@Scope("prototype")
public class AcessoriosSelectorPane extends VBox {
    /**
     * Shared pt-BR currency formatter used only by MoneyCell to render the value column.
     */
    private static final NumberFormat BRL = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    private static final double TABLE_HEADER_HEIGHT = 38;
    private static final double TABLE_VERTICAL_INSETS = 4;
    /**
     * One threshold drives both rules: above 4 rows the search box appears and the table scrolls;
     * at 4 or fewer the table is sized to fit every row.
     */
    private static final int MAX_ITEMS_WITHOUT_FILTER = 4;
    private static final String NO_VERTICAL_SCROLL_STYLE_CLASS = "no-vertical-scroll";

    private final AcessorioGateway acessorioGateway;

    private final SearchFilterBox filterBox;
    private final TextField filtro;

    private final TableView<AcessorioRow> table = new TableView<>();
    private final ObservableList<AcessorioRow> rows = FXCollections.observableArrayList();
    /** Incremented by each refreshAsync; only the result of the latest load is applied. */
    private final AtomicLong refreshGeneration = new AtomicLong();

    /**
     * The always-true predicate shows every row until the filter listener replaces it; filtering
     * never touches quantidades, so selected rows stay selected while hidden.
     */
    private final FilteredList<AcessorioRow> filtered = new FilteredList<>(rows, r -> true);
    /**
     * FilteredList cannot be reordered, so this SortedList wraps it and is what the table shows.
     */
    private final SortedList<AcessorioRow> sorted = new SortedList<>(filtered);

    /**
     * Catalog snapshot keyed by id in catalog order; it is rebuilt on every load and backs
     * getAllRefs and the readiness check in setQuantidades.
     */
    private final Map<UUID, AcessorioRef> byId = new LinkedHashMap<>();

    /**
     * Single source of truth for the selection; only positive quantities are stored, and a missing
     * key means zero.
     */
    private final ObservableMap<UUID, Integer> quantidades = FXCollections.observableHashMap();

    /**
     * Selection waiting for the catalog to load; null means nothing is waiting.
     */
    private Map<UUID, Integer> pendingQuantidades = null;

    private final ObjectProperty<Runnable> onChange = new SimpleObjectProperty<>();

    private boolean keepQuantidadesOnRefresh = true;

    private Runnable onNovoAction;

    private boolean columnsConfigured = false;
    /**
     * True while the table has been shrunk to fit its rows; the expanded* fields then hold the
     * sizes to restore when the catalog becomes empty.
     */
    private boolean dynamicTableHeightApplied;
    private double expandedMinHeight;
    private double expandedPrefHeight;
    private double expandedMaxHeight;
    private double expandedTableMinHeight;
    private double expandedTablePrefHeight;
    private double expandedTableMaxHeight;

    /**
     * Construtor principal com injeção do gateway de acessórios.
     *
     * @param acessorioGateway gateway de domínio para catálogo de acessórios
     * @throws NullPointerException se {@code acessorioGateway} for {@code null}
     */
    public AcessoriosSelectorPane(AcessorioGateway acessorioGateway) {
        this.acessorioGateway = Objects.requireNonNull(acessorioGateway);

        setSpacing(10);
        setPadding(new Insets(0));

        this.filterBox = new SearchFilterBox(I18n.get("acessoriosSelectorPane.searchPlaceholder"));
        this.filtro = filterBox.getTextField();
        // The lambda reads onNovoAction when clicked, not now, so setOnNovo can be called after
        // construction.
        Button btnNovo = ButtonFactory.criar(ButtonSpec.somenteIcone(() -> onNovoAction.run()));

        HBox filterBar = new HBox(8, filterBox, btnNovo);
        filterBar.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(filterBox, Priority.ALWAYS);
        // Runs while rows is still empty, so the search box starts hidden and left out of layout.
        updateFilterVisibility();

        configureFilterBar();
        configureTable();
        // With zero rows this only adds the no-vertical-scroll style class; no sizes are captured
        // or changed yet.
        updateTableHeightAndScroll();

        // Header clicks change the table's comparator, the binding pushes it to the SortedList,
        // and the always-true sort policy stops the table from sorting the items itself.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);
        table.sortPolicyProperty().set(t -> true);

        // Fires once for every single put or remove, so applyQuantidades with N entries runs
        // onChange many times, not once.
        quantidades.addListener(
            (MapChangeListener<UUID, Integer>) c -> {
                table.refresh();
                if (onChange.get() != null) {
                    onChange.get().run();
                }
            }
        );

        getChildren().addAll(filterBar, table);
        VBox.setVgrow(table, Priority.ALWAYS);

        // First load starts here, so a new instance fills itself without any caller action.
        refreshAsync();
    }

    // ==========================================================
    // Eventos de domínio
    // ==========================================================

    @EventListener
    public void onAcessoriosChanged(AcessoriosChangedEvent ev) {
        // Spring may call this on any thread; refreshAsync moves the result back to the FX thread.
        refreshAsync();
    }

    // ==========================================================
    // Refresh / normalização
    // ==========================================================

    /**
     * Recarrega o catálogo de acessórios de forma assíncrona e re-aplica
     * a seleção pendente (se houver).
     */
    public void refreshAsync() {
        // findAll runs on the common ForkJoinPool and the result goes to the FX thread via
        // runLater, because rows, byId and the table may only change there.
        final long geracao = refreshGeneration.incrementAndGet();
        CompletableFuture
            .supplyAsync(acessorioGateway::findAll)
            .thenAccept(list -> Platform.runLater(() -> {
                if (geracao == refreshGeneration.get()) {
                    applyFromDomain(list);
                }
            }))
            .exceptionally(ex -> {
                log.error("Falha ao carregar o catálogo de acessórios", ex);
                // On failure the catalog and selection are emptied on the FX thread; the selection
                // is kept in pendingQuantidades, so it can still apply on a later successful refresh.
                Platform.runLater(() -> {
                    if (geracao != refreshGeneration.get()) {
                        return;
                    }
                    if (pendingQuantidades == null && keepQuantidadesOnRefresh && !quantidades.isEmpty()) {
                        pendingQuantidades = getQuantidades();
                    }
                    byId.clear();
                    rows.clear();
                    quantidades.clear();
                    updateFilterVisibility();
                    updateTableHeightAndScroll();
                    table.refresh();
                });
                return null;
            });
    }
    /**
     * Define as quantidades desejadas. Se o catálogo ainda não foi carregado,
     * guarda como pendente até o refresh.
     *
     * @param qtd mapa {@code UUID -> quantidade > 0}
     */
    public void setQuantidades(Map<UUID, Integer> qtd) {
        // Drops null keys, null values and non-positive values, for example {a=2, b=0, c=null}
        // becomes {a=2}.
        Map<UUID, Integer> normalized = normalizeQuantidades(qtd);
        // An empty catalog counts as not loaded, so the selection waits in pendingQuantidades and
        // is applied on the next applyFromDomain, even one that returns an empty list.
        boolean catalogReady = !byId.isEmpty() || !rows.isEmpty();
        if (!catalogReady) {
            pendingQuantidades = normalized;
            // The visible selection is cleared so old quantities are not shown or reported while
            // the new ones wait.
            quantidades.clear();
            table.refresh();
            return;
        }
        applyQuantidades(normalized);
    }
    /**
     * Retorna uma cópia não-nula e sem entradas zeradas da seleção atual.
     *
     * @return {@code Map<UUID, Integer>} com quantidades > 0
     */
    public Map<UUID, Integer> getQuantidades() {
        // Builds a new LinkedHashMap each call, so callers can change it freely; keys are unique,
        // so the Integer::sum merge never runs.
        return quantidades.entrySet().stream()
            .filter(e -> e.getKey() != null && e.getValue() != null && e.getValue() > 0)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum, LinkedHashMap::new));
    }
    /**
     * Define a ação executada ao clicar em "Novo acessório".
     *
     * @param action callback
     */
    public void setOnNovo(Runnable action) {
        this.onNovoAction = action;
    }
    /**
     * Expõe a referência à {@link TableView} para integração com layout 
     * externo.
     * 
     * @return tabela de acessórios com seleção de quantidade
     */
    public TableView<AcessorioRow> getTable() { 
        return table; 
    }
    /**
     * Registra callback disparado sempre que a seleção por quantidade 
     * muda (adiciona/remove/altera).
     *
     * @param r listener
     */
    public void setOnChange(Runnable r) { 
        onChange.set(r); 
    }
    /**
     * Lista imutável das referências de acessórios atualmente carregadas.
     * 
     * @return {@link List} imutável de {@link AcessorioRef}
     */
    public List<AcessorioRef> getAllRefs() {
    	// Copy made now; later reloads do not change the returned list.
    	return List.copyOf(byId.values());
    }
    /**
     * Define se a seleção atual deve ser preservada durante operações 
     * de refresh.
     * 
     * @param keep {@code true} para manter; {@code false} para descartar
     */
    public void setKeepQuantidadesOnRefresh(boolean keep) {
        this.keepQuantidadesOnRefresh = keep;
    }
    /**
     * Reaplica um snapshot vindo do domínio e restaura as quantidades 
     * pendentes ou preexistentes (se configuradas para preservar).
     * 
     * @param acessorios {@link List} de {@link Acessorio}
     */
    private void applyFromDomain(List<Acessorio> acessorios) {
        // The selection is captured before the rows are cleared; when preservation is off an empty
        // map is used, so the restore step below is skipped.
        Map<UUID, Integer> before = keepQuantidadesOnRefresh ? new LinkedHashMap<>(getQuantidades()) : Map.of();

        byId.clear();
        rows.clear();

        if (acessorios != null) {
        	for (Acessorio a : acessorios) {
                // Entries without an id are skipped because the id is the key for byId, the row
                // and the quantity map.
                if (a == null || a.id() == null) continue;

                AcessorioRef ref = new AcessorioRef(a.id(), a.descricao(), a.valor(), a.unidade());
                // A repeated id overwrites the ref but still adds a second row, and both rows then
                // share one quantity.
                byId.put(a.id(), ref);

                AcessorioRow r = new AcessorioRow();
                r.setId(a.id());
                r.descricaoProperty().set(a.descricao());
                r.valorProperty().set(a.valor());
                r.setUnidade(a.unidade());

                rows.add(r);
            }
        }

        updateFilterVisibility();
        updateTableHeightAndScroll();
        // Re-applies the current column sort to the replaced rows.
        table.sort();
        table.refresh();

        // Pending quantities win over the captured selection; when preservation is off,
        // quantidades is discarded.
        if (pendingQuantidades != null) {
            applyQuantidades(pendingQuantidades);
            pendingQuantidades = null;
            return;
        }

        // Ids that vanished from the catalog are restored as well, because applyQuantidades does
        // not check byId.
        if (keepQuantidadesOnRefresh && !before.isEmpty()) {
            applyQuantidades(before);
        } else if (!keepQuantidadesOnRefresh) {
            quantidades.clear();
        }
    }

    // ==========================================================
    // Seleção / Sanitização
    // ==========================================================

    private void updateFilterVisibility() {
        boolean showFilter = rows.size() > MAX_ITEMS_WITHOUT_FILTER;
        // Text is cleared before the box is hidden, so a filter the user can no longer see cannot
        // keep rows hidden.
        if (!showFilter && !filtro.getText().isBlank()) {
            filtro.clear();
        }

        filterBox.setVisible(showFilter);
        // Unmanaged means the hidden box takes no room in the HBox.
        filterBox.setManaged(showFilter);
    }
    
    private void updateTableHeightAndScroll() {
        int totalItems = rows.size();
        boolean showVerticalScroll = totalItems > MAX_ITEMS_WITHOUT_FILTER;

        if (showVerticalScroll) {
            table.getStyleClass().remove(NO_VERTICAL_SCROLL_STYLE_CLASS);
        } else if (!table.getStyleClass().contains(NO_VERTICAL_SCROLL_STYLE_CLASS)) {
            table.getStyleClass().add(NO_VERTICAL_SCROLL_STYLE_CLASS);
        }

        // Captures the pane and table sizes once, when the table goes from empty to having rows,
        // before they are overwritten below.
        if (totalItems > 0 && !dynamicTableHeightApplied) {
            expandedMinHeight = getMinHeight();
            expandedPrefHeight = getPrefHeight();
            expandedMaxHeight = getMaxHeight();

            expandedTableMinHeight = table.getMinHeight();
            expandedTablePrefHeight = table.getPrefHeight();
            expandedTableMaxHeight = table.getMaxHeight();
        }

        if (totalItems > 0) {
            int visibleRows = Math.min(totalItems, MAX_ITEMS_WITHOUT_FILTER);
            // Uses the fixed cell size of 38 from configureTable, for example 3 rows give 38 +
            // 3*38 + 4 = 156 and 10 rows cap at 4, giving 194.
            double tableHeight = TABLE_HEADER_HEIGHT + (visibleRows * table.getFixedCellSize()) + TABLE_VERTICAL_INSETS;
            
            table.setMinHeight(tableHeight);
            table.setPrefHeight(tableHeight);
            table.setMaxHeight(tableHeight);

            setMinHeight(USE_COMPUTED_SIZE);
            setPrefHeight(USE_COMPUTED_SIZE);
            // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the pane can grow no taller than
            // its computed preferred height.
            setMaxHeight(Double.NEGATIVE_INFINITY);
        } else if (dynamicTableHeightApplied) {
            // When the catalog empties, the captured sizes are restored, such as the table's
            // preferred height of 260, so the placeholder has room again.
            table.setMinHeight(expandedTableMinHeight);
            table.setPrefHeight(expandedTablePrefHeight);
            table.setMaxHeight(expandedTableMaxHeight);
            
            setMinHeight(expandedMinHeight);
            setPrefHeight(expandedPrefHeight);
            setMaxHeight(expandedMaxHeight);
        }

        // The flag is updated last, so the next call knows whether the captured sizes are still
        // valid.
        dynamicTableHeightApplied = totalItems > 0;
    }

    private void applyQuantidades(Map<UUID, Integer> qtd) {
        // Clears first, so the result is exactly the given map and not a merge; each clear and put
        // goes through the map listener.
        quantidades.clear();
        if (qtd != null) {
        	qtd.forEach((id, q) -> {
                if (id != null && q != null && q > 0) quantidades.put(id, q);
            });
        }
        table.refresh();
    }

    // ==========================================================
    // Tabela: filtro e colunas
    // ==========================================================

    private void configureFilterBar() {
        // Each keystroke installs a new predicate, which makes the FilteredList re-test every row
        // against the normalized query.
        filtro.textProperty().addListener((obs, oldV, newV) -> {
            String q = norm(newV);
            filtered.setPredicate(row -> {
                if (q.isBlank()) return true;
                String desc = safe(row.getDescricao());
                // Matching uses the unit's toString, so the search finds whatever text the unit
                // renders as.
                String und  = row.getUnidade() == null ? "" : safe(row.getUnidade().toString());
                return norm(desc).contains(q) || norm(und).contains(q);
            });
        });
    }

    private void configureTable() {
        // Guard against adding the columns a second time; the constructor is the only caller here.
        if (columnsConfigured) {
            return;
        }
        columnsConfigured = true;

        table.getStyleClass().add("app-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label(I18n.get("acessoriosSelectorPane.noData")));
        table.setPrefHeight(260);
        // Fixed row height keeps scrolling cheap and is also the per-row value in the height sum
        // in updateTableHeightAndScroll.
        table.setFixedCellSize(38);
        table.setFocusTraversable(false);

        TableColumn<AcessorioRow, UUID> colQtd = new TableColumn<>(I18n.get("acessoriosSelectorPane.colQtd"));
        colQtd.setMinWidth(92);
        colQtd.setMaxWidth(92);
        colQtd.setResizable(false);
        colQtd.setSortable(false);
        // The quantity column's value is the row id, so the spinner cell can look up and write
        // quantidades by key.
        colQtd.setCellValueFactory(c -> c.getValue().idProperty());
        colQtd.setCellFactory(tc -> new QtySpinnerCell());

        TableColumn<AcessorioRow, String> colDesc = new TableColumn<>(I18n.get("acessoriosSelectorPane.colDescricao"));
        colDesc.setMinWidth(260);
        colDesc.setCellValueFactory(c -> c.getValue().descricaoProperty());

        TableColumn<AcessorioRow, Unidade> colUn = new TableColumn<>(I18n.get("acessoriosSelectorPane.colUnidade"));
        colUn.setMinWidth(120);
        colUn.setMaxWidth(140);
        colUn.setCellValueFactory(c -> c.getValue().unidadeProperty());

        TableColumn<AcessorioRow, BigDecimal> colVal = new TableColumn<>(I18n.get("acessoriosSelectorPane.colValor"));
        colVal.setMinWidth(130);
        colVal.setMaxWidth(160);
        colVal.setCellValueFactory(c -> c.getValue().valorProperty());
        colVal.setCellFactory(tc -> new MoneyCell());
        colVal.setStyle("-fx-alignment: CENTER-RIGHT;");

        table.getColumns().setAll(colQtd, colDesc, colUn, colVal);
    }

    /**
     * Limpa filtro textual e reseta a seleção para vazio.
     */
    public void reset() {
        // Clearing the text resets the predicate via the filter listener; the catalog itself stays
        // loaded.
        filtro.clear();
        pendingQuantidades = null;
        quantidades.clear();
        table.refresh();
    }

    // ==========================================================
    // Utilitários
    // ==========================================================

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * NFD splits accented letters into base letter plus mark, the marks are removed, then the text
     * is lowercased with Locale.ROOT and trimmed, for example " Ímã " becomes "ima".
     */
    private static String norm(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).trim();
    }

    private static Map<UUID, Integer> normalizeQuantidades(Map<UUID, Integer> qtd) {
        // The empty result is the immutable Map.of(); it is only read, never written.
        if (qtd == null || qtd.isEmpty()) return Map.of();
        LinkedHashMap<UUID, Integer> out = new LinkedHashMap<>();
        qtd.forEach((id, q) -> {
            if (id == null || q == null) return;
            if (q > 0) out.put(id, q);
        });
        return out;
    }

    // ==========================================================
    // Células personalizadas
    // ==========================================================

    private class QtySpinnerCell extends TableCell<AcessorioRow, UUID> {
        /**
         * One spinner per cell, range 0 to 999 starting at 0; cells are reused across rows, so its
         * value is always reloaded in updateItem.
         */
        private final Spinner<Integer> sp = new Spinner<>(0, 999, 0);
        /**
         * Set while updateItem loads a value, so the listener does not write that value back into
         * quantidades.
         */
        private boolean updating = false;
        QtySpinnerCell() {
            sp.setEditable(true);
            sp.setPrefWidth(80);
            sp.getStyleClass().add("form-field");
            sp.setPrefHeight(30);
            sp.setMaxWidth(Double.MAX_VALUE);

            sp.getValueFactory().valueProperty().addListener((obs, oldV, newV) -> {
                if (updating) return;
                // The id is read when the change happens, because a reused cell may now show a
                // different row.
                UUID id = getItem();
                if (id == null) return;
                int q = newV == null ? 0 : newV;
                // Zero removes the key instead of storing 0, which keeps the rule that the map
                // holds only positive quantities.
                if (q <= 0) quantidades.remove(id);
                else        quantidades.put(id, q);
            });
        }
        @Override protected void updateItem(UUID id, boolean empty) {
            super.updateItem(id, empty);
            if (empty || id == null) { setGraphic(null); return; }
            int q = quantidades.getOrDefault(id, 0);
            // Without the updating guard, rebinding a reused cell would write the previous row's
            // quantity under the new id.
            updating = true; sp.getValueFactory().setValue(q); updating = false;
            setText(null); setGraphic(sp);
        }
    }

    private static class MoneyCell extends TableCell<AcessorioRow, BigDecimal> {
        @Override protected void updateItem(BigDecimal item, boolean empty) {
            super.updateItem(item, empty);
            // Empty or null values render blank; the rest are formatted as Brazilian real
            // currency.
            if (empty || item == null) setText(null);
            else setText(BRL.format(item));
        }
    }
}
