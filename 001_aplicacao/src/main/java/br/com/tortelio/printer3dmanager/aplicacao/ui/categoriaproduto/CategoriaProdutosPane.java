/*
 * Provides a Spring-managed screen for product categories: a toolbar, the shared table from
 * CategoriaProdutosTablePane, and a one-field form. A small Mode state (NONE, NEW, EDIT) plus
 * editingId decides whether the form is enabled and which id a save writes to. Saves and deletes
 * go through the use case or gateway on the FX thread. Each then publishes
 * CategoriasProdutoChangedEvent, and the table pane listens for it and reloads itself. This pane
 * never edits the table's rows directly.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.categoriaproduto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ButtonSpec;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FormActionsBar;
import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.CategoriasProdutoChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.SalvarCategoriaProdutoUseCase;

import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CategoriaProdutosPane extends BorderPane {

  private final SalvarCategoriaProdutoUseCase salvarUseCase;
  private final CategoriaProdutoGateway categoriaProdutoGateway;
  private final ApplicationEventPublisher publisher;
  /**
   * The table comes from the injected table pane, so the selection bindings and row factory below
   * act on the same TableView that pane fills with data.
   */
  private final CategoriaProdutosTablePane tablePane;
  private final TableView<CategoriaProdutoRow> table;

  private final TextField nome = new TextField();
  private final FormActionsBar formActionsBar = new FormActionsBar();

  private enum Mode {
    NONE,
    NEW,
    EDIT
  }

  private Mode mode = Mode.NONE;
  private UUID editingId = null;

  public CategoriaProdutosPane(
      CategoriaProdutoGateway categoriaProdutoGateway,
      CategoriaProdutosTablePane tablePane,
      ApplicationEventPublisher publisher) {
    // The save use case is built here around the same gateway used for deletes.
    this.salvarUseCase = new SalvarCategoriaProdutoUseCase(categoriaProdutoGateway);
    this.categoriaProdutoGateway = categoriaProdutoGateway;
    this.publisher = publisher;
    this.tablePane = tablePane;
    this.table = tablePane.getTable();
    getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());

    setPadding(new Insets(12));
    setTop(buildToolbar());

    var split = new SplitPane(buildTableCard(), buildFormCard());
    split.setDividerPositions(0.68);
    setCenter(split);

    // This runs after both cards are built, so the form starts disabled until New or Edit is
    // chosen.
    setMode(Mode.NONE);
  }

  private Region buildToolbar() {
    Button btnNovo = ButtonFactory.criar(ButtonSpec.textoComIcone(this::onNovo));
    btnNovo.getStyleClass().addAll("btn", "btn-primary");

    Button btnEditar = new Button(I18n.get("btn.edit"));
    btnEditar.getStyleClass().addAll("btn", "btn-primary");

    Button btnExcluir = new Button(I18n.get("btn.delete"));
    btnExcluir.getStyleClass().addAll("btn", "btn-danger");

    // Edit and Delete are enabled only while a row is selected. Their handlers still re-check for
    // null.
    btnEditar.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
    btnExcluir.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());

    btnEditar.setOnAction(e -> onEditar());
    btnExcluir.setOnAction(e -> onExcluir());

    var left = new HBox(10, btnNovo, btnEditar, btnExcluir);
    left.setAlignment(Pos.CENTER_LEFT);

    var title = new Label(I18n.get("categoriaProdutosPane.title"));
    title.getStyleClass().add("h4");

    var bar = new BorderPane();
    bar.setLeft(left);
    bar.setRight(title);
    BorderPane.setAlignment(title, Pos.CENTER_RIGHT);
    bar.setPadding(new Insets(8, 8, 12, 8));

    return bar;
  }

  private Region buildTableCard() {
    VBox.setVgrow(tablePane, Priority.ALWAYS);
    tablePane.setPadding(new Insets(12));

    // Each row handles double-clicks, and the first click of a double-click has already selected
    // the row, so onEditar reads that row. The isEmpty check ignores the filler rows below the
    // data.
    table.setRowFactory(
        tv -> {
          TableRow<CategoriaProdutoRow> row = new TableRow<>();
          row.setOnMouseClicked(
              e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                  onEditar();
                }
              });
          return row;
        });

    return tablePane;
  }

  private Region buildFormCard() {
    var card = new VBox(10);
    card.getStyleClass().add("card");
    card.setPadding(new Insets(12));

    var header = new Label(I18n.get("categoriaProdutosPane.formTitle"));
    header.getStyleClass().add("h5");

    nome.setPromptText(I18n.get("categoriaProdutosPane.nomePrompt"));

    formActionsBar.getSalvar().setOnAction(e -> onSalvar());
    formActionsBar
        .getCancelar()
        .setOnAction(
            e -> {
              // Cancel does not reset editingId. This is harmless because New clears it and Edit
              // overwrites it before the form is enabled again.
              clearForm();
              setMode(Mode.NONE);
            });

    var form = new VBox(10, labeled(I18n.get("categoriaProdutosPane.nomeLabel"), nome));

    card.getChildren().addAll(header, form, formActionsBar.getBar());
    VBox.setVgrow(form, Priority.ALWAYS);

    return card;
  }

  private VBox labeled(String label, Control field) {
    var l = new Label(label);
    l.getStyleClass().add("text-muted");
    return new VBox(4, l, field);
  }

  private void onNovo() {
    clearForm();
    editingId = null;
    setMode(Mode.NEW);
  }

  private void onEditar() {
    var sel = table.getSelectionModel().getSelectedItem();
    if (sel == null) {
      return;
    }
    // The id is kept outside the form so a later save overwrites this category instead of creating
    // a new one.
    editingId = sel.id();
    nome.setText(sel.nome());
    setMode(Mode.EDIT);
  }

  private void onExcluir() {
    var sel = table.getSelectionModel().getSelectedItem();
    if (sel == null) {
      return;
    }

    // Delete is refused while the row reports linked products. The count is the one loaded at the
    // table's last refresh.
    if (sel.quantidadeProdutos() > 0) {
      Alerts.showWarning(
          this,
          I18n.get("categoriaProdutosPane.deleteBlockedTitle"),
          I18n.get("categoriaProdutosPane.deleteBlockedMessage"));
      return;
    }

    if (!Alerts.confirmDelete(this, sel.nome())) {
      return;
    }

    try {
      categoriaProdutoGateway.deleteById(sel.id());
      // The change event is published only after the gateway delete returns. Any exception skips
      // it, leaves the form as it was, and shows an error alert.
      publisher.publishEvent(new CategoriasProdutoChangedEvent(sel.id()));
      clearForm();
      setMode(Mode.NONE);
      Alerts.showSuccess(
          this,
          I18n.get("categoriaProdutosPane.deleteSuccessTitle"),
          I18n.get("categoriaProdutosPane.deleteSuccessMessage"));
    } catch (Exception ex) {
      Alerts.showError(this, I18n.get("categoriaProdutosPane.deleteError"), ex);
    }
  }

  private void onSalvar() {
    var validation = validate();
    if (validation != null) {
      Alerts.showWarningValidacao(this, validation);
      return;
    }

    try {
      // Mode is read here, before setMode(NONE) runs below. EDIT reuses editingId; NEW gets a
      // fresh random UUID.
      UUID id = mode == Mode.EDIT ? editingId : UUID.randomUUID();
      // The name is trimmed before saving, so "  PLA  " is stored as "PLA".
      var domain = new CategoriaProduto(id, nome.getText().trim());
      var salvo = salvarUseCase.salvar(domain);
      setMode(Mode.NONE);
      clearForm();
      // The event carries the id the use case returned, not the one sent in.
      publisher.publishEvent(new CategoriasProdutoChangedEvent(salvo.id()));
      Alerts.showSuccess(
          this,
          I18n.get("categoriaProdutosPane.saveSuccessTitle"),
          I18n.get("categoriaProdutosPane.saveSuccessMessage"));
    } catch (Exception ex) {
      Alerts.showError(this, I18n.get("categoriaProdutosPane.saveError"), ex);
    }
  }

  /**
   * Returns null when the form is valid, or an error message otherwise. A whitespace-only name
   * such as "   " trims to empty and is rejected.
   */
  private String validate() {
    if (nome.getText().trim().isEmpty()) {
      return I18n.get("categoriaProdutosPane.nomeRequired");
    }
    return null;
  }

  private void clearForm() {
    nome.clear();
  }

  /**
   * NONE disables both the name field and the save/cancel bar; NEW and EDIT enable them.
   */
  private void setMode(Mode m) {
    mode = m;
    boolean editing = (m == Mode.NEW || m == Mode.EDIT);
    formActionsBar.disable(!editing);
    nome.setDisable(!editing);
  }
}
