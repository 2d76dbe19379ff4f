/*
 * Edits a single packaging record (Embalagem) and saves it through EmbalagemGateway. The owner
 * calls novo(), editar()/fill() or cancelar() to switch the card between Mode.NEW, Mode.EDIT and
 * Mode.NONE. setEditable() stores that mode and enables or disables every field. A save runs
 * validateForm(), builds a new Embalagem from the field texts, persists it, publishes an
 * EmbalagensChangedEvent and resets the card. editingId then carries the saved id so salvar() can
 * read the record back.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.Form;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.CabecalhoIcone;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MoneyField;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.EmbalagensChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;

import java.util.UUID;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new card, with its own field state, for every injection
 * point.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class EmbalagemFormCard extends VBox implements Form<Embalagem> {

    private final EmbalagemGateway gateway;
    private final ApplicationEventPublisher publisher;

    private final TextField descricao = new TextField();
    private final MoneyField valor = new MoneyField();

    private final TextField larguraMilimetros = new TextField();
    private final TextField alturaMilimetros = new TextField();
    private final TextField comprimentoMilimetros = new TextField();

    private final TextField material = new TextField();

    /**
     * Id of the record loaded by fill(). onSalvar() reuses it only in Mode.EDIT and afterwards
     * overwrites it with the saved id. clear() sets it back to null.
     */
    private UUID editingId;
    private Mode mode = Mode.NONE;

    public EmbalagemFormCard(EmbalagemGateway gateway, ApplicationEventPublisher publisher) {
        super(10);
        this.gateway = java.util.Objects.requireNonNull(gateway, "gateway é obrigatório");
        this.publisher = java.util.Objects.requireNonNull(publisher, "publisher é obrigatório");

        getStyleClass().addAll("app-form-card", "form-card");
        setPadding(Insets.EMPTY);
        setupLayout();
        // The card starts empty with every field disabled until novo() or fill() is called.
        setEditable(Mode.NONE);
    }

    @Override
    public void setupLayout() {
        Label sectionTitle = new Label(I18n.get("embalagemFormCard.title"));
        sectionTitle.getStyleClass().add("form-card-title");
        Label sectionSub = new Label(I18n.get("embalagemFormCard.subtitle"));
        sectionSub.getStyleClass().add("form-card-subtitle");

        HBox header = CabecalhoIcone.formulario(BootstrapIcons.BOX, sectionTitle, sectionSub);
        header.setPadding(new Insets(14, 14, 14, 14));

        VBox body = new VBox(10, buildFormCard());
        body.getStyleClass().add("form-card-body");
        body.setPadding(new Insets(14));
        getChildren().addAll(header, body);
        VBox.setVgrow(body, Priority.ALWAYS);
    }

    private Node buildFormCard() {
        // Descrição
        descricao.setPromptText(I18n.get("embalagemFormCard.descricaoPrompt"));
        descricao.getStyleClass().add("form-field");

        // Valor (máscara de moeda)
        valor.setPromptText(I18n.get("embalagemFormCard.valorPrompt"));
        valor.getStyleClass().add("form-field");

        // Dimensões
        larguraMilimetros.setPromptText(I18n.get("embalagemFormCard.larguraPrompt"));
        alturaMilimetros.setPromptText(I18n.get("embalagemFormCard.alturaPrompt"));
        comprimentoMilimetros.setPromptText(I18n.get("embalagemFormCard.comprimentoPrompt"));

        larguraMilimetros.getStyleClass().add("form-field");
        alturaMilimetros.getStyleClass().add("form-field");
        comprimentoMilimetros.getStyleClass().add("form-field");

        material.setPromptText(I18n.get("embalagemFormCard.materialPrompt"));
        material.getStyleClass().add("form-field");

        return new VBox(10,
                labeled(I18n.get("embalagemFormCard.descricaoLabel"), descricao),
                labeled(I18n.get("embalagemFormCard.valorLabel"), valor),
                labeled(I18n.get("embalagemFormCard.larguraLabel"), larguraMilimetros),
                labeled(I18n.get("embalagemFormCard.alturaLabel"), alturaMilimetros),
                labeled(I18n.get("embalagemFormCard.comprimentoLabel"), comprimentoMilimetros),
                labeled(I18n.get("embalagemFormCard.materialLabel"), material)
        );
    }

    private Node labeled(String label, javafx.scene.control.Control field) {
        Label l = new Label(label);
        l.getStyleClass().add("form-label");
        VBox box = new VBox(6, l, field);
        box.getStyleClass().add("form-group");
        // An unbounded max width lets each control stretch across the whole group instead of
        // staying at its preferred width.
        field.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(field, Priority.NEVER);
        return box;
    }

    public void novo() {
        clear();
        setEditable(Mode.NEW);
    }

    public void editar(Embalagem embalagem) {
        fill(embalagem);
    }

    @Override
    public void fill(Embalagem embalagem) {
        // A null record or one without id is ignored, and the card keeps its current contents and
        // mode.
        if (embalagem == null || embalagem.id() == null) return;

        // clear() also nulls editingId, so it has to run before the id is assigned.
        clear();
        editingId = embalagem.id();

        descricao.setText(safe(embalagem.descricao()));

        // Valor -> centavos, como o campo monetário espera
        if (embalagem.valor() == null) {
            // A missing value shows the same localized zero text that clear() writes.
            valor.setText(I18n.get("embalagemFormCard.zeroValue"));
        } else {
            // Example: 12.349 becomes 1234.9 after the shift and 1234 after truncation, so the
            // field receives "1234". Rounding DOWN drops the extra digits instead of rounding them
            // up.
            String digits = embalagem.valor()
                    .movePointRight(2) // reais -> centavos
                    .setScale(0, java.math.RoundingMode.DOWN) // descarta frações de centavo
                    .toPlainString();
            valor.setText(digits);
        }

        // Dimensões
        larguraMilimetros.setText(toText(embalagem.larguraMilimetros()));
        alturaMilimetros.setText(toText(embalagem.alturaMilimetros()));
        comprimentoMilimetros.setText(toText(embalagem.comprimentoMilimetros()));

        material.setText(safe(embalagem.material()));

        // Enabling comes last because clear() above does not touch the mode.
        setEditable(Mode.EDIT);
    }

    /**
     * Salva e **retorna o registro persistido** (ou null em caso de erro).
     */
    public Embalagem salvar() {
        // Returns null whenever onSalvar() fails, or when the gateway cannot find the id. The
        // read-back depends on onSalvar() setting editingId after its own reset calls.
        if (!onSalvar()) return null;

        // Lê de volta pelo id do registro salvo
        if (java.util.Objects.nonNull(editingId)) {
            return gateway.findById(editingId).orElse(null);
        }

        return null;
    }

    @Override
    public boolean onSalvar() {
        // Validation has to pass before the parsing below, because parseIntegerOrNull() throws on
        // any text that isIntegerOrBlank() rejects.
        String validation = validateForm(mode);
        if (validation != null) {
            Alerts.showWarningValidacao(this, validation);
            return false;
        }

        try {
            // Any mode other than EDIT, NONE included, gets a newly generated id, so the gateway
            // receives a new record.
            UUID id = (mode == Mode.EDIT) ? editingId : UUID.randomUUID();
            // The last argument is always true, and a blank material becomes null through
            // emptyToNull().
            Embalagem domain = new Embalagem(
                    id,
                    descricao.getText().trim(),
                    // Valor com máscara (reais)
                    valor.getValue(),
                    parseIntegerOrNull(larguraMilimetros.getText()),
                    parseIntegerOrNull(alturaMilimetros.getText()),
                    parseIntegerOrNull(comprimentoMilimetros.getText()),
                    emptyToNull(material.getText()),
                    true
            );

            // The event and editingId use the record that the gateway returns, not the local one.
            Embalagem saved = gateway.save(domain);
            publisher.publishEvent(new EmbalagensChangedEvent(saved.id()));

            // Both calls reset the fields. setEditable(Mode.NONE) also disables them and stores
            // the mode.
            clear();
            setEditable(Mode.NONE);

            Alerts.showSuccess(this, I18n.get("embalagemFormCard.saveSuccessTitle"), I18n.get("embalagemFormCard.saveSuccessMessage"));
            // This must follow clear() and setEditable(), since both null editingId. salvar()
            // reads this id to load the persisted record.
            editingId = saved.id();
            return true;
        } catch (Exception ex) {
            // An exception from building, saving or publishing lands here before the reset, so the
            // fields keep what the user typed.
            Alerts.showError(this, I18n.get("embalagemFormCard.saveError"), ex);
            return false;
        }
    }

    @Override
    public String validateForm(Mode mode) {
        // The checks stop at the first failure and return its localized message. Null means the
        // form is valid. A description of only whitespace counts as empty.
        if (descricao.getText() == null || descricao.getText().trim().isEmpty()) {
            return I18n.get("embalagemFormCard.descricaoRequired");
        }

        // Valor obrigatório e não-negativo
        if (valor.getValue() == null) {
            return I18n.get("embalagemFormCard.valorRequired");
        }
        // Zero passes; only negative amounts are rejected.
        if (valor.getValue().signum() < 0) {
            return I18n.get("embalagemFormCard.valorNonNegative");
        }

        // Dimensões: opcionais, mas se preenchidas devem ser inteiros
        if (!isIntegerOrBlank(larguraMilimetros.getText())) return I18n.get("embalagemFormCard.larguraInteger");
        if (!isIntegerOrBlank(alturaMilimetros.getText())) return I18n.get("embalagemFormCard.alturaInteger");
        if (!isIntegerOrBlank(comprimentoMilimetros.getText())) return I18n.get("embalagemFormCard.comprimentoInteger");

        // material opcional

        return null;
    }

    public void cancelar() {
        clear();
        setEditable(Mode.NONE);
    }

    @Override
    public void clear() {
        descricao.clear();

        // Zera o campo monetário
        valor.setText(I18n.get("embalagemFormCard.zeroValue"));

        // Dimensões
        larguraMilimetros.clear();
        alturaMilimetros.clear();
        comprimentoMilimetros.clear();

        material.clear();
        editingId = null;
    }

    @Override
    public void setEditable(Mode mode) {
        // Every mode except NONE enables the fields. NONE also wipes them and editingId through
        // clear().
        final boolean editable = mode != Mode.NONE;
        if (!editable) {
            clear();
        }

        descricao.setDisable(!editable);

        // Valor segue o mesmo comportamento habilitar/desabilitar
        valor.setDisable(!editable);

        // Dimensões
        larguraMilimetros.setDisable(!editable);
        alturaMilimetros.setDisable(!editable);
        comprimentoMilimetros.setDisable(!editable);

        material.setDisable(!editable);

        // onSalvar() reads the stored mode to decide whether to reuse editingId.
        this.mode = mode;
    }

    // ==== Helpers ====

    private static boolean isIntegerOrBlank(String s) {
        // Blank text counts as valid because the dimensions are optional. Integer.parseInt accepts
        // a leading sign, so "-5" and "+5" pass. "12.5", "12mm" and values beyond the int range,
        // such as "3000000000", fail.
        if (s == null || s.trim().isEmpty()) return true;
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Integer parseIntegerOrNull(String s) {
        // Blank text maps to null. Anything else is trimmed and parsed, and throws
        // NumberFormatException if it is not an int.
        if (s == null || s.trim().isEmpty()) return null;
        return Integer.parseInt(s.trim());
    }

    private static String emptyToNull(String s) {
        return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }

    /**
     * A null dimension shows as an empty field, which parseIntegerOrNull() turns back into null on
     * save.
     */
    private static String toText(Integer v) {
        return v == null ? "" : v.toString();
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
