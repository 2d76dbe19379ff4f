/*
 * Manages the list of devices on one screen: a table pane on the left and an edit form on the
 * right. The table pane's new, edit and delete actions, plus a double-click on a row, lead into
 * the form handlers here. Those handlers fill or clear the form and switch the mode, which enables
 * or disables every input. Saving builds a Dispositivo from the fields and stores it through the
 * gateway. It then refreshes both table panes and publishes a DispositivosChangedEvent. Deleting
 * asks for confirmation first, then removes the record, refreshes the table and publishes the same
 * event.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.dispositivo;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FormActionsBar;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MarcaIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MoneyField;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.DispositivoTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.DispositivosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Scope("prototype")
public class DispositivosPane extends BorderPane {

	private final DispositivoGateway dispositivoGateway;
	private final ApplicationEventPublisher publisher;

	/**
	 * Both panes come from ObjectProviders in the constructor; the selector pane is refreshed
	 * after every successful save.
	 */
	private final DispositivosTablePane tablePane;
	private final DispositivosTableSelectorPane tablePaneSelector;
	private final TableView<Dispositivo> table;

	private final TextField nome = new TextField();
	private final TextField marca = new TextField();
	private final TextField modelo = new TextField();
	private final MoneyField valor = new MoneyField();
	private final TextField vidaUtil = new TextField();
	private final TextField potenciaW = new TextField();
	private final CheckBox habilitadoParaCalculo = new CheckBox(I18n.get("dispositivosPane.habilitadoParaCalculoLabel"));

	/**
	 * The current form state: NONE locks the form, while NEW and EDIT unlock it. onSalvar reads it
	 * to choose between reusing editingId and creating a new id.
	 */
	private Mode mode = Mode.NONE;
	/**
	 * Set by onEditar and reset to null by clearForm; onSalvar reads it only when mode is EDIT.
	 */
	private UUID editingId = null;

	private final FormActionsBar formActionsBar = new FormActionsBar();

	public DispositivosPane(
			DispositivoGateway dispositivoGateway,
			ApplicationEventPublisher publisher,
			ObjectProvider<DispositivosTablePane> provider,
			ObjectProvider<DispositivosTableSelectorPane> providerSelector) {
		this.dispositivoGateway = Objects.requireNonNull(dispositivoGateway);
		this.publisher = Objects.requireNonNull(publisher);
		this.tablePane = provider.getObject();
		this.tablePaneSelector = providerSelector.getObject();

		tablePane.setOnNovoAction(this::onNovo);
		tablePane.setOnEditarAction(this::onEditar);
		tablePane.setOnExcluirAction(this::onExcluir);
		// The table must be captured here, before buildLayout runs, because buildTableCard
		// installs its row factory on this field.
		this.table = tablePane.getTable();

		getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
		getStyleClass().addAll("page-root-dark", "dispositivos-root");
		// While the form card is being built, mode still holds its initial NONE, so the form
		// subtitle text is chosen from that value once.
		setCenter(buildLayout());

		// Runs after the layout exists so every field and the action bar start disabled until New
		// or Edit is chosen.
		setMode(Mode.NONE);
	}

	private Region buildLayout() {
		BorderPane root = new BorderPane();
		root.getStyleClass().add("dispositivos-page");

		root.setTop(buildHeader());

		HBox content = new HBox(16, buildTableCard(), buildFormCard());
		content.setPadding(new Insets(16));
		content.setAlignment(Pos.TOP_LEFT);
		HBox.setHgrow(tablePane, Priority.ALWAYS);

		root.setCenter(content);
		return root;
	}

	private Node buildHeader() {
		var icon = MarcaIcone.paraSecao("printers", 20);
		StackPane iconBox = new StackPane(icon);
		iconBox.getStyleClass().add("page-section-icon-box");
		iconBox.setPrefSize(34, 34);

		Label title = new Label(I18n.get("dispositivosPane.title"));
		title.getStyleClass().add("page-section-title");
		Label subtitle = new Label(I18n.get("dispositivosPane.subtitle"));
		subtitle.getStyleClass().add("page-section-subtitle");

		VBox titleBox = new VBox(2, title, subtitle);
		titleBox.setAlignment(Pos.CENTER_LEFT);

		HBox left = new HBox(10, iconBox, titleBox);
		left.setAlignment(Pos.CENTER_LEFT);

		BorderPane header = new BorderPane();
		header.getStyleClass().addAll("page-section-header", "page-section-header-default");
		header.setLeft(left);
		return header;
	}

	private Region buildTableCard() {
		tablePane.getStyleClass().add("dispositivos-table-card");
		tablePane.setPadding(new Insets(14));

		// Double-click on a filled row opens it for editing
		table.setRowFactory(tv -> {
			TableRow<Dispositivo> row = new TableRow<>();
			row.setOnMouseClicked(e -> {
				// The isEmpty check skips filler rows below the data, whose getItem would be null.
				if (e.getClickCount() == 2 && !row.isEmpty()) onEditar(row.getItem());
			});
			return row;
		});

		VBox.setVgrow(tablePane, Priority.ALWAYS);
		HBox.setHgrow(tablePane, Priority.ALWAYS);
		return tablePane;
	}

	private Region buildFormCard() {
		BorderPane card = new BorderPane();
		card.getStyleClass().addAll("form-card", "form-card-elevated");
		card.setMinWidth(360);
		card.setPrefWidth(520);
		card.setMaxWidth(Double.MAX_VALUE);
		// Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the card is capped at
		// its preferred height instead of stretching down the column.
		card.setMaxHeight(Double.NEGATIVE_INFINITY);

		Label titulo = new Label(I18n.get("dispositivosPane.formTitle"));
		titulo.getStyleClass().add("form-card-title");
		Label subtitulo = new Label(mode == Mode.NONE
				? I18n.get("dispositivosPane.formSelectSubtitle")
				: I18n.get("dispositivosPane.formNewSubtitle"));
		subtitulo.getStyleClass().add("form-card-subtitle");

		HBox header = CabecalhoIcone.formulario(
				MarcaIcone.paraSecao("printers", 20),
				titulo, subtitulo);
		header.setPadding(new Insets(14, 16, 14, 16));

		nome.setId("txtNome");
		marca.setId("txtMarca");
		modelo.setId("txtModelo");
		valor.setId("txtValor");
		vidaUtil.setId("txtVidaUtil");
		potenciaW.setId("txtPotenciaW");
		habilitadoParaCalculo.setId("chkHabilitadoParaCalculo");

		nome.setPromptText(I18n.get("dispositivosPane.nomePrompt"));
		marca.setPromptText(I18n.get("dispositivosPane.marcaPrompt"));
		modelo.setPromptText(I18n.get("dispositivosPane.modeloPrompt"));
		valor.setPromptText(I18n.get("dispositivosPane.valorPrompt"));
		vidaUtil.setPromptText(I18n.get("dispositivosPane.vidaUtilPrompt"));
		potenciaW.setPromptText(I18n.get("dispositivosPane.potenciaPrompt"));

		nome.getStyleClass().add("form-field");
		marca.getStyleClass().add("form-field");
		modelo.getStyleClass().add("form-field");
		valor.getStyleClass().add("form-field");
		vidaUtil.getStyleClass().add("form-field");
		potenciaW.getStyleClass().add("form-field");

		// Each field gets its own formatter instance, because a JavaFX TextFormatter can be
		// attached to only one control.
		vidaUtil.setTextFormatter(intFormatter());
		potenciaW.setTextFormatter(intFormatter());

		habilitadoParaCalculo.getStyleClass().add("form-checkbox");
		habilitadoParaCalculo.setSelected(false);

		VBox form = new VBox(14,
				labeled(I18n.get("dispositivosPane.nomeLabel"), nome),
				labeled(I18n.get("dispositivosPane.marcaLabel"), marca),
				labeled(I18n.get("dispositivosPane.modeloLabel"), modelo),
				labeled(I18n.get("dispositivosPane.valorLabel"), valor),
				labeled(I18n.get("dispositivosPane.vidaUtilLabel"), vidaUtil),
				labeled(I18n.get("dispositivosPane.potenciaLabel"), potenciaW),
				habilitadoParaCalculo
		);
		form.getStyleClass().add("form-card-body");
		form.setPadding(new Insets(18));

		formActionsBar.getSalvar().setOnAction(e -> onSalvar());
		// Cancel drops the form contents and the table selection, then locks the form.
		formActionsBar.getCancelar().setOnAction(e -> {
			clearForm();
			tablePane.clearSelection();
			setMode(Mode.NONE);
		});

		card.setTop(header);
		card.setCenter(form);
		card.setBottom(formActionsBar.getBar());

		HBox.setHgrow(card, Priority.NEVER);
		VBox.setVgrow(form, Priority.ALWAYS);
		return card;
	}

	private VBox labeled(String label, Control field) {
		// The caption is shown upper-cased, whatever the case of the localized text.
		Label l = new Label(label.toUpperCase());
		l.getStyleClass().add("form-label");
		field.getStyleClass().add("form-field");
		field.setMaxWidth(Double.MAX_VALUE);

		VBox box = new VBox(6, l, field);
		box.getStyleClass().add("form-group");
		return box;
	}

	private TextFormatter<String> intFormatter() {
		// Any edit whose resulting text is not made only of digits is rejected by returning null.
		// For example, typing "12a" or pasting "-5" is refused. An empty result is allowed so the
		// field can be cleared.
		return new TextFormatter<>(change ->
				change.getControlNewText().matches("\\d*") ? change : null);
	}

	private void onNovo() {
		clearForm();
		tablePane.clearSelection();
		editingId = null;
		setMode(Mode.NEW);
		// Enables the action bar explicitly after setMode(NEW).
		formActionsBar.disable(false);
	}

	/**
	 * Copies a record into the form, with null replaced by defaults. A null valor shows as zero,
	 * null integers show as an empty field, and a null habilitadoParaCalculo leaves the box
	 * unticked. Selecting by id keeps the table highlight in line when the call comes from a
	 * double-click.
	 */
	private void onEditar(Dispositivo selected) {
		if (selected == null) return;
		editingId = selected.id();
		nome.setText(selected.nome());
		marca.setText(selected.marca());
		modelo.setText(selected.modelo());
		valor.setValue(selected.valor() == null ? BigDecimal.ZERO : selected.valor());
		vidaUtil.setText(selected.vidaUtil()==null ? "" : selected.vidaUtil().toString());
		potenciaW.setText(selected.potenciaW()==null ? "" : selected.potenciaW().toString());
		habilitadoParaCalculo.setSelected(Boolean.TRUE.equals(selected.habilitadoParaCalculo()));
		tablePane.selectById(selected.id());
		setMode(Mode.EDIT);
	}

	private void onExcluir(Dispositivo selected) {
		if (selected == null) return;

		// The confirmation shows the device's modelo; if the user declines, nothing is changed.
		if (!Alerts.confirmDelete(this, selected.modelo())) return;

		try {
			dispositivoGateway.delete(selected.id());
			tablePane.refreshAsync();
			publisher.publishEvent(new DispositivosChangedEvent(selected.id()));
			clearForm();
			setMode(Mode.NONE);
		} catch (Exception ex) {
			Alerts.showError(this, I18n.get("dispositivosPane.deleteError"), ex);
		}
	}

	private void onSalvar() {
		try {
			// In EDIT mode the existing id is reused so the gateway receives the same identity.
			// Otherwise a fresh random UUID is generated for a new record.
			UUID id = mode == Mode.EDIT ? editingId : UUID.randomUUID();
			Dispositivo domain = new Dispositivo(
					id,
					nome.getText().trim(),
					marca.getText().trim(),
					modelo.getText().trim(),
					DispositivoTipo.IMPRESSORA_3D_FILAMENTO,
					valor.getValue(),
					parseIntNullable(vidaUtil.getText()),
					parseIntNullable(potenciaW.getText()),
					habilitadoParaCalculo.isSelected()
			);
			// Later steps use the id of the returned object rather than the one built here.
			Dispositivo saved = dispositivoGateway.save(domain);

			// The saved id is handed to the table before its asynchronous refresh is started.
			tablePane.setSelectedId(saved.id());
			tablePane.refreshAsync();
			tablePaneSelector.refreshAsync();
			publisher.publishEvent(new DispositivosChangedEvent(saved.id()));

			// Only a successful save clears and locks the form. Any exception, including a number
			// parse failure, skips to the catch block with the user's input still in place.
			clearForm();
			setMode(Mode.NONE);

			Alerts.showSuccess(this,
					I18n.get("dispositivosPane.saveSuccessTitle"),
					I18n.get("dispositivosPane.saveSuccessMessage"));
		} catch (Exception ex) {
			// Every failure in building or saving the record ends here, including the
			// NumberFormatException from parseIntNullable.
			Alerts.showErrorSalvar(this, ex);
		}
	}

	private Integer parseIntNullable(String s) {
		// Returns null for null or blank input and otherwise parses the text: "250" gives 250. The
		// digit-only filter still lets through values beyond int range, such as "99999999999",
		// which make parseInt throw.
		return (s==null || s.isBlank()) ? null : Integer.parseInt(s);
	}

	/**
	 * Resets editingId as well as the inputs, so a later save outside EDIT mode never reuses an
	 * old id. The money field goes back to zero rather than to empty.
	 */
	private void clearForm() {
		editingId = null;
		nome.clear();
		marca.clear();
		modelo.clear();
		valor.setValue(BigDecimal.ZERO);
		vidaUtil.clear();
		potenciaW.clear();
		habilitadoParaCalculo.setSelected(false);
	}

	private void setMode(Mode mode) {
		this.mode = mode;
		// Only NEW and EDIT unlock the form. NONE disables every input and the action bar
		// together.
		boolean enabled = (mode == Mode.NEW || mode == Mode.EDIT);

		formActionsBar.disable(!enabled);

		nome.setDisable(!enabled);
		marca.setDisable(!enabled);
		modelo.setDisable(!enabled);
		valor.setDisable(!enabled);
		vidaUtil.setDisable(!enabled);
		potenciaW.setDisable(!enabled);
		habilitadoParaCalculo.setDisable(!enabled);
	}
}
