/*
 * Edits one accessory's description, unit and price in a card whose fields stay disabled until
 * novo(), editar() or fill() moves the mode away from NONE. The loaded entity's id is held in
 * editingId and the current mode in mode. onSalvar validates the fields and builds the domain
 * object, using that id in EDIT mode or a fresh random UUID otherwise. It then saves the object
 * through the gateway and publishes AcessoriosChangedEvent. Leaving editing through
 * setEditable(NONE), cancelar() or a successful save always resets the fields to empty, R$ 0,00
 * and UN.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.Form;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MoneyField;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.AcessoriosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * With Spring's prototype scope, every injection point gets its own card instance with its own
 * field state.
 */
@Component
@Scope("prototype")
public class AcessorioFormCard extends VBox implements Form<Acessorio> {

  private final AcessorioGateway gateway;
  private final ApplicationEventPublisher publisher;

  private final TextField descricao = new TextField();
  private final MoneyField valor = new MoneyField();
  private final ComboBox<Unidade> unidade = new ComboBox<>();

  /**
   * Id of the accessory being edited, or null for a new entry. clear() nulls it, but onSalvar sets
   * it again to the saved id so that salvar() can reload the stored entity.
   */
  private UUID editingId;
  /**
   * Read by onSalvar to choose between keeping editingId and generating a new id.
   */
  private Mode mode = Mode.NONE;

  public AcessorioFormCard(AcessorioGateway gateway, ApplicationEventPublisher publisher) {
    super(10);
    this.gateway = Objects.requireNonNull(gateway, "gateway é obrigatório");
    this.publisher = Objects.requireNonNull(publisher, "publisher é obrigatório");

    getStyleClass().addAll("app-form-card", "form-card");
    setPadding(Insets.EMPTY);

    setupLayout();
    // The card starts disabled and cleared until the host calls novo, editar or fill.
    setEditable(Mode.NONE);
  }

  @Override
  public void setupLayout() {
    Label title = new Label(I18n.get("accessorioFormCard.title"));
    title.getStyleClass().add("form-card-title");

    Label subtitle = new Label(I18n.get("accessorioFormCard.subtitle"));
    subtitle.getStyleClass().add("form-card-subtitle");

    HBox header = CabecalhoIcone.formulario(BootstrapIcons.PUZZLE, title, subtitle);
    header.setPadding(new Insets(14));

    VBox body = new VBox(10, buildFormCard());
    body.getStyleClass().add("form-card-body");
    body.setPadding(new Insets(14));

    getChildren().addAll(header, body);
    VBox.setVgrow(body, Priority.ALWAYS);
  }

  private Node buildFormCard() {
    descricao.setPromptText(I18n.get("accessorioFormCard.descricaoPrompt"));
    descricao.getStyleClass().add("form-field");

    valor.setPromptText(I18n.get("accessorioFormCard.valorPrompt"));
    valor.getStyleClass().add("form-field");

    // UN is the default here and also the fallback that clear, editar and fill use for a missing
    // unit.
    unidade.getItems().setAll(Unidade.values());
    unidade.getSelectionModel().select(Unidade.UN);
    unidade.setPromptText(I18n.get("accessorioFormCard.unidadePlaceholder"));
    unidade.getStyleClass().add("form-field");

    return new VBox(
        10,
        labeled(I18n.get("accessorioFormCard.descricaoLabel"), descricao),
        labeled(I18n.get("accessorioFormCard.unidadeLabel"), unidade),
        labeled(I18n.get("accessorioFormCard.valorLabel"), valor)
    );
  }

  /**
   * Stacks a caption over a control. A max width of Double.MAX_VALUE lets the control stretch to
   * the card's width instead of staying at its preferred width.
   */
  private Node labeled(String label, Control field) {
    Label l = new Label(label);
    l.getStyleClass().add("form-label");

    VBox box = new VBox(6, l, field);
    box.getStyleClass().add("form-group");

    field.setMaxWidth(Double.MAX_VALUE);
    VBox.setVgrow(field, Priority.NEVER);
    return box;
  }

  public void novo() {
    clear();
    setEditable(Mode.NEW);
  }

  /**
   * Loads a table row. A null row, or a row without an id, is ignored and the form keeps its
   * previous state. The price is shown as a whole number of cents, and a null unit falls back to
   * UN.
   */
  public void editar(AcessorioRow row) {
    if (row == null || row.getId() == null) {
      return;
    }
    clear();
    this.editingId = row.getId();
    this.descricao.setText(safe(row.getDescricao()));
    BigDecimal v = row.valorProperty().get();
    if (v == null) {
      // A null price is displayed the same way clear() displays it.
      this.valor.setText("R$ 0,00");
    } else {
      // DOWN: trunca sem arredondar — 0.066667 vira "6", não "7".
      String digits = v.movePointRight(2).setScale(0, RoundingMode.DOWN).toPlainString();
      this.valor.setText(digits);
    }
    this.unidade.getSelectionModel().select(row.unidadeProperty().get() == null ? Unidade.UN : row.unidadeProperty().get());
    setEditable(Mode.EDIT);
  }

  @Override
  public void fill(Acessorio acessorio) {
    if (acessorio == null || acessorio.id() == null) {
      return;
    }
    clear();
    this.editingId = acessorio.id();
    this.descricao.setText(safe(acessorio.descricao()));
    if (acessorio.valor() == null) {
      this.valor.setText("R$ 0,00");
    } else {
      // This is the same cents conversion as in editar: 12.345 moves to 1234.5 and is truncated to
      // "1234".
      String digits = acessorio.valor().movePointRight(2).setScale(0, RoundingMode.DOWN).toPlainString();
      this.valor.setText(digits);
    }
    this.unidade.getSelectionModel().select(acessorio.unidade() == null ? Unidade.UN : acessorio.unidade());
    setEditable(Mode.EDIT);
  }

  /**
   * Returns null when validation or saving fails, so callers can keep the form open. On success,
   * onSalvar has already cleared the fields but kept the saved id in editingId. When that id is
   * non-null, the entity is reread from the gateway instead of being rebuilt from the now-empty
   * fields.
   */
  public Acessorio salvar() {
    if(!onSalvar()) {
      return null;
    }

    if (Objects.nonNull(editingId)) {
      return gateway.findById(editingId).get();
    }

    return Acessorio.novo(this.descricao.getText().trim(), this.valor.getValue(), this.unidade.getValue());
  }

  @Override
  public boolean onSalvar() {
    // Validation runs before any gateway call, and the message of the first rule that fails is
    // shown as a warning.
    String validation = validateForm(mode);

    if (validation != null) {
      Alerts.showWarningValidacao(this, validation);

      return false;
    }

    try {
      // EDIT keeps the loaded id, so the gateway overwrites that accessory. NEW or any other mode
      // gets a new random id.
      UUID id = this.mode == Mode.EDIT ? this.editingId : UUID.randomUUID();
      Acessorio domain = new Acessorio(id, descricao.getText().trim(), valor.getValue(), unidade.getValue());
      Acessorio saved = gateway.save(domain);
      publisher.publishEvent(new AcessoriosChangedEvent(saved.id()));
      clear();
      setEditable(Mode.NONE);
      Alerts.showSuccess(this, "Acessório salvo", "Acessório salvo com sucesso.");
      // This assignment comes after clear() and setEditable(NONE), which both null editingId, so
      // salvar() still sees the saved id.
      this.editingId = saved.id();
      return true;
    } catch (Exception ex) {
      Alerts.showErrorSalvar(ex);
      return false;
    }
  }

  @Override
  public String validateForm(Mode mode) {
    if(this.descricao.getText() == null || this.descricao.getText().trim().isEmpty()) {
      return I18n.get("acessorio.descricaoRequired");
    }

    if(this.unidade.getValue() == null) {
      return I18n.get("acessorio.unidadeRequired");
    }

    if(this.valor.getValue() == null) {
      return I18n.get("acessorio.valorRequired");
    }

    if(this.valor.getValue().signum() <= 0) {
      return I18n.get("acessorio.valorGreaterThanZero");
    }

    return null;
  }

  public void cancelar() {
    clear();
    setEditable(Mode.NONE);
  }

  @Override
  public void clear() {
    descricao.clear();
    valor.setText("R$ 0,00");
    unidade.getSelectionModel().select(Unidade.UN);
    editingId = null;
  }

  /**
   * Disabling also clears the form, so switching to NONE discards unsaved input and editingId.
   */
  @Override
  public void setEditable(Mode mode) {
    boolean editable = mode != Mode.NONE;

    if (!editable) {
      clear();
    }

    descricao.setDisable(!editable);
    unidade.setDisable(!editable);
    valor.setDisable(!editable);

    this.mode = mode;
  }

  private static String safe(String s) {
    return s == null ? "" : s;
  }
}
