/*
 * Shows calculation parameters from the gateway in a filterable, sortable table with edit and
 * delete buttons per row and group toggles above it. Rows live in master, are narrowed by filtered
 * (search text plus selected group) and ordered by sorted, whose comparator follows the table's
 * column headers. The constructor builds the UI and starts the first asynchronous load, and every
 * ParametroChangedEvent loads again. Results are always applied on the JavaFX thread through
 * applyFromDomain, which rebuilds master and reapplies pending selections and the current filter.
 * New, edit and delete actions only call the callbacks that the owner registers.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.parametros;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;
import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.ParametroChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
public class ParametrosTablePane extends VBox {

	private final ParametroCalculoGateway gateway;
	private final TabelaAcaoButtonFactory tabelaAcaoButtonFactory;

	private final TableView<ParametroRow> table = new TableView<>();

	/**
	 * Holds every loaded row; it is cleared and refilled on each load and never filtered itself,
	 * so it keeps the order set by applyFromDomain.
	 */
	private final ObservableList<ParametroRow> master = FXCollections.observableArrayList();
	/** Incremented by each refreshAsync; only the result of the latest load is applied. */
	private final AtomicLong refreshGeneration = new AtomicLong();
	/**
	 * Starts with a predicate that accepts everything; aplicarFiltro replaces it whenever the
	 * search text or the group toggle changes.
	 */
	private final FilteredList<ParametroRow> filtered = new FilteredList<>(master, p -> true);
	/**
	 * Sorts the filtered view; with no column sort active its comparator is null and the order of
	 * master shows through.
	 */
	private final SortedList<ParametroRow> sorted = new SortedList<>(filtered);

	private final ToggleGroup grupoToggle = new ToggleGroup();
	/**
	 * Null means the "all" toggle is selected and no group restriction applies.
	 */
	private GrupoParametroCalculo filtroGrupoAtual;

	private final TextField filtro;

	// Callbacks para listagem de parâmetros.

	private Runnable onNovoAction;
	private Consumer<ParametroRow> onEditarAction;
	private Consumer<ParametroRow> onExcluirAction;

	// Campos do "pending" (aplicados quando os dados chegam do backend).

	private Set<UUID> pendingEnabled = Set.of();
	/**
	 * Values keyed by parameter id that applySelectionToRows copies into non-default rows, written
	 * as plain strings.
	 */
	private Map<UUID, BigDecimal> pendingValues = Map.of();

	/**
	 * No-op by default; each row's selection and input listeners call it, so it fires for every
	 * change including those made by applySelectionToRows.
	 */
	private Runnable onChange = () -> {
	};

	/**
	 * Building order matters: filtro must be assigned before buildGrupoToggleBar, because
	 * selecting the initial toggle runs aplicarFiltro, which reads filtro's text.
	 */
	public ParametrosTablePane(
			ParametroCalculoGateway gateway, TabelaAcaoButtonFactory tabelaAcaoButtonFactory) {
		this.gateway = Objects.requireNonNull(gateway);
		this.tabelaAcaoButtonFactory = Objects.requireNonNull(tabelaAcaoButtonFactory);

		getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
		getStyleClass().addAll("form-card", "form-card-elevated");
		setSpacing(10);
		setPadding(new Insets(14));

		table.getStyleClass().addAll("app-table", "app-table-alinhada", "app-table-lista");

		SearchFilterBox filterBox = new SearchFilterBox(I18n.get("parametrosTablePane.searchPlaceholder"));
		HBox.setHgrow(filterBox, Priority.ALWAYS);
		filtro = filterBox.getTextField();
		filtro.textProperty().addListener((obs, old, text) -> aplicarFiltro());

		configureTable();

		// Binding the comparator lets header clicks reorder the SortedList instead of the table
		// trying to sort an unmodifiable list.
		sorted.comparatorProperty().bind(table.comparatorProperty());
		table.setItems(sorted);

		Button btnNovo = ButtonFactory.criar(new ButtonSpec(
				ButtonSpec.Variante.TEXTO_COM_ICONE, () -> {
					// The callback is read at click time, so it may be set after construction.
					if (onNovoAction != null) onNovoAction.run();
				}, I18n.get("parametrosTablePane.newParameterTooltip")));
		btnNovo.getStyleClass().setAll("app-button-new");

		HBox topBar = new HBox(10, filterBox, ButtonFactory.criarLimparFiltro(filtro), btnNovo);
		topBar.setAlignment(Pos.CENTER_LEFT);

		getChildren().addAll(topBar, buildGrupoToggleBar(), table);
		VBox.setVgrow(table, Priority.ALWAYS);

		refreshAsync();
	}

	/**
	 * A missing codigo is matched as an empty string, so the search still checks the descricao.
	 */
	static boolean corresponde(ParametroCalculo parametro, String busca) {
		String codigo = parametro.codigo() == null ? "" : parametro.codigo().label();
		return SearchFilterBox.corresponde(busca, codigo, parametro.descricao());
	}

	/**
	 * The toggle draws a switch as its graphic from a track StackPane holding a knob Region, both
	 * shaped only by style classes; the group is kept as user data for the selection listener.
	 */
	private ToggleButton criarToggle(String text, GrupoParametroCalculo grupo) {
		ToggleButton toggle = new ToggleButton(text);
		toggle.setToggleGroup(grupoToggle);
		toggle.setUserData(grupo);
		toggle.getStyleClass().setAll("parametros-filter-option");

		StackPane track = new StackPane();
		track.getStyleClass().add("parametros-switch-track");

		Region knob = new Region();
		knob.getStyleClass().add("parametros-switch-knob");
		track.getChildren().add(knob);

		toggle.setGraphic(track);
		toggle.setContentDisplay(ContentDisplay.LEFT);
		toggle.setGraphicTextGap(10);
		toggle.setMinHeight(34);
		return toggle;
	}

	private Node buildGrupoToggleBar() {
		ToggleButton todos = criarToggle(I18n.get("parametrosTablePane.allFilter"), null);
		ToggleButton custos = criarToggle(I18n.get("parametrosTablePane.costsFilter"), GrupoParametroCalculo.CUSTO);
		ToggleButton taxas =
				criarToggle(I18n.get("parametrosTablePane.additionalFeesFilter"), GrupoParametroCalculo.TAXA_ADICIONAL);
		ToggleButton descontos =
				criarToggle(I18n.get("parametrosTablePane.discountsFilter"), GrupoParametroCalculo.DESCONTO);

		// Clicking the selected toggle again would leave no selection; the listener reselects the
		// old toggle so one group is always active and filtroGrupoAtual stays in step.
		grupoToggle
				.selectedToggleProperty()
				.addListener(
						(obs, old, selected) -> {
							if (selected == null) {
								grupoToggle.selectToggle(old);
								return;
							}
							// The "all" toggle carries null user data, which clears the group
							// restriction.
							filtroGrupoAtual = (GrupoParametroCalculo) selected.getUserData();
							aplicarFiltro();
						});
		// Selected after the listener is attached so the initial state runs through aplicarFiltro.
		grupoToggle.selectToggle(todos);

		HBox box = new HBox(28, todos, custos, taxas, descontos);
		box.setAlignment(Pos.CENTER_LEFT);
		box.getStyleClass().add("parametros-toggle-bar");
		return box;
	}

	private void aplicarFiltro() {
		String busca = filtro.getText();
		// A row passes only when it has a parameter, its grupo equals the chosen group (if any)
		// and corresponde accepts the search text.
		filtered.setPredicate(
				row -> {
					if (row == null || row.param() == null) return false;
					if (filtroGrupoAtual != null && row.param().grupo() != filtroGrupoAtual) return false;
					return corresponde(row.param(), busca);
				});
		// Selection is cleared because a selected row may just have been hidden by the new
		// predicate.
		table.getSelectionModel().clearSelection();
		table.refresh();
	}

	private void configureTable() {
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// Fixed height makes every row 38 pixels regardless of content.
		table.setFixedCellSize(38);
		table.setEditable(false);

		table.setPlaceholder(new Label(I18n.get("parametrosTablePane.noData")));

		table
				.getColumns()
				.setAll(
						buildColEditar(),
						buildColExcluir(),
						buildColStatus(),
						buildColCodigo(),
						buildColParametro(),
						buildColValor(),
						buildColGrupo());
	}

	public TableView<ParametroRow> getTable() {
		return table;
	}

	public void setOnNovoAction(Runnable onNovoAction) {
		this.onNovoAction = onNovoAction;
	}

	public void setOnEditarAction(Consumer<ParametroRow> onEditarAction) {
		this.onEditarAction = onEditarAction;
	}

	public void setOnExcluirAction(Consumer<ParametroRow> onExcluirAction) {
		this.onExcluirAction = onExcluirAction;
	}

	/**
	 * Must run on the JavaFX thread because master backs the table; refreshAsync makes sure of
	 * this with Platform.runLater.
	 */
	private void applyFromDomain(List<ParametroCalculo> parametros) {
		master.clear();
		if (parametros == null || parametros.isEmpty()) {
			table.refresh();
			return;
		}

		ArrayList<ParametroCalculo> ordered = new ArrayList<>(parametros);
		// Booleans order false before true, so reversing puts default parameters first; ties fall
		// back to descricao ignoring case, e.g. "energia" before "Filamento".
		ordered.sort(
				Comparator.comparing(ParametroCalculo::isDefault)
						.reversed()
						.thenComparing(
								ParametroCalculo::descricao, String.CASE_INSENSITIVE_ORDER));

		for (ParametroCalculo p : ordered) {
			ParametroRow row = new ParametroRow(p, this::parseOrNull);

			// Listeners are attached before applySelectionToRows sets the values, so those initial
			// sets also fire onChange.
			row.selectedProperty().addListener((obs, o, n) -> onChange.run());
			row.inputValueProperty().addListener((obs, o, n) -> onChange.run());

			master.add(row);
		}

		applySelectionToRows();
		// The filter is reapplied because the new rows must be checked against the current search
		// text and group.
		aplicarFiltro();
		// Reapplies any column sort the user chose, which otherwise would not follow the rebuilt
		// list.
		table.sort();
		table.refresh();
	}

	private void applySelectionToRows() {
		for (ParametroRow r : master) {
			ParametroCalculo p = r.param();
			// Default parameters keep their own state; only optional ones take the pending
			// selection and value.
			if (p.isDefault()) continue;

			boolean sel = pendingEnabled.contains(p.id());
			r.selectedProperty().set(sel);

			BigDecimal v = pendingValues.get(p.id());
			// A pending value of 12.5000 becomes "12.5"; stripTrailingZeros with toPlainString
			// also avoids scientific notation such as "1E+3" for 1000.
			r.inputValueProperty().set(v == null ? "" : v.stripTrailingZeros().toPlainString());
		}
		table.refresh();
	}

	/**
	 * The cell value is the row itself, so the cell can show its button for any non-empty row.
	 */
	private TableColumn<ParametroRow, ParametroRow> buildColEditar() {
		TableColumn<ParametroRow, ParametroRow> col = new TableColumn<>("");
		col.setPrefWidth(48);
		col.setMinWidth(48);
		col.setMaxWidth(48);
		col.setSortable(false);
		col.setResizable(false);
		col.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));
		col.setCellFactory(
				tc ->
						new TableCell<>() {
							// One button per cell; cells are reused across rows, so the handler
							// reads the row's current item at click time instead of keeping one.
							private final Button btn =
									tabelaAcaoButtonFactory.criarEditar(I18n.get("parametrosTablePane.editTooltip"), () -> {
										ParametroRow item = getTableRow() == null ? null : getTableRow().getItem();
										if (item == null) return;
										// The row is selected first so a callback reading
										// getTable's selection sees the clicked row.
										table.getSelectionModel().select(item);
										if (onEditarAction != null) onEditarAction.accept(item);
									});

							{
								setAlignment(Pos.CENTER);
							}

							@Override
							protected void updateItem(ParametroRow item, boolean empty) {
								super.updateItem(item, empty);
								setText(null);
								setGraphic(empty || item == null ? null : btn);
							}
						});
		return col;
	}

	private TableColumn<ParametroRow, ParametroRow> buildColExcluir() {
		TableColumn<ParametroRow, ParametroRow> col = new TableColumn<>("");
		col.setPrefWidth(48);
		col.setMinWidth(48);
		col.setMaxWidth(48);
		col.setSortable(false);
		col.setResizable(false);
		col.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(cd.getValue()));
		col.setCellFactory(
				tc ->
						new TableCell<>() {
							// Same pattern as the edit column: the item is read at click time and
							// selected before the delete callback runs.
							private final Button btn =
									tabelaAcaoButtonFactory.criarExcluir(I18n.get("parametrosTablePane.deleteTooltip"), () -> {
										ParametroRow item = getTableRow() == null ? null : getTableRow().getItem();
										if (item == null) return;
										table.getSelectionModel().select(item);
										if (onExcluirAction != null) onExcluirAction.accept(item);
									});

							{
								setAlignment(Pos.CENTER);
							}

							@Override
							protected void updateItem(ParametroRow item, boolean empty) {
								super.updateItem(item, empty);
								setText(null);
								setGraphic(empty || item == null ? null : btn);
							}
						});
		return col;
	}

	private TableColumn<ParametroRow, Boolean> buildColStatus() {
		TableColumn<ParametroRow, Boolean> col = new TableColumn<>(I18n.get("parametrosTablePane.defaultColumn"));
		col.setMaxWidth(72);
		col.setMinWidth(72);
		col.setPrefWidth(72);
		col.getStyleClass().add("coluna-central");
		col.setSortable(false);
		col.setCellValueFactory(
				cd -> new ReadOnlyObjectWrapper<>(cd.getValue().isDefault()));
		col.setCellFactory(
				tc ->
						new TableCell<>() {
							@Override
							protected void updateItem(Boolean isDefault, boolean empty) {
								super.updateItem(isDefault, empty);
								// Only default parameters show a mark; others and empty cells are
								// blank.
								if (empty || isDefault == null || !isDefault) {
									setText(null);
									setGraphic(null);
									return;
								}
								setText("✔");
								setStyle("-fx-font-size: 14; -fx-text-fill: #818CF8;");
							}
						});
		return col;
	}

	private TableColumn<ParametroRow, String> buildColCodigo() {
		TableColumn<ParametroRow, String> col = new TableColumn<>(I18n.get("parametrosTablePane.codigoColumn"));
		col.setMinWidth(170);
		col.setSortable(true);
		// The column sorts on the codigo label, with a missing codigo as an empty string.
		col.setCellValueFactory(
				cd ->
						new SimpleStringProperty(
								cd.getValue().param().codigo() == null
										? ""
										: cd.getValue().param().codigo().label()));

		col.setCellFactory(
				tc ->
						new TableCell<>() {
							@Override
							protected void updateItem(String item, boolean empty) {
								super.updateItem(item, empty);
								// Blank codes render as an empty cell instead of an empty badge.
								if (empty || item == null || item.isBlank()) {
									setText(null);
									setGraphic(null);
									return;
								}
								Label lbl = new Label(item);
								lbl.getStyleClass().add("app-table-badge");
								setText(null);
								setGraphic(lbl);
							}
						});
		return col;
	}

	private TableColumn<ParametroRow, String> buildColParametro() {
		TableColumn<ParametroRow, String> col = new TableColumn<>(I18n.get("parametrosTablePane.parametroColumn"));
		col.setMinWidth(200);
		col.setCellValueFactory(
				cd -> new SimpleStringProperty(cd.getValue().param().descricao()));

		col.setCellFactory(
				tc ->
						new TableCell<>() {
							@Override
							protected void updateItem(String item, boolean empty) {
								super.updateItem(item, empty);
								if (empty || item == null) {
									setText(null);
									setGraphic(null);
									return;
								}

								// The cell needs the whole row to know whether the parameter is
								// default, which the String item does not carry.
								ParametroRow row =
										getTableRow() != null ? getTableRow().getItem() : null;
								// não padrão já desce ordenado; aqui destacaremos
								setText(item);
								setGraphic(null);
								// Cells are reused, so the muted class is removed first; otherwise
								// a default row shown in a cell that held an optional one would
								// stay muted.
								getStyleClass().removeAll("text-muted");
								if (row != null && !row.isDefault()) getStyleClass().add("text-muted");
							}
						});
		return col;
	}

	private TableColumn<ParametroRow, String> buildColValor() {
		TableColumn<ParametroRow, String> col = new TableColumn<>(I18n.get("parametrosTablePane.valorColumn"));
		col.setMinWidth(110);
		// No cell factory is set, so the default cell shows this text; a null valor shows a dash
		// rather than the empty string format would give.
		col.setCellValueFactory(
				cd -> {
					ParametroRow row = cd.getValue();
					ParametroCalculo p = row.param();
					BigDecimal v = p.valor();
					return new ReadOnlyObjectWrapper<>(v == null ? "—" : format(p.tipo(), v));
				});
		col.getStyleClass().addAll("coluna-numerica", "coluna-destaque");
		return col;
	}

	private TableColumn<ParametroRow, String> buildColGrupo() {
		TableColumn<ParametroRow, String> col = new TableColumn<>(I18n.get("parametrosTablePane.grupoColumn"));
		col.setMinWidth(160);
		col.setSortable(true);
		col.setCellValueFactory(
				cd ->
						new SimpleStringProperty(
								formatGrupo(cd.getValue().param().grupo())));

		col.setCellFactory(
				tc ->
						new TableCell<>() {
							@Override
							protected void updateItem(String item, boolean empty) {
								super.updateItem(item, empty);
								if (empty || item == null || item.isBlank()) {
									setText(null);
									setGraphic(null);
									return;
								}
								Label lbl = new Label(item);
								lbl.getStyleClass().addAll("app-table-badge", "app-table-badge-info");
								setText(null);
								setGraphic(lbl);
							}
						});
		return col;
	}

	/**
	 * Maps each group to its localized label; a null group gives an empty string, which the group
	 * cell renders as blank.
	 */
	private String formatGrupo(GrupoParametroCalculo grupo) {
		if (grupo == null) return "";
		return switch (grupo) {
			case CUSTO -> I18n.get("parametrosTablePane.costsGroup");
			case TAXA_ADICIONAL -> I18n.get("parametrosTablePane.additionalFeesGroup");
			case DEDUCAO -> I18n.get("parametrosTablePane.deducaoGroup");
			case DESCONTO -> I18n.get("parametrosTablePane.discountsGroup");
		};
	}

	private Node renderDefaultValue(ParametroCalculo p) {
		Label lbl = new Label(format(p.tipo(), p.valor()));
		lbl.getStyleClass().add("fw-bold");
		return lbl;
	}

	/**
	 * The label text is recomputed by the refresh runnable, run once now and again on every change
	 * to the row's selection or input.
	 */
	private Node renderOptionalValue(ParametroRow row) {
		ParametroCalculo p = row.param();

		Label tipoLbl = new Label(p.tipo().toString());
		tipoLbl.getStyleClass().addAll("badge", "bg-secondary");
		tipoLbl.setMinWidth(44);
		tipoLbl.setAlignment(Pos.CENTER);

		Label valueLbl = new Label();
		HBox.setHgrow(valueLbl, Priority.ALWAYS);

		Runnable refresh =
				() -> {
					if (!row.isSelected()) {
						valueLbl.setText("—");
						valueLbl.setStyle("-fx-text-fill: #6c757d;");
						return;
					}

					// Se selecionado: se não houver valor válido, marcar como "necessário".
					BigDecimal parsed = row.getParsedOrNull();
					if (parsed == null) {
						valueLbl.setText(I18n.get("parametrosTablePane.noValue"));
						valueLbl.setStyle("-fx-text-fill: #dc3545; -fx-font-weight: bold;");
						return;
					}

					valueLbl.setText(format(p.tipo(), parsed));
					valueLbl.setStyle("");
				};

		row.selectedProperty().addListener((obs, o, n) -> refresh.run());
		row.inputValueProperty().addListener((obs, o, n) -> refresh.run());
		refresh.run();

		HBox box = new HBox(8, tipoLbl, valueLbl);
		box.setAlignment(Pos.CENTER_LEFT);
		return box;
	}

	/**
	 * Each type has its own display; for example PERCENTUAL 12.345 rounds half up to 12.35 and is
	 * formatted with two decimals in the I18n locale before going into the percent message.
	 * INTEIRO uses intValue, which drops any fraction.
	 */
	private String format(ParametroTipo tipo, BigDecimal valor) {
		if (valor == null) return "";
		return switch (tipo) {
			case INTEIRO -> String.valueOf(valor.stripTrailingZeros().intValue());
			case MONETARIO -> currencyFormat().format(valor);
			case PERCENTUAL -> {
				BigDecimal v = valor.setScale(2, RoundingMode.HALF_UP);
				yield I18n.get("parametrosTablePane.percentValue", numberFormat(v, 2));
			}
			case KILOWATTS_HORA -> {
				BigDecimal v = valor.setScale(3, RoundingMode.HALF_UP);
				yield I18n.get("parametrosTablePane.kilowattHourValue", numberFormat(v, 3));
			}
			case DECIMAL -> {
				BigDecimal v = valor.setScale(2, RoundingMode.HALF_UP);
				yield numberFormat(v, 2);
			}
		};
	}

	/**
	 * Accepts user text in Brazilian or international notation and returns a value scaled for the
	 * type, or null for blank or unparsable input. Example for MONETARIO: "R$ 1.234,56" loses
	 * "R$", has a comma, so dots are removed and the comma becomes a point, giving 1234.56.
	 */
	private BigDecimal parseOrNull(ParametroTipo tipo, String raw) {
		if (raw == null) return null;
		String s = raw.trim();
		if (s.isBlank()) return null;

		// "kWh" is removed before "kW" so a trailing "h" is not left behind and the parse does not
		// fail.
		s =
				s.replace("R$", "")
						.replace("BRL", "")
						.replace("%", "")
						.replace("kWh", "")
						.replace("kW", "")
						.replace("KWh", "")
						.replace("KWH", "")
						.replace("\u00A0", "")
						.trim();

		// Normalizar números brasileiros/internacionais
		if (s.contains(",")) {
			// With a comma present, dots are read as thousands separators: "1.000,5" becomes
			// "1000.5".
			s = s.replace(".", "").replace(",", ".");
		} else {
			// Without a comma, a dot stays the decimal point, so "1.000" parses as 1.000, and
			// spaces are dropped: "1 234.5" becomes "1234.5".
			s = s.replace(" ", "");
		}

		// Any parse or scale failure, such as "abc" or a fractional integer, ends in the catch and
		// returns null.
		try {
			BigDecimal v = new BigDecimal(s);
			return switch (tipo) {
				case INTEIRO -> {
					// For "2,5" this throws ArithmeticException and the catch returns null; "3.0"
					// strips to 3 and passes.
					v.stripTrailingZeros().intValueExact(); // throws se não for inteiro
					yield v.setScale(0, RoundingMode.UNNECESSARY);
				}
				case MONETARIO -> v.setScale(2, RoundingMode.HALF_UP);
				case PERCENTUAL -> v.setScale(4, RoundingMode.HALF_UP);
				case KILOWATTS_HORA -> v.setScale(6, RoundingMode.HALF_UP);
				case DECIMAL -> v.setScale(2, RoundingMode.HALF_UP);
			};
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A new instance per call; the locale comes from I18n but the currency is always BRL, without
	 * grouping, so 1234.5 shows no thousands separator.
	 */
	private static NumberFormat currencyFormat() {
		NumberFormat format = NumberFormat.getCurrencyInstance(I18n.getLocale());
		format.setCurrency(Currency.getInstance("BRL"));
		format.setGroupingUsed(false);
		return format;
	}

	/**
	 * Minimum and maximum fraction digits are equal, so the output always has exactly scale
	 * decimals.
	 */
	private static String numberFormat(BigDecimal value, int scale) {
		NumberFormat format = NumberFormat.getNumberInstance(I18n.getLocale());
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(scale);
		format.setMaximumFractionDigits(scale);
		return format.format(value);
	}

	/**
	 * Spring delivers the event to this bean; refreshAsync touches no UI state before runLater, so
	 * the calling thread does not matter.
	 */
	@EventListener
	public void onParametrosChanged(ParametroChangedEvent ev) {
		refreshAsync();
	}

	/**
	 * findAll runs on the common fork-join pool, off the JavaFX thread; on failure the existing
	 * rows stay and the table is only refreshed.
	 */
	public void refreshAsync() {
		final long geracao = refreshGeneration.incrementAndGet();
		CompletableFuture.supplyAsync(gateway::findAll)
				.thenAccept(list -> Platform.runLater(() -> {
					if (geracao == refreshGeneration.get()) {
						applyFromDomain(list);
					}
				}))
				.exceptionally(
						ex -> {
							log.error("Falha ao carregar parâmetros de cálculo", ex);
							Platform.runLater(table::refresh);
							return null;
						});
	}
}
