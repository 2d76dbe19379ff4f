/*
 * Combines the accessory table pane with the form card and a save/cancel bar into one page, wiring
 * the table's new, edit and delete callbacks to the form. Editing starts from the table, through
 * its callbacks or a double-click, and enables the bar. Saving or deleting goes through the
 * gateway, asks the table pane to refresh, publishes AcessoriosChangedEvent, then puts the form in
 * NONE and disables the bar. The form card and table pane are injected beans that hold their own
 * state; this class only coordinates them.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FormActionsBar;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.AcessoriosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Workspace de Acessórios. Tabela à esquerda + formulário compacto à direita.
 * Carregamento e refresh são delegados ao {@link AcessoriosTablePane}.
 */
@Component
@Scope("prototype")
public class AcessoriosPane extends BorderPane {

  private final AcessorioGateway gateway;
  private final ApplicationEventPublisher publisher;

  private final AcessoriosTablePane tablePane;
  private final TableView<AcessorioRow> tableView;

  private final AcessorioFormCard formCard;
  private final FormActionsBar formActionsBar = new FormActionsBar();

  public AcessoriosPane(AcessorioGateway gateway,
                        ApplicationEventPublisher publisher,
                        AcessoriosTablePane tablePane,
                        AcessorioFormCard formCard) {
    this.gateway = gateway;
    this.publisher = publisher;
    this.tablePane = tablePane;
    this.formCard = formCard;

    this.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
    this.getStyleClass().add("page-root-dark");
    this.setPadding(Insets.EMPTY);

    // The callbacks are registered on the table pane before its table is fetched.
    this.tablePane.setOnNovo(this::onNovo);
    this.tableView = this.tablePane.getTable();
    this.tablePane.setOnEditar(this::onEditar);
    this.tablePane.setOnExcluir(this::onExcluir);

    // This call must follow the assignment of tableView above, because it dereferences that field.
    installDoubleClickToEdit();

    this.setTop(buildHeader());
    this.setCenter(buildContent());
  }

  // ── Header ────────────────────────────────────────────────────────────────

  private Node buildHeader() {
    FontIcon icon = new FontIcon(BootstrapIcons.PUZZLE);
    icon.setIconSize(17);
    StackPane iconBox = new StackPane(icon);
    iconBox.getStyleClass().add("page-section-icon-box");
    iconBox.setPrefSize(34, 34);

    Label title = new Label(I18n.get("acessoriosPane.title"));
    title.getStyleClass().add("page-section-title");

    Label subtitle = new Label(I18n.get("acessoriosPane.subtitle"));
    subtitle.getStyleClass().add("page-section-subtitle");

    HBox left = new HBox(10, iconBox, new VBox(2, title, subtitle));
    left.setAlignment(Pos.CENTER_LEFT);

    Label count = new Label();
    count.getStyleClass().add("page-section-meta-strong");

    BorderPane header = new BorderPane();
    header.getStyleClass().addAll("page-section-header", "page-section-header-default");
    header.setLeft(left);
    header.setRight(count);
    BorderPane.setAlignment(count, Pos.CENTER_RIGHT);
    return header;
  }

  // ── Content: tabela (esquerda) + form (direita) ───────────────────────────

  private Node buildContent() {
    // The table grows with the window, while the form container stays between 320 and 420 pixels
    // wide.
    HBox content = new HBox(14, buildTableCard(), buildFormCard());
    content.setPadding(new Insets(16));
    content.setAlignment(Pos.TOP_LEFT);

    HBox.setHgrow(tablePane, Priority.ALWAYS);

    return content;
  }

  private Node buildTableCard() {
    // Keeps the table at least 520 pixels wide however narrow the window gets.
    tablePane.setMinWidth(520);
    HBox.setHgrow(tablePane, Priority.ALWAYS);
    return tablePane;
  }

  private Node buildFormCard() {
    // Cancel clears and disables the form card and disables the bar, leaving the table selection
    // unchanged.
    formActionsBar.getSalvar().setOnAction(e -> salvar());
    formActionsBar.getCancelar().setOnAction(e -> { formCard.cancelar(); formActionsBar.disable(true); });

    // A classe "form-card" passa do formulário para o container externo.
    formCard.getStyleClass().remove("form-card");

    var container = new javafx.scene.layout.VBox(0, formCard, formActionsBar.getBar());
    container.getStyleClass().addAll("form-card", "form-card-elevated");
    container.setPrefWidth(360);
    container.setMinWidth(320);
    container.setMaxWidth(420);
    // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the container keeps its preferred height
    // instead of stretching down the row.
    container.setMaxHeight(Double.NEGATIVE_INFINITY);
    return container;
  }

  // ── Table helpers ─────────────────────────────────────────────────────────

  private void installDoubleClickToEdit() {
    // Replaces the table's row factory with plain rows that open a double-clicked item in the
    // form. The empty-row check skips the filler rows below the last item.
    tableView.setRowFactory(tv -> {
      TableRow<AcessorioRow> row = new TableRow<>();
      row.setOnMouseClicked(ev -> {
        if (ev.getClickCount() == 2 && !row.isEmpty()) {
          // Selecting first makes the highlighted row match the item being edited.
          tableView.getSelectionModel().select(row.getItem());
          onEditar(tableView.getSelectionModel().getSelectedItem());
        }
      });
      return row;
    });
  }

  /**
   * Copies every entity field into a new, unattached row object.
   */
  private AcessorioRow toRow(Acessorio a) {
    AcessorioRow r = new AcessorioRow();
    r.setId(a.id());
    r.descricaoProperty().set(a.descricao());
    r.valorProperty().set(a.valor());
    r.setUnidade(a.unidade());
    return r;
  }

  /**
   * A null result means validation or saving has already shown its message, and the form stays
   * editable for correction.
   */
  private void salvar() {
    Acessorio saved = formCard.salvar();
    if (saved == null) return;
    AcessorioRow row = toRow(saved);
    tableView.getSelectionModel().select(row);
    tablePane.refreshAsync();
    // Avisa os demais componentes que a lista de acessórios mudou.
    publisher.publishEvent(new AcessoriosChangedEvent(saved.id()));
    formCard.setEditable(Mode.NONE);
    formActionsBar.disable(true);
  }

  // ── Form actions ──────────────────────────────────────────────────────────

  private void onNovo() {
    // Clearing the selection keeps the table from highlighting a previously edited row while a new
    // accessory is entered.
    formCard.novo();
    tableView.getSelectionModel().clearSelection();
    formActionsBar.disable(false);
  }

  private void onEditar(AcessorioRow sel) {
    // A null selection is ignored.
    if (sel == null) return;
    formCard.editar(sel);
    formActionsBar.disable(false);
  }

  private void onExcluir(AcessorioRow selected) {
    if (selected == null) return;
    // Nothing happens unless the user confirms deletion of the named accessory.
    if (!Alerts.confirmDelete(this, selected.getDescricao())) return;

    try {
      // The delete runs before the refresh and the event so both see the removal. If it throws,
      // neither runs and the form keeps its state.
      gateway.delete(selected.getId());
      tablePane.refreshAsync();
      publisher.publishEvent(new AcessoriosChangedEvent(selected.getId()));
      formCard.setEditable(Mode.NONE);
      formActionsBar.disable(true);
    } catch (Exception ex) {
      Alerts.showError(this, I18n.get("acessorio.deletionError"), ex);
    }
  }
}
