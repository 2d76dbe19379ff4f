/*
 * Builds a JavaFX form for creating a new client or editing an existing one, with general data,
 * one or more contact cards, an optional address and notes. The constructor only wires the
 * controls, so init must be called before the pane is shown: it resets every field, fills them
 * from the given client (or from defaults when it is null), and then builds the layout. On save,
 * the field values are collected into ClienteFormData and validated; if they pass, the create or
 * update use case runs on a background thread. The fields editing, editingAddress and
 * preservedAddresses carry the edit context from init to save, and the callbacks report the
 * outcome to the caller.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.cliente;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FormActionsBar;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.Endereco;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.usecase.cliente.AlterarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.CadastrarClienteUseCase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring hand out a new instance per lookup, so each form keeps its own
 * field values and callbacks.
 */
@Component
@Scope("prototype")
public class ClienteFormPane extends BorderPane {

    private final CadastrarClienteUseCase cadastrarUseCase;
    private final AlterarClienteUseCase alterarUseCase;

    private final ComboBox<TipoPessoa> tipoPessoa = new ComboBox<>();
    private final TextField nome = field("cliente.form.namePrompt");
    private final TextField documento = field("cliente.form.documentPromptCpf");
    private final TextField razaoSocial = field("cliente.form.corporateNamePrompt");
    private final TextField inscricaoEstadual = field("cliente.form.stateRegistrationPrompt");
    private final TextArea observacao = new TextArea();

    private final VBox contatosBox = new VBox(10);
    private final List<ContatoFormCard> contatoCards = new ArrayList<>();
    private final ToggleGroup grupoPrincipais = new ToggleGroup();

    private final CheckBox informarEndereco = new CheckBox(I18n.get("cliente.address.enable"));
    private final GridPane enderecoGrid = new GridPane();
    private final TextField cep = field("cliente.address.postcodePrompt");
    private final TextField logradouro = field("cliente.address.streetPrompt");
    private final TextField numero = field("cliente.address.numberPrompt");
    private final TextField complemento = field("cliente.address.complementPrompt");
    private final TextField bairro = field("cliente.address.districtPrompt");
    private final TextField cidade = field("cliente.address.cityPrompt");
    private final TextField uf = field("cliente.address.statePrompt");
    private final TextField pais = field("cliente.address.countryPrompt");

    private final Label formError = new Label();
    private final FormActionsBar actions = new FormActionsBar();

    /**
     * Null means create mode; otherwise it holds the client being edited, whose id is sent to the
     * update use case.
     */
    private Cliente editing;
    /**
     * Only the client's first address is editable; its id is reused on save so that address is
     * updated rather than added again.
     */
    private Endereco editingAddress;
    /**
     * Addresses after the first, passed through unchanged in ClienteFormData so saving does not
     * drop them.
     */
    private List<Endereco> preservedAddresses = List.of();
    /**
     * The callbacks default to no-ops, and the setters swap null back to a no-op, so save and
     * cancel can call them without null checks.
     */
    private Runnable onBack = () -> {
    };
    private Runnable onSaved = () -> {
    };

    private Consumer<Cliente> onSavedCliente = c -> {
    };

    public ClienteFormPane(CadastrarClienteUseCase cadastrarUseCase, AlterarClienteUseCase alterarUseCase) {
        this.cadastrarUseCase = Objects.requireNonNull(cadastrarUseCase);
        this.alterarUseCase = Objects.requireNonNull(alterarUseCase);
        configureControls();
    }

    /**
     * Clears the fields before filling them, so a reused instance holds no contacts or address
     * left from an earlier call. A new client starts as PESSOA_FISICA with one blank contact.
     */
    public void init(Cliente cliente) {
        this.editing = cliente;
        this.editingAddress = null;
        this.preservedAddresses = List.of();
        clearFields();
        if (cliente == null) {
            tipoPessoa.setValue(TipoPessoa.PESSOA_FISICA);
            addContato(null);
        } else {
            tipoPessoa.setValue(cliente.tipoPessoa());
            nome.setText(cliente.nome());
            documento.setText(cliente.cpfCnpj());
            razaoSocial.setText(cliente.razaoSocial());
            inscricaoEstadual.setText(cliente.inscricaoEstadual());
            observacao.setText(cliente.observacao());
            cliente.contatos().forEach(this::addContato);
            if (!cliente.enderecos().isEmpty()) {
                editingAddress = cliente.enderecos().get(0);
                // Example: with three addresses, the first fills the address fields and the copy
                // of subList(1, 3) keeps the other two for save.
                preservedAddresses = cliente.enderecos().size() > 1 ? List.copyOf(cliente.enderecos().subList(1, cliente.enderecos().size())) : List.of();
                loadAddress(editingAddress);
            }
        }
        // Called directly because setValue does not fire the listener when the value is unchanged,
        // which would leave the prompt stale.
        updateDocumentPrompt();
        // The layout is built here, after the fields are filled, so the header can choose its
        // title from editing.
        buildUi();
    }

    public void setOnBack(Runnable onBack) {
        this.onBack = onBack == null ? () -> {
        } : onBack;
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved == null ? () -> {
        } : onSaved;
    }

    public void setOnSavedCliente(Consumer<Cliente> onSavedCliente) {
        this.onSavedCliente = onSavedCliente == null ? c -> {
        } : onSavedCliente;
    }

    private void configureControls() {
        tipoPessoa.getItems().setAll(TipoPessoa.values());
        tipoPessoa.setButtonCell(personCell());
        tipoPessoa.setCellFactory(list -> personCell());
        tipoPessoa.getStyleClass().add("form-field");
        tipoPessoa.valueProperty().addListener((obs, old, value) -> updateDocumentPrompt());

        informarEndereco.getStyleClass().add("form-checkbox");
        // Visible and managed are toggled together so the hidden address grid takes no layout
        // space.
        informarEndereco.selectedProperty().addListener((obs, old, selected) -> {
            enderecoGrid.setVisible(selected);
            enderecoGrid.setManaged(selected);
        });
        observacao.setPromptText(I18n.get("cliente.form.notesPrompt"));
        observacao.getStyleClass().add("form-field");
        observacao.setPrefRowCount(3);
        actions.getCancelar().setOnAction(e -> cancel());
        actions.getSalvar().setOnAction(e -> save());
        // Re-enables the action bar; save disables it while a task is running.
        actions.disable(false);
        formError.getStyleClass().add("cliente-validation-error");
        formError.setWrapText(true);
        hideFormError();
    }

    private void buildUi() {
        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().setAll("page-root-dark", "cliente-form-root");

        setTop(header());

        // The cards are capped at 980 px and centred, so on wide windows they don't stretch edge
        // to edge.
        VBox cards = new VBox(14, generalCard(), contactsCard(), addressCard(), notesCard());
        cards.setMaxWidth(980);
        StackPane centered = new StackPane(cards);
        centered.setAlignment(Pos.TOP_CENTER);
        centered.setPadding(new Insets(16, 10, 18, 0));

        ScrollPane scroll = new ScrollPane(centered);
        // Fitting to width with no horizontal bar makes the cards follow the viewport width; only
        // vertical scrolling remains.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("edge-to-edge");
        setCenter(scroll);
        setBottom(actions.getBar());
    }

    private Node header() {
        Label title = new Label(I18n.get(editing == null ? "cliente.form.newTitle" : "cliente.form.editTitle"));
        title.getStyleClass().add("page-section-title");

        Label subtitle = new Label(I18n.get("cliente.form.subtitle"));
        subtitle.getStyleClass().add("page-section-subtitle");

        BorderPane header = new BorderPane();
        header.getStyleClass().addAll("page-section-header", "page-section-header-default");
        header.setLeft(new VBox(2, title, subtitle));
        return header;

    }

    /**
     * The person-type group is held between 190 and 210 px, while the name group takes all
     * remaining row width.
     */
    private Node generalCard() {
        VBox personTypeGroup = group("cliente.form.personType", tipoPessoa);
        personTypeGroup.setMinWidth(190);
        personTypeGroup.setPrefWidth(210);
        personTypeGroup.setMaxWidth(210);
        HBox.setHgrow(personTypeGroup, Priority.NEVER);

        VBox nameGroup = group("cliente.form.name", nome);
        nameGroup.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(nameGroup, Priority.ALWAYS);

        HBox first = row(personTypeGroup, nameGroup);

        HBox second = row(
                group("cliente.form.document", documento),
                group("cliente.form.corporateName", razaoSocial),
                group("cliente.form.stateRegistration", inscricaoEstadual)
        );
        return card("cliente.form.generalSection", new VBox(12, first, second));
    }

    private Node contactsCard() {
        Button add = new Button(I18n.get("cliente.contact.add"), new FontIcon(BootstrapIcons.PLUS));
        add.getStyleClass().add("app-button-new");
        add.setOnAction(e -> addContato(null));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(8, sectionTitle("cliente.form.contactsSection"), spacer, add);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        // The form-level error label sits inside the contacts card, below the contact list.
        VBox content = new VBox(10, toolbar, contatosBox, formError);
        content.setPadding(new Insets(14));
        content.getStyleClass().add("form-card");
        return content;
    }

    /**
     * Lays the address fields on a six-column grid, each column 100/6 ≈ 16.67% wide. Row 0 holds
     * postcode (col 0), street (cols 1–3) and number (col 4). Row 1 holds complement (0–1),
     * district (2–3) and city (4–5). Row 2 holds state (0) and country (1–2).
     */
    private Node addressCard() {
        enderecoGrid.getChildren().clear();
        enderecoGrid.getColumnConstraints().clear();
        enderecoGrid.setHgap(12);
        enderecoGrid.setVgap(10);
        addAddress(0, 0, "cliente.address.postcode", cep, 1);
        addAddress(1, 0, "cliente.address.street", logradouro, 3);
        addAddress(4, 0, "cliente.address.number", numero, 1);
        addAddress(0, 1, "cliente.address.complement", complemento, 2);
        addAddress(2, 1, "cliente.address.district", bairro, 2);
        addAddress(4, 1, "cliente.address.city", cidade, 2);
        addAddress(0, 2, "cliente.address.state", uf, 1);
        addAddress(1, 2, "cliente.address.country", pais, 2);
        for (int i = 0; i < 6; i++) {
            ColumnConstraints c = new ColumnConstraints();
            c.setPercentWidth(100d / 6d);
            enderecoGrid.getColumnConstraints().add(c);
        }
        // Syncs visibility with the checkbox now, because the listener only fires on later changes
        // and init may already have checked the box.
        enderecoGrid.setVisible(informarEndereco.isSelected());
        enderecoGrid.setManaged(informarEndereco.isSelected());
        return card("cliente.form.addressSection", new VBox(12, informarEndereco, enderecoGrid));
    }

    private Node notesCard() {
        return card("cliente.form.notesSection", observacao);
    }

    private VBox card(String titleKey, Node body) {
        VBox box = new VBox();
        box.getStyleClass().add("form-card");
        Label title = sectionTitle(titleKey);
        VBox header = new VBox(title);
        header.setPadding(new Insets(12, 14, 10, 14));
        header.getStyleClass().add("form-card-header");

        VBox content = new VBox(body);
        content.setPadding(new Insets(14));
        content.getStyleClass().add("form-card-body");

        box.getChildren().addAll(header, content);
        return box;
    }

    private void addContato(Contato contato) {
        // A one-element array lets the remove callback refer to the card while that card is still
        // being constructed, since a lambda can only capture effectively final variables.
        ContatoFormCard[] holder = new ContatoFormCard[1];
        holder[0] = new ContatoFormCard(contato, grupoPrincipais, () -> removeContato(holder[0]));
        contatoCards.add(holder[0]);
        contatosBox.getChildren().add(holder[0]);
        if (grupoPrincipais.getSelectedToggle() == null && !grupoPrincipais.getToggles().isEmpty()) {
            grupoPrincipais.getToggles().get(0).setSelected(true);
        }
        // Only a blank card that is the sole card gets its first RadioButton in the shared group
        // selected, so a new form starts with that contact marked.
        if (contato == null && contatoCards.size() == 1) {
            for (Toggle toggle : grupoPrincipais.getToggles()) {
                if (toggle instanceof RadioButton r) {
                    r.setSelected(true);
                    break;
                }
            }
        }
        updateRemoveButtons();
    }

    /**
     * At least one contact card always stays. If no toggle is selected after a removal and toggles
     * remain, the first one is selected.
     */
    private void removeContato(ContatoFormCard card) {
        if (contatoCards.size() <= 1) {
            return;
        }
        contatoCards.remove(card);
        contatosBox.getChildren().remove(card);
        grupoPrincipais.getToggles().removeIf(t -> t instanceof Node n && isInside(n, card));
        if (grupoPrincipais.getSelectedToggle() == null && !grupoPrincipais.getToggles().isEmpty()) {
            grupoPrincipais.getToggles().get(0).setSelected(true);
        }
        updateRemoveButtons();
    }

    private static boolean isInside(Node node, Node ancestor) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void updateRemoveButtons() {
        // Remove buttons are enabled only while there is more than one card, which matches the
        // guard in removeContato.
        contatoCards.forEach(card -> card.setRemovable(contatoCards.size() > 1));
    }

    /**
     * Validation runs on the FX thread before any work starts. Old errors are cleared first, so
     * only the current errors are shown. The action bar stays disabled until the task succeeds or
     * fails, which blocks a second submit while one is running.
     */
    private void save() {
        ClienteFormData data = formData();
        var errors = data.validate();
        clearValidation();
        if (!errors.isEmpty()) {
            showValidation(errors);
            return;
        }
        setBusy(true);
        Task<Cliente> task = new Task<>() {
            @Override
            protected Cliente call() {
                // Create mode calls the create use case; edit mode calls the update use case with
                // the edited client's id and a client built from it.
                return editing == null
                        ? cadastrarUseCase.cadastrar(data.toNewCliente())
                        : alterarUseCase.alterar(editing.id(), data.toUpdatedCliente(editing));
            }
        };
        task.setOnSucceeded(e -> {
            setBusy(false);
            Alerts.showSuccess(this, I18n.get("cliente.save.successTitle"), I18n.get("cliente.save.successMessage"));
            // The saved client returned by the use case is passed on first, and only then does the
            // plain onSaved notification run.
            onSavedCliente.accept(task.getValue());
            onSaved.run();
        });
        task.setOnFailed(e -> {
            setBusy(false);
            Throwable failure = task.getException();
            // A Throwable that is not an Exception, such as an Error, is wrapped in a
            // RuntimeException because the error alert takes an Exception.
            Exception exception = failure instanceof Exception ex ? ex : new RuntimeException(failure);
            Alerts.showError(this, I18n.get("cliente.save.errorTitle"), exception);
        });
        start(task, "cliente-save");
    }

    /**
     * The address is null when the address checkbox is off. Otherwise its id is the edited
     * address's id, or null for a new address. The contact list keeps the card order, and
     * validation errors refer to it by index.
     */
    private ClienteFormData formData() {
        var contacts = contatoCards.stream().map(ContatoFormCard::data).toList();
        var address = informarEndereco.isSelected()
                ? new ClienteFormData.EnderecoData(
                editingAddress == null ? null : editingAddress.id(),
                cep.getText(), logradouro.getText(), numero.getText(), complemento.getText(),
                bairro.getText(), cidade.getText(), uf.getText(), pais.getText())
                : null;
        return new ClienteFormData(tipoPessoa.getValue(), nome.getText(), razaoSocial.getText(), documento.getText(), inscricaoEstadual.getText(), observacao.getText(), contacts, address, preservedAddresses);
    }

    /**
     * The first error's message goes both to the banner and to the warning alert. Every contact
     * error is shown on its own card, but focus moves only for the first error handled. A field of
     * "contato.2", for example, refers to contatoCards index 2, the third card. Other fields are
     * matched only for focus, and an unmatched field still counts as focused.
     */
    private void showValidation(List<ClienteFormData.ValidationError> errors) {
        formError.setText(I18n.get(errors.get(0).messageKey()));
        formError.setVisible(true);
        formError.setManaged(true);
        boolean focused = false;
        for (ClienteFormData.ValidationError error : errors) {
            if (error.field().startsWith("contato.")) {
                int index = Integer.parseInt(error.field().substring("contato.".length()));
                contatoCards.get(index).showError(I18n.get(error.messageKey()));
                if (!focused) {
                    contatoCards.get(index).focusFirstInvalid();
                    focused = true;
                }
            } else if (!focused) {
                if (error.field().equals("tipoPessoa")) {
                    tipoPessoa.requestFocus();
                } else if (error.field().equals("nome")) {
                    nome.requestFocus();
                } else if (error.field().equals("endereco")) {
                    cep.requestFocus();
                }
                focused = true;
            }
        }
        Alerts.showWarningValidacao(this, I18n.get(errors.get(0).messageKey()));
    }

    /**
     * Clears the card errors by passing null to each card.
     */
    private void clearValidation() {
        hideFormError();
        contatoCards.forEach(card -> card.showError(null));
    }

    private void hideFormError() {
        formError.setVisible(false);
        formError.setManaged(false);
    }

    private void setBusy(boolean busy) {
        actions.disable(busy);
    }

    /**
     * Leaves through onBack only after the user confirms; the fields are left as they are.
     */
    private void cancel() {
        if (Alerts.confirm(this, I18n.get("cliente.cancel.title"), I18n.get("cliente.cancel.message"), I18n.get("cliente.cancel.confirm"))) {
            onBack.run();
        }
    }

    private void clearFields() {
        nome.clear();
        documento.clear();
        razaoSocial.clear();
        inscricaoEstadual.clear();
        observacao.clear();
        contatoCards.clear();
        contatosBox.getChildren().clear();
        // The toggle group is emptied as well, so radio buttons from cleared cards don't stay in
        // the group and affect which contact is selected.
        grupoPrincipais.getToggles().clear();
        cep.clear();
        logradouro.clear();
        numero.clear();
        complemento.clear();
        bairro.clear();
        cidade.clear();
        uf.clear();
        pais.clear();
        // Unchecking the box hides the address grid through the listener.
        informarEndereco.setSelected(false);
        hideFormError();
    }

    private void loadAddress(Endereco address) {
        // Checking the box first makes the grid visible whenever an address is loaded.
        informarEndereco.setSelected(true);
        cep.setText(address.cep());
        logradouro.setText(address.logradouro());
        numero.setText(address.numero());
        complemento.setText(address.complemento());
        bairro.setText(address.bairro());
        cidade.setText(address.cidade());
        uf.setText(address.uf());
        pais.setText(address.pais());
    }

    /**
     * Only PESSOA_JURIDICA gets the CNPJ prompt; any other value, null included, gets the CPF
     * prompt.
     */
    private void updateDocumentPrompt() {
        documento.setPromptText(I18n.get(tipoPessoa.getValue() == TipoPessoa.PESSOA_JURIDICA ? "cliente.form.documentPromptCnpj" : "cliente.form.documentPromptCpf"));
    }

    private void addAddress(int col, int row, String key, Control field, int span) {
        // Each address field is wrapped with its label and spans span columns in a single row.
        enderecoGrid.add(group(key, field), col, row, span, 1);
    }

    /**
     * Static so the field initializers can call it before the constructor runs.
     */
    private static TextField field(String promptKey) {
        TextField f = new TextField();
        f.setPromptText(I18n.get(promptKey));
        f.getStyleClass().add("form-field");
        return f;
    }

    private static Label sectionTitle(String key) {
        Label label = new Label(I18n.get(key));
        label.getStyleClass().add("form-card-title");
        return label;
    }

    private static VBox group(String key, Control field) {
        Label label = new Label(I18n.get(key));
        label.getStyleClass().add("form-label");
        // The field is stretched to the box width, and the box grows inside an HBox, so grouped
        // fields in a row share the spare width.
        field.setMaxWidth(Double.MAX_VALUE);
        VBox box = new VBox(6, label, field);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    private static HBox row(VBox... groups) {
        return new HBox(12, groups);
    }

    /**
     * A fresh cell is made for the button cell and for each list cell. PESSOA_FISICA shows the
     * individual label, any other type shows the company label, and empty cells show nothing.
     */
    private static ListCell<TipoPessoa> personCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(TipoPessoa item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : I18n.get(item == TipoPessoa.PESSOA_FISICA ? "cliente.person.individual" : "cliente.person.company"));
            }
        };
    }

    private static void start(Task<?> task, String name) {
        Thread thread = new Thread(task, name);
        // A daemon thread does not keep the JVM alive if the application exits while a save is
        // still running.
        thread.setDaemon(true);
        thread.start();
    }


}
