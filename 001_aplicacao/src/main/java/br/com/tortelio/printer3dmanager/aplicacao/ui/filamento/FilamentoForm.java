package br.com.tortelio.printer3dmanager.aplicacao.ui.filamento;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.Form;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FilamentoTipoPicker;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.HexColorPicker;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MarcaAutoCompleteField;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MarcaIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MoneyField;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.FilamentosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own form instance, so its state isn't shared
 * between screens.
 */
@Component
@Scope("prototype")
public class FilamentoForm extends VBox implements Form<FilamentoRef> {

    private final FilamentoGateway gateway;
    private final MarcaAutoCompleteField marca;
    private final MoneyField valor = new MoneyField();
    private final HexColorPicker corHexadecimal = new HexColorPicker();
    private final FilamentoTipoPicker tipo = new FilamentoTipoPicker();
    private final ApplicationEventPublisher publisher;

    /**
     * Read by onSalvar to choose validation rules. It is set by setEditable and fill, and reset to
     * NONE by clear.
     */
    private Mode mode = Mode.NONE;
    /**
     * Null means the next save creates a new filament; a value means the save keeps that id.
     */
    private UUID editingId;

    public FilamentoForm(FilamentoGateway gateway, ApplicationEventPublisher publisher) {
        super(12);
        this.gateway = gateway;
        this.publisher = publisher;
        // Built in the constructor, not as a field initializer, because its brand supplier needs
        // the injected gateway.
        this.marca = new MarcaAutoCompleteField(gateway::findAllMarcas);
        getStyleClass().addAll("form-card", "form-card-elevated");
        setupLayout();
        // The form starts read-only until the owning pane calls setEditable or fill.
        setEditable(Mode.NONE);
    }

    @Override
    public void setupLayout() {
        marca.setPromptText(I18n.get("filamentoForm.marcaPrompt"));
        corHexadecimal.setHex("#FFFFFF");
        valor.setPromptText(I18n.get("filamentoForm.valorPrompt"));

        marca.getStyleClass().add("form-field");
        valor.getStyleClass().add("form-field");
        tipo.getCombo().getStyleClass().add("form-field");

        var title = new Label(I18n.get("filamentoForm.title"));
        title.getStyleClass().add("form-card-title");
        var subtitle = new Label(I18n.get("filamentoForm.subtitle"));
        subtitle.getStyleClass().add("form-card-subtitle");

        // Inputs are placed in the card body in the order brand, color, price, type.
        var header = CabecalhoIcone.formulario(MarcaIcone.paraSecao("filaments", 20), title, subtitle);
        header.setPadding(new Insets(14, 16, 12, 16));

        var body = new VBox(12,
                labeled(I18n.get("filamentoForm.marcaLabel"), marca),
                corGroup(),
                labeled(I18n.get("filamentoForm.valorLabel"), valor),
                labeled(I18n.get("filamentoForm.tipoLabel"), tipo.getCombo()));
        body.getStyleClass().add("form-card-body");
        body.setPadding(new Insets(14, 16, 16, 16));

        getChildren().setAll(header, body);
        VBox.setVgrow(body, Priority.ALWAYS);
    }


    private Node corGroup() {
        var label = new Label(I18n.get("filamentoForm.corLabel"));
        label.getStyleClass().add("form-label");
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The spacer absorbs the free width, pushing the picker's generic-color checkbox to the
        // right edge of the label row.
        var labelRow = new HBox(8, label, spacer, corHexadecimal.getGenericaCheck());
        labelRow.setAlignment(Pos.CENTER_LEFT);
        var group = new VBox(6, labelRow, corHexadecimal);
        group.getStyleClass().add("form-group");
        return group;
    }

    private Node labeled(String label, Node field) {
        var l = new Label(label);
        l.getStyleClass().add("form-label");
        var group = new VBox(6, l, field);
        group.getStyleClass().add("form-group");
        // Only Controls are stretched to full width; other nodes keep their own sizing.
        if (field instanceof Control control) {
            control.setMaxWidth(Double.MAX_VALUE);
        }
        VBox.setVgrow(field, Priority.NEVER);
        return group;
    }

    @Override
    public void fill(FilamentoRef ref) {
        editingId = ref.id();
        marca.setText(ref.marca());
        corHexadecimal.setValue(ref.corHexadecimal(), ref.corDescricao());
        if (ref.valorKg() != null) {
            // A stored price is written back as BRL currency text in the current locale. A null
            // price leaves the field empty, so validation will require one.
            valor.setText(currencyFormat().format(ref.valorKg()));
        } else {
            valor.clear();
        }
        tipo.setValue(ref.tipo());
        // Loading a record always switches to EDIT, which enables the inputs and skips the
        // duplicate check on save.
        setEditable(Mode.EDIT);
    }

    @Override
    public void clear() {
        editingId = null;
        marca.clear();
        corHexadecimal.setValue("#FFFFFF", I18n.get("filamentoForm.defaultColorDescription"));
        valor.clear();
        tipo.clear();
        // Reloads the brand suggestions so brands saved since the last load are offered.
        marca.reloadCatalogo();
        // Only the mode is reset; the inputs' disabled state is left as it was, so callers follow
        // with setEditable.
        mode = Mode.NONE;
    }

    @Override
    public void setEditable(Mode mode) {
        var editable = mode != Mode.NONE;
        marca.setDisable(!editable);
        corHexadecimal.setDisable(!editable);
        valor.setDisable(!editable);
        tipo.getCombo().setDisable(!editable);
        this.mode = mode;
    }

    @Override
    public boolean onSalvar() {
        // validateForm returns an empty string when every check passes, so any non-blank text is
        // an error message.
        var error = validateForm(mode);
        if (StringUtils.isNoneBlank(error)) {
            Alerts.showWarningValidacao(this, error);
            return false;
        }
        try {
            var domain = toDomain(editingId);
            gateway.save(domain);
            // The event carries the saved entity's id so listeners can react to the change.
            publisher.publishEvent(new FilamentosChangedEvent(domain.id()));
            clear();
            setEditable(Mode.NONE);
            Alerts.showSuccess(this, I18n.get("filamentoForm.saveSuccessTitle"),
                    I18n.get("filamentoForm.saveSuccessMessage"));
            return true;
        } catch (Exception ex) {
            // On failure the inputs, mode and editingId are kept, so the user can retry without
            // retyping.
            Alerts.showError(this, I18n.get("filamentoForm.saveError"), ex);
            return false;
        }
    }

    @Override
    public String validateForm(Mode mode) {
        var nomeMarca = marca.getText().trim();
        if (nomeMarca.isEmpty()) return I18n.get("filamentoForm.marcaRequired");
        if (corHexadecimal.getHex().isEmpty()) return I18n.get("filamentoForm.corRequired");
        if (valor.getValue() == null) return I18n.get("filamentoForm.valorRequired");
        if (valor.getValue().signum() <= 0) return I18n.get("filamentoForm.valorGreaterThanZero");
        if (tipo.getValue() == null) return I18n.get("filamentoForm.tipoRequired");
        // The duplicate query runs only in NEW mode for a brand that already exists, compared
        // without regard to case. It then asks whether that brand with the same hex color is
        // already stored. Edits are never checked for duplicates.
        var jaExiste = gateway.findAllMarcas().stream().anyMatch(m -> m.equalsIgnoreCase(nomeMarca));
        if (jaExiste && (mode == Mode.NEW)) {
            var duplicado = gateway.existsByMarcaAndCor(nomeMarca, corHexadecimal.getHex());
            if (duplicado) {
                return I18n.get("filamentoForm.duplicate");
            }
        }
        return "";
    }

    public Filamento toDomain(UUID id) {
        // A null id takes the Filamento.novo path; otherwise Filamento.comId keeps the given id.
        // Both receive the brand trimmed, as validation compared it.
        if (id == null)
            return Filamento.novo(marca.getText().trim(), valor.getValue(), corHexadecimal.getHex(),
                    corHexadecimal.getDescricao(), tipo.getValue());
        return Filamento.comId(id, marca.getText().trim(), valor.getValue(), corHexadecimal.getHex(),
                corHexadecimal.getDescricao(), tipo.getValue());
    }

    private static NumberFormat currencyFormat() {
        var format = NumberFormat.getCurrencyInstance(I18n.getLocale());
        // The currency is fixed to BRL whatever the locale; the locale only decides symbol
        // placement and separators.
        format.setCurrency(Currency.getInstance("BRL"));
        return format;
    }


}
