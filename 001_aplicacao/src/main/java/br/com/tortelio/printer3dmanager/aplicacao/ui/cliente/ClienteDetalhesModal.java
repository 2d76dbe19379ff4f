/*
 * Shows one client's details in a read-only, resizable modal. It overrides ModalDialog's buildTop,
 * buildContent and buildButtons to supply a header with name and person type, a scrollable body of
 * section cards, and a footer with a close button. Every builder reads the single Cliente held in
 * the field, and each row goes through value(), so missing data shows a translated placeholder
 * instead of an empty label.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.cliente;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ModalDialog;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.Endereco;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class ClienteDetalhesModal extends ModalDialog {

    /**
     * Set once in the constructor. It is the only data source for all three build methods.
     */
    private final Cliente cliente;

    ClienteDetalhesModal(Window owner, Cliente cliente) {
        super(owner, I18n.get("cliente.details.title"));
        this.cliente = cliente;
        // The setters chain, so they return the dialog itself. The fixed width is 720, the minimum
        // height is 560, and the user may enlarge the dialog.
        setWidth(720)
                .setMinHeight(560)
                .setResizable(true);
    }

    @Override
    protected Node buildTop() {
        Label title = new Label(cliente.nome());
        title.getStyleClass().add("app-modal-title");
        // Only PESSOA_FISICA gets the individual label. Any other value, including null, shows the
        // company label.
        Label subtitle = new Label(I18n.get(
                cliente.tipoPessoa() == TipoPessoa.PESSOA_FISICA
                        ? "cliente.person.individual" : "cliente.person.company"));
        subtitle.getStyleClass().add("app-modal-subtitle");
        VBox box = new VBox(3, title, subtitle);
        box.setPadding(new Insets(0, 0, 12, 0));
        box.getStyleClass().add("app-modal-header");
        return box;
    }

    @Override
    protected Node buildContent() {
        VBox content = new VBox(12);
        content.getStyleClass().add("cliente-details-content");

        // Optional general fields such as CPF/CNPJ or state registration may be null or blank.
        // value() turns those into the "not informed" text, so the rows always appear.
        content.getChildren().add(section("cliente.form.generalSection",
                value("cliente.form.document", cliente.cpfCnpj()),
                value("cliente.form.corporateName", cliente.razaoSocial()),
                value("cliente.form.stateRegistration", cliente.inscricaoEstadual()),
                value("cliente.table.status", I18n.get(cliente.ativo()
                        ? "cliente.status.active" : "cliente.status.inactive"))));

        VBox contacts = new VBox(8);
        for (Contato contato : cliente.contatos()) {
            contacts.getChildren().add(value("cliente.contact.title",
                    contato.nome() + " · " + channel(contato)
                            + (contato.principal() ? " · " + I18n.get("cliente.contact.primary") : "")));
        }
        content.getChildren().add(section("cliente.form.contactsSection", contacts));

        // Only the first address is rendered, and any further addresses are not shown. The section
        // is skipped entirely when the client has none.
        if (!cliente.enderecos().isEmpty()) {
            Endereco address = cliente.enderecos().get(0);
            String text = address.logradouro() + ", " + address.numero()
                    + " · " + address.bairro() + " · " + address.cidade() + "/" + address.uf()
                    + " · " + address.cep() + " · " + address.pais();
            content.getChildren().add(section("cliente.form.addressSection",
                    value("cliente.address.street", text)));
        }
        // A blank but non-null note still creates the section, and value() shows the placeholder
        // inside it. The same key serves as both the card title and the row label.
        if (cliente.observacao() != null) {
            content.getChildren().add(section("cliente.form.notesSection",
                    value("cliente.form.notesSection", cliente.observacao())));
        }

        // Fitting to width with no horizontal bar forces long values to wrap, because value()
        // enables wrapping, instead of scrolling sideways.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().addAll("edge-to-edge", "cliente-details-scroll");
        return scroll;
    }

    @Override
    protected Node buildButtons() {
        Button close = new Button(I18n.get("btn.close"));
        close.getStyleClass().add("app-button-cancel");
        close.setOnAction(e -> close());
        HBox buttons = new HBox(close);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(12, 0, 0, 0));
        buttons.getStyleClass().add("app-modal-footer");
        return buttons;
    }

    /**
     * Builds a titled card. The given nodes follow the title in argument order, 8 pixels apart.
     */
    private VBox section(String key, javafx.scene.Node... nodes) {
        Label title = new Label(I18n.get(key));
        title.getStyleClass().add("form-card-title");
        VBox box = new VBox(8);
        box.getStyleClass().add("form-card");
        box.setPadding(new Insets(12));
        box.getChildren().add(title);
        box.getChildren().addAll(nodes);
        return box;
    }

    /**
     * Builds a row with the label on the left and the value pushed to the right edge by a spacer
     * that takes all spare width. Null or blank text becomes the translated "not informed" string.
     */
    private HBox value(String key, String text) {
        Label label = new Label(I18n.get(key));
        label.getStyleClass().add("form-label");
        Label value = new Label(text == null || text.isBlank()
                ? I18n.get("cliente.value.notInformed") : text);
        value.getStyleClass().add("cliente-details-value");
        value.setWrapText(true);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(10, label, spacer, value);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("cliente-details-value-row");
        return row;
    }

    /**
     * With both phone and email it returns "phone · email". With only one, it returns that one.
     * With neither, it returns null.
     */
    private String channel(Contato contato) {
        if (contato.telefone() != null && contato.email() != null) {
            return contato.telefone() + " · " + contato.email();
        }
        return contato.telefone() != null ? contato.telefone() : contato.email();
    }
}
