/*
 * Editable panel for one calculation parameter, used both by ParametrizacaoPane and by
 * NovoParametroModal. A mode field and editingId decide what a save does: fill loads an existing
 * record and switches to EDIT, clearForm resets to NEW, and setEditable locks or unlocks all six
 * inputs. onSalvar validates through validateForm, builds a ParametroCalculo, saves it via the
 * gateway, publishes ParametroChangedEvent and locks the form again. parseBigDecimal is shared by
 * validation and saving, so both accept the same number text.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.parametros;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.Form;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.ParametroChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;

import java.math.BigDecimal;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new form for every injection or lookup, so each holder has
 * its own field values.
 */
@Component
@Scope("prototype")
public class ParametroForm extends VBox implements Form<ParametroCalculo> {

    private final ParametroCalculoGateway gateway;
    private final ApplicationEventPublisher publisher;

    private final ComboBox<ParametroCodigo> codigo = new ComboBox<>();
    private final TextField nomeParametro = new TextField();
    private final ComboBox<ParametroTipo> tipo = new ComboBox<>();
    private final ComboBox<GrupoParametroCalculo> categoriaParametroComboBox = new ComboBox<>();
    private final TextField valor = new TextField();
    private final CheckBox isDefaultCheck = new CheckBox();

    /**
     * Id of the record loaded by fill; onSalvar reads it only in EDIT mode.
     */
    private UUID editingId = null;

    /**
     * Last mode set; onSalvar reads it to choose between reusing editingId and generating a new
     * id.
     */
    private Mode mode = Mode.NONE;

    public ParametroForm(ParametroCalculoGateway gateway, ApplicationEventPublisher publisher) {
        super(10);
        this.gateway = gateway;
        this.publisher = publisher;

        getStyleClass().addAll("app-form-card", "form-card");
        setPadding(Insets.EMPTY);

        // Builds the header and fields once; later calls only change their values and disabled
        // state.
        setupLayout();
    }

    @Override
    public void setupLayout() {
        // Cabeçalho com ícone
        Label title = new Label(I18n.get("parametroForm.title"));
        title.getStyleClass().add("form-card-title");
        Label subtitle = new Label(I18n.get("parametroForm.subtitle"));
        subtitle.getStyleClass().add("form-card-subtitle");
        HBox header = CabecalhoIcone.formulario(BootstrapIcons.SLIDERS, title, subtitle);
        header.setPadding(new Insets(14, 14, 14, 14));

        VBox body = new VBox(10, buildFormCard());
        body.getStyleClass().add("form-card-body");
        body.setPadding(new Insets(14));
        getChildren().addAll(header, body);
        VBox.setVgrow(body, Priority.ALWAYS);
    }

    private Node buildFormCard() {
        // Each combo box lists every constant of its enum, in declaration order.
        codigo.getItems().setAll(ParametroCodigo.values());
        codigo.setPromptText(I18n.get("parametroForm.selectPrompt"));
        codigo.getStyleClass().add("form-field");

        nomeParametro.setPromptText(I18n.get("parametroForm.descricaoPrompt"));
        nomeParametro.getStyleClass().add("form-field");

        categoriaParametroComboBox.getItems().setAll(GrupoParametroCalculo.values());
        categoriaParametroComboBox.setPromptText(I18n.get("parametroForm.selectPrompt"));
        categoriaParametroComboBox.getStyleClass().add("form-field");

        tipo.getItems().setAll(ParametroTipo.values());
        tipo.setPromptText(I18n.get("parametroForm.selectPrompt"));
        tipo.getStyleClass().add("form-field");

        valor.setPromptText(I18n.get("parametroForm.valorPrompt"));
        valor.setTextFormatter(decimalFormatter());
        valor.getStyleClass().add("form-field");

        isDefaultCheck.setText(I18n.get("parametroForm.defaultCheck"));
        isDefaultCheck.setWrapText(true);

        return new VBox(10,
            labeled(I18n.get("parametroForm.codigoLabel"), codigo),
            labeled(I18n.get("parametroForm.descricaoLabel"), nomeParametro),
            labeled(I18n.get("parametroForm.categoriaLabel"), categoriaParametroComboBox),
            labeled(I18n.get("parametroForm.tipoLabel"), tipo),
            labeled(I18n.get("parametroForm.valorLabel"), valor),
            isDefaultCheck
        );
    }

    private Node labeled(String label, Node field) {
        Label l = new Label(label);
        l.getStyleClass().add("form-label");
        VBox box = new VBox(6, l, field);
        box.getStyleClass().add("form-group");
        // Controls are allowed to stretch to the group's width; other nodes keep their own
        // maximum.
        if (field instanceof Control c) c.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(field, Priority.NEVER);
        return box;
    }

    @Override
    public void clear() {
        // Resets the inputs only; unlike clearForm it keeps editingId and mode and does not remove
        // the is-invalid style.
        codigo.getSelectionModel().clearSelection();
        nomeParametro.clear();
        tipo.getSelectionModel().clearSelection();
        categoriaParametroComboBox.getSelectionModel().clearSelection();
        valor.clear();
        isDefaultCheck.setSelected(false);
    }

    @Override
    public void setEditable(Mode mode) {
        // NEW and EDIT unlock the fields the same way; only NONE disables them.
        boolean editable = mode != Mode.NONE;
        codigo.setDisable(!editable);
        nomeParametro.setDisable(!editable);
        tipo.setDisable(!editable);
        categoriaParametroComboBox.setDisable(!editable);
        valor.setDisable(!editable);
        isDefaultCheck.setDisable(!editable);

        this.mode = mode;
    }

    @Override
    public boolean onSalvar() {
        String validation = validateForm(Mode.NEW);
        if (validation != null) {
            Alerts.showWarningValidacao(this, validation);
            return false;
        }
        
        try {
            // A save in any mode other than EDIT always gets a fresh random id, so it never reuses
            // a stale editingId.
            UUID id = mode == Mode.EDIT ? editingId : UUID.randomUUID();
            boolean isDefault = isDefaultCheck.isSelected();

            // An empty value field is saved as a null value, which validateForm allows only when
            // the default box is unchecked.
            BigDecimal v = null;
            String raw = valor.getText() == null ? "" : valor.getText().trim();
            if (!raw.isEmpty()) {
                v = parseBigDecimal(raw);
            }
            
            GrupoParametroCalculo cat = categoriaParametroComboBox.getSelectionModel().getSelectedItem();
            ParametroCalculo parametro = new ParametroCalculo(id, codigo.getValue(), nomeParametro.getText().trim(),
                                                              tipo.getValue(), v, isDefault, cat);
            ParametroCalculo saved = gateway.save(parametro);
            
            // The event uses the id returned by the gateway rather than the one built here.
            publisher.publishEvent(new ParametroChangedEvent(saved.id()));
            
            // Clearing before locking matters: clearForm leaves mode at NEW, and setEditable then
            // sets it to NONE.
            clearForm();
            setEditable(Mode.NONE);
            
            Alerts.showSuccess(this, I18n.get("parametroForm.saveSuccessTitle"), I18n.get("parametroForm.saveSuccessMessage"));
            return true;
            
        } catch (Exception ex) {
            // Failures from building, saving or publishing show an error and keep the user's
            // input, since clearing only happens after those steps succeed.
            Alerts.showError(this, I18n.get("parametroForm.saveError"), ex);
            return false;
        }
    }
    
    @Override
    public String validateForm(Mode mode) {
        // Checks run in field order and the first failure's message is returned; null means the
        // form is valid.
        if (codigo.getValue() == null) {
            return I18n.get("parametroForm.codigoRequired");
        }
        if (nomeParametro.getText().trim().isEmpty()) {
            return I18n.get("parametroForm.descricaoRequired");
        }
        
        if (categoriaParametroComboBox.getSelectionModel().getSelectedItem() == null) {
            return I18n.get("parametroForm.categoriaRequired");
        }
        if (tipo.getValue() == null) {
            return I18n.get("parametroForm.tipoRequired");
        }
        
        String raw = valor.getText() == null ? "" : valor.getText().trim();
        // A value is required only for a parameter marked as default.
        if (isDefaultCheck.isSelected() && raw.isEmpty()) {
            return I18n.get("parametroForm.defaultValueRequired");
        }
        
        if (!raw.isEmpty()) {
            try {
                // Parsing uses the same routine as onSalvar, so any text that passes here converts
                // the same way on save.
                parseBigDecimal(raw);
            } catch (Exception e) {
                return I18n.get("parametroForm.valorInvalid");
            }
        }
        return null;
    }
    
    private TextFormatter<?> decimalFormatter() {
        return null;
    }

    private BigDecimal parseBigDecimal(String s) {
        // Spaces are removed; when a comma is present it is taken as the decimal separator and
        // dots as grouping, so '1.234,56' becomes '1234.56', while '1.5' without a comma stays as
        // is. '1,2,3' turns into '1.2.3', which BigDecimal rejects with NumberFormatException.
        String cleaned = s.trim().replace(" ", "");
        if (cleaned.contains(",")) {
            cleaned = cleaned.replace(".", "").replace(",", ".");
        }
        return new BigDecimal(cleaned);
    }

    public void clearForm() {
        // Unlike clear, this also forgets the loaded record, drops the is-invalid style and sets
        // mode to NEW without changing which fields are disabled, so callers follow it with
        // setEditable.
        codigo.getSelectionModel().select(null);
        nomeParametro.clear();
        tipo.getSelectionModel().select(null);
        valor.clear();
        isDefaultCheck.setSelected(false);

        editingId = null;
        valor.getStyleClass().remove("is-invalid");
        
        categoriaParametroComboBox.getSelectionModel().select(null);
        
        editingId = null;
        mode = Mode.NEW;
    }
    
    @Override
    public void fill(ParametroCalculo p) {
        // A null record leaves the form untouched.
        if (p == null) return;
        clear();
        // Stored so a later save in EDIT mode keeps this record's id.
        editingId = p.id();

        codigo.getSelectionModel().select(p.codigo());
        nomeParametro.setText(p.descricao());
        tipo.getSelectionModel().select(p.tipo());
        // stripTrailingZeros plus toPlainString shows 2.50 as '2.5' and 1E+2 as '100', text that
        // parseBigDecimal reads back unchanged because it has no comma.
        valor.setText(p.valor() == null ? "" : p.valor().stripTrailingZeros().toPlainString());
        isDefaultCheck.setSelected(p.isDefault());
        categoriaParametroComboBox.setValue(p.grupo());

        // Após popular, trata estado editável
        setEditable(Mode.EDIT);
    }
}
