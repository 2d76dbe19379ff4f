/*
 * Shows clients in a searchable JavaFX table and runs the listing and status-change use cases on
 * background threads. Each change to the search text restarts a 350 ms debounce, and when it ends
 * load() runs the listing use case on a daemon thread. Only the result of the newest request
 * replaces the table items and the count. Row buttons open a details modal, pass the client to the
 * onEdit callback, or confirm and toggle the client's active status and then reload with the
 * current term. Nothing is listed until refresh() is called or the search text changes.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.cliente;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.SearchFilterBox;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.TabelaAcaoButtonFactory;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.usecase.cliente.AtivarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.InativarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.ListarClientesUseCase;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.stereotype.Component;

/**
 * Tabela de clientes com busca, contagem e ações por linha.
 *
 * <p>
 * Encapsula o {@link TableView} de clientes em um nó reutilizável. As
 * dependências chegam via injeção por construtor.
 *
 * <p>
 * Quem consome o painel define o contexto reagindo aos callbacks:
 * o botão "Novo cliente" dispara a ação definida em
 * {@link #setOnNew(Runnable)}; o botão editar de uma linha dispara a ação
 * definida em {@link #setOnEdit(Consumer)}, passando o cliente da linha.
 */
@Component
public class ClientesTablePane extends BorderPane {

	private static final int STATUS_ICON_SIZE = 10;

	private final ListarClientesUseCase listarUseCase;
	private final AtivarClienteUseCase ativarUseCase;
	private final InativarClienteUseCase inativarUseCase;
	private final TabelaAcaoButtonFactory actionFactory;

	private final TableView<Cliente> table = new TableView<>();
	private final SearchFilterBox search = new SearchFilterBox(I18n.get("cliente.search.prompt"));
	private final Label count = new Label();
	private final ProgressIndicator loading = new ProgressIndicator();
	/**
	 * Restarted on every keystroke, so typing "ana" quickly produces one search after the last key
	 * instead of three.
	 */
	private final PauseTransition debounce = new PauseTransition(Duration.millis(350));
	/**
	 * Each load increments this counter. A finished task whose captured version no longer equals
	 * it belongs to an older search, and its result or error is ignored.
	 */
	private final AtomicLong requestVersion = new AtomicLong();

	/**
	 * No-op defaults let the button handlers call the callbacks without null checks before a
	 * consumer has set them.
	 */
	private Runnable onNew = () -> {
	};
	private Consumer<Cliente> onEdit = cliente -> {
	};

	/**
	 * Cria a tabela de clientes já construída, estilizada e com a busca
	 * configurada. Atualiza a listagem sob demanda através de {@link #refresh()}.
	 *
	 * @param listarUseCase    caso de uso de listagem.
	 * @param ativarUseCase    caso de uso de ativação.
	 * @param inativarUseCase  caso de uso de inativação.
	 * @param actionFactory    fábrica dos botões padronizados de ação da tabela
	 *                         (visualizar/editar) usada na coluna de ações
	 *                         de cada linha.
	 */
	public ClientesTablePane(
			ListarClientesUseCase listarUseCase,
			AtivarClienteUseCase ativarUseCase,
			InativarClienteUseCase inativarUseCase,
			TabelaAcaoButtonFactory actionFactory) {
		this.listarUseCase = Objects.requireNonNull(listarUseCase);
		this.ativarUseCase = Objects.requireNonNull(ativarUseCase);
		this.inativarUseCase = Objects.requireNonNull(inativarUseCase);
		this.actionFactory = Objects.requireNonNull(actionFactory);
		// Only the UI and the search listener are set up here; no listing is loaded until
		// refresh() or a text change.
		buildUi();
		configureSearch();
	}

	/**
	 * Define a ação executada ao clicar em "Novo cliente".
	 *
	 * @param onNew ação de cadastrar; se nula, nada é executado.
	 */
	public void setOnNew(Runnable onNew) {
		// Null becomes a no-op, so the add button handler can always call run().
		this.onNew = onNew == null ? () -> {
		} : onNew;
	}

	/**
	 * Define a ação executada ao clicar em editar em uma linha.
	 *
	 * @param onEdit ação recebendo o cliente selecionado; se nula, nada é
	 *               executado.
	 */
	public void setOnEdit(Consumer<Cliente> onEdit) {
		this.onEdit = onEdit == null ? cliente -> {
		} : onEdit;
	}

	/**
	 * Recarrega a listagem aplicando o termo atual da busca.
	 */
	public void refresh() {
		// The current search text is reused, so reloading after a status change or a save keeps
		// the user's filter.
		load(search.getText());
	}

	// -------------------------------------------------------------------------
	// Montagem da interface
	// -------------------------------------------------------------------------
	private void buildUi() {
		getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
		getStyleClass().add("page-root-dark");
		setTop(header());
		setCenter(content());
	}

	private BorderPane header() {
		Label title = new Label(I18n.get("cliente.list.title"));
		title.getStyleClass().add("page-section-title");

		Label subtitle = new Label(I18n.get("cliente.list.subtitle"));
		subtitle.getStyleClass().add("page-section-subtitle");

		BorderPane header = new BorderPane();
		header.getStyleClass().addAll("page-section-header", "page-section-header-default");
		header.setLeft(CabecalhoIcone.pagina("clients", title, subtitle));
		return header;
	}

	private VBox content() {
		Button add = new Button(I18n.get("cliente.list.new"), new FontIcon(BootstrapIcons.PERSON_PLUS));
		add.getStyleClass().add("app-button-new");
		// The field is read at click time, so a callback set later through setOnNew is the one
		// that runs.
		add.setOnAction(e -> onNew.run());

		HBox.setHgrow(search, Priority.ALWAYS);
		search.setMaxWidth(Double.MAX_VALUE);
		HBox toolbar = new HBox(10, search, ButtonFactory.criarLimparFiltro(search.getTextField()), add);
		toolbar.setAlignment(Pos.CENTER_LEFT);

		count.getStyleClass().add("page-section-meta");
		loading.setMaxSize(22, 22);
		// Hidden and unmanaged, so the indicator takes no footer space until setLoading(true).
		loading.setVisible(false);
		loading.setManaged(false);
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		// The growing spacer keeps the indicator at the left and pushes the count to the right
		// edge.
		HBox footer = new HBox(8, loading, spacer, count);
		footer.setAlignment(Pos.CENTER_LEFT);

		configureTable();
		VBox card = new VBox(10, toolbar, table, footer);
		card.setPadding(new Insets(14));
		card.getStyleClass().add("app-card");
		VBox.setVgrow(table, Priority.ALWAYS);

		VBox box = new VBox(card);
		box.setPadding(new Insets(16));
		VBox.setVgrow(card, Priority.ALWAYS);
		return box;
	}

	private void configureTable() {
		table.getStyleClass().addAll("app-table", "app-table-alinhada", "app-table-lista");
		table.setFixedCellSize(38);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		table.setPlaceholder(new Label(I18n.get("cliente.list.empty")));
		// The widths are minimums; the constrained resize policy spreads the remaining width
		// across the columns.
		table.getColumns().setAll(
				textColumn("cliente.table.name", Cliente::nome, 190),
				textColumn("cliente.table.document", cliente -> formatDocument(cliente.cpfCnpj()), 150),
				textColumn("cliente.table.primaryContact", this::primaryName, 150),
				textColumn("cliente.table.channel", this::primaryChannel, 190),
				statusColumn(),
				actionsColumn());
		table.setRowFactory(tableView -> {
			TableRow<Cliente> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				// Empty filler rows below the last client have no item, so double-clicks on them
				// are ignored.
				if (event.getClickCount() == 2 && !row.isEmpty()) {
					showDetails(row.getItem());
				}
			});
			return row;
		});
	}

	private TableColumn<Cliente, String> textColumn(String key, Function<Cliente, String> mapper, double min) {
		TableColumn<Cliente, String> col = new TableColumn<>(I18n.get(key));
		// A null from the mapper is shown as an empty cell rather than the text "null".
		col.setCellValueFactory(data -> new ReadOnlyStringWrapper(
				Objects.toString(mapper.apply(data.getValue()), "")));
		col.setMinWidth(min);
		return col;
	}

	private TableColumn<Cliente, Boolean> statusColumn() {
		TableColumn<Cliente, Boolean> col = new TableColumn<>(I18n.get("cliente.table.status"));
		col.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue().ativo()));
		col.setMinWidth(90);
		col.getStyleClass().add("coluna-central");
		col.setCellFactory(column -> new TableCell<>() {
			private final FontIcon icon = new FontIcon(BootstrapIcons.CIRCLE_FILL);
			private final Tooltip tooltip = new Tooltip();

			{
				icon.setIconSize(STATUS_ICON_SIZE);
			}

			@Override
			protected void updateItem(Boolean ativo, boolean empty) {
				super.updateItem(ativo, empty);
				// Cells are reused for other rows. Text, graphic, tooltip, accessible text and
				// both status classes are cleared first so that no colour or label from a previous
				// client remains.
				setText(null);
				setGraphic(null);
				setTooltip(null);
				setAccessibleText(null);
				icon.getStyleClass().removeAll("cliente-status-active-icon", "cliente-status-inactive-icon");
				// An empty row, or a client without an active flag, is left blank.
				if (empty || ativo == null) {
					return;
				}
				String situacao = I18n.get(ativo ? "cliente.status.active" : "cliente.status.inactive");
				icon.getStyleClass().add(
						ativo ? "cliente-status-active-icon" : "cliente-status-inactive-icon");
				tooltip.setText(situacao);
				setGraphic(icon);
				setTooltip(tooltip);
				setAccessibleText(situacao);
			}
		});
		return col;
	}

	private TableColumn<Cliente, Cliente> actionsColumn() {
		TableColumn<Cliente, Cliente> col = new TableColumn<>(I18n.get("cliente.table.actions"));
		// The whole client is the cell value so the action buttons can act on it.
		col.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(data.getValue()));
		col.setMinWidth(120);
		col.setMaxWidth(120);
		col.getStyleClass().add("coluna-central");
		col.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(Cliente cliente, boolean empty) {
				super.updateItem(cliente, empty);
				if (empty || cliente == null) {
					setGraphic(null);
					return;
				}
				// The buttons are rebuilt on every update and capture this row's client, so they
				// always act on the client the cell currently shows.
				Button view = actionFactory.criarVisualizar(I18n.get("cliente.action.view"),
						() -> showDetails(cliente));
				Button edit = actionFactory.criarEditar(I18n.get("cliente.action.edit"),
						() -> onEdit.accept(cliente));
				// The icon and tooltip name the action a click will perform: person-dash and
				// deactivate for an active client, person-check and activate otherwise.
				FontIcon icon = new FontIcon(cliente.ativo()
						? BootstrapIcons.PERSON_DASH
						: BootstrapIcons.PERSON_CHECK);
				Button toggle = new Button("", icon);
				toggle.getStyleClass().add("app-table-action-button");
				toggle.setTooltip(new Tooltip(I18n.get(
						cliente.ativo() ? "cliente.action.deactivate" : "cliente.action.activate")));
				toggle.setOnAction(e -> toggleStatus(cliente));
				HBox box = new HBox(4, view, edit, toggle);
				box.setAlignment(Pos.CENTER);
				setGraphic(box);
			}
		});
		return col;
	}

	// -------------------------------------------------------------------------
	// Dados
	// -------------------------------------------------------------------------
	private void configureSearch() {
		// The text is read when the pause ends, not when the key was pressed.
		debounce.setOnFinished(event -> load(search.getText()));
		search.getTextField().textProperty().addListener((obs, old, value) -> debounce.playFromStart());
	}

	private void load(String term) {
		// The version is taken before the task starts, and the completion handlers compare it with
		// the counter.
		long version = requestVersion.incrementAndGet();
		setLoading(true);
		Task<List<Cliente>> task = new Task<>() {
			@Override
			protected List<Cliente> call() {
				return listarUseCase.pesquisar(term);
			}
		};
		// Respostas de buscas anteriores à mais recente são descartadas.
		task.setOnSucceeded(event -> {
			// Suppose load v1 for "a" is followed by v2 for "ab". If v1 finishes later, 1 != 2 and
			// its rows are dropped, and the indicator stays on until v2 completes.
			if (version != requestVersion.get()) {
				return;
			}
			table.setItems(FXCollections.observableArrayList(task.getValue()));
			updateCount();
			setLoading(false);
		});
		task.setOnFailed(event -> {
			// A failed older search is ignored too, so it shows no error over a newer request.
			if (version != requestVersion.get()) {
				return;
			}
			setLoading(false);
			showError("cliente.list.loadError", task.getException());
		});
		start(task, "cliente-search");
	}

	private void toggleStatus(Cliente cliente) {
		String title = I18n.get(cliente.ativo()
				? "cliente.deactivate.title"
				: "cliente.activate.title");
		String message = I18n.get(cliente.ativo()
				? "cliente.deactivate.message"
				: "cliente.activate.message", cliente.nome());
		String confirm = I18n.get(cliente.ativo()
				? "cliente.action.deactivate"
				: "cliente.action.activate");
		// A cancelled confirmation changes nothing and never shows the loading state.
		if (!Alerts.confirm(this, title, message, confirm)) {
			return;
		}
		setLoading(true);
		Task<Cliente> task = new Task<>() {
			@Override
			protected Cliente call() {
				// The choice uses the client object this row was built from. A client shown as
				// active is deactivated and any other is activated, both by id.
				return cliente.ativo() ? inativarUseCase.inativar(cliente.id()) : ativarUseCase.ativar(cliente.id());
			}
		};
		task.setOnSucceeded(event -> {
			Alerts.showSuccess(this, title, I18n.get("cliente.status.changed"));
			// Loading is not cleared here; the reload started by refresh() turns it off when its
			// accepted result arrives.
			refresh();
		});
		task.setOnFailed(event -> {
			// No reload follows a failure, so the indicator and the table must be restored here.
			setLoading(false);
			showError("cliente.status.error", task.getException());
		});
		start(task, "cliente-status");
	}

	private void showDetails(Cliente cliente) {
		// Without a scene there is no owner window, and the details modal is not shown.
		if (getScene() != null) {
			new ClienteDetalhesModal(getScene().getWindow(), cliente).showAndWait();
		}
	}

	private void setLoading(boolean value) {
		loading.setVisible(value);
		loading.setManaged(value);
		// Disabling the table while work runs blocks double-clicks and row buttons during a
		// pending request.
		table.setDisable(value);
	}

	private void updateCount() {
		// Counts the items in the table, which are the rows of the last accepted search.
		count.setText(I18n.get("cliente.list.count", table.getItems().size()));
	}

	private void showError(String titleKey, Throwable failure) {
		// A Task reports failures as a Throwable. Any that is not an Exception, such as an Error,
		// is wrapped in a RuntimeException before it is passed to the alert.
		Exception ex = failure instanceof Exception e ? e : new RuntimeException(failure);
		Alerts.showError(this, I18n.get(titleKey), ex);
	}

	private String primaryName(Cliente cliente) {
		return principal(cliente).map(Contato::nome).orElse("");
	}

	private String primaryChannel(Cliente cliente) {
		// The phone is preferred and the email is used only when the phone is null, so a blank but
		// non-null phone is still chosen.
		return principal(cliente)
				.map(contato -> contato.telefone() != null ? contato.telefone() : contato.email())
				.orElse("");
	}

	private Optional<Contato> principal(Cliente cliente) {
		// Uses the first contact marked as principal, falls back to the first contact, and is
		// empty when the client has no contacts.
		return cliente.contatos().stream().filter(Contato::principal).findFirst()
				.or(() -> cliente.contatos().stream().findFirst());
	}

	private static String formatDocument(String document) {
		if (document == null) {
			return "";
		}
		// Keeps only digits: "123.456.789-01" becomes "12345678901".
		String d = document.replaceAll("\\D", "");
		if (d.length() == 11) {
			// Eleven digits are masked as "123.456.789-01".
			return d.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		if (d.length() == 14) {
			// Fourteen digits, such as "12345678000195", become "12.345.678/0001-95".
			return d.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		}
		// Any other length returns the input unchanged, including its original punctuation.
		return document;
	}

	private static void start(Task<?> task, String name) {
		Thread thread = new Thread(task, name);
		// A daemon thread does not keep the JVM alive if a request is still running at exit.
		thread.setDaemon(true);
		thread.start();
	}
}
