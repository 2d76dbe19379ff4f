/*
 * Builds a JavaFX card for editing one client contact. The constructor keeps the contact's id,
 * styles the card, joins the primary radio button to a shared ToggleGroup, links the trash button
 * to a caller callback, lays out a header and two rows of labeled fields, and then copies the
 * contact's values into the controls. The owning form reads the current values back through
 * data(), turns removal on or off, and shows or clears a validation message. Because every card's
 * primary button joins the same group, selecting one contact as primary deselects the others.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.cliente;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;

import java.util.Objects;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.antdesignicons.AntDesignIconsOutlined;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Representa na UI um contato do formulário do cliente, que pode ser removido.
 */
final class ContatoFormCard extends VBox {

    private static final double ESPACAMENTO_CARTAO = 10;
    private static final double ESPACAMENTO_CABECALHO = 8;
    private static final double ESPACAMENTO_LINHA = 12;
    private static final double ESPACAMENTO_GRUPO = 6;
    private static final double PREENCHIMENTO_CARTAO = 12;
    private static final int TAMANHO_ICONE_WHATSAPP = 20;
    private static final Color COR_ICONE_WHATSAPP = Color.web("#25D366");

    /**
     * Null when the card was built without a Contato; data() passes it on unchanged, null
     * included.
     */
    private final UUID id;
    /**
     * Field initializers run before the constructor body, so every control already exists when the
     * configurar methods style and wire it.
     */
    private final TextField nome = criarCampoTexto("cliente.contact.namePrompt");
    private final TextField telefone = criarCampoTexto("cliente.contact.phonePrompt");
    private final TextField email = criarCampoTexto("cliente.contact.emailPrompt");
    private final TextField observacao = criarCampoTexto("cliente.contact.notesPrompt");
    private final CheckBox whatsapp = new CheckBox(I18n.get("cliente.contact.whatsapp"));
    private final RadioButton principal = new RadioButton(I18n.get("cliente.contact.primary"));
    private final Label erro = new Label();
    private final Button remover = new Button("", new FontIcon(BootstrapIcons.TRASH));

    /**
     * preencherCampos runs last, after principal has joined the group, so a contact marked primary
     * takes the selection from any card already in the group. A null group or callback throws
     * NullPointerException. A null contato is allowed and leaves the fields empty.
     */
    ContatoFormCard(Contato contato, ToggleGroup grupoPrincipais, Runnable aoRemover) {
        id = contato == null ? null : contato.id();
        configurarCartao();
        configurarControles(grupoPrincipais, aoRemover);
        montarConteudo();
        preencherCampos(contato);
    }

    /**
     * Returns the texts exactly as typed, with no trimming or validation, together with the
     * current checkbox and radio states.
     */
    ClienteFormData.ContatoData data() {
        return new ClienteFormData.ContatoData(
                id,
                nome.getText(),
                telefone.getText(),
                email.getText(),
                whatsapp.isSelected(),
                principal.isSelected(),
                observacao.getText()
        );
    }

    /**
     * The button is disabled rather than hidden, so it keeps its place in the header.
     */
    void setRemovable(boolean removivel) {
        remover.setDisable(!removivel);
    }

    /**
     * A null message hides the label and sets it unmanaged, so it takes no space in the card. Any
     * non-null text, even "", shows it and adds the card's spacing below whatsapp.
     */
    void showError(String mensagem) {
        boolean exibir = mensagem != null;
        erro.setText(exibir ? mensagem : "");
        erro.setVisible(exibir);
        erro.setManaged(exibir);
    }

    /**
     * Always focuses nome, whichever field actually failed.
     */
    void focusFirstInvalid() {
        nome.requestFocus();
    }

    private void configurarCartao() {
        getStyleClass().addAll("form-card", "cliente-contact-card");
        setPadding(new Insets(PREENCHIMENTO_CARTAO));
        setSpacing(ESPACAMENTO_CARTAO);
    }

    private void configurarControles(ToggleGroup grupoPrincipais, Runnable aoRemover) {
        configurarContatoPrincipal(grupoPrincipais);
        configurarBotaoRemover(aoRemover);
        configurarWhatsapp();
        configurarMensagemErro();
    }

    private void configurarContatoPrincipal(ToggleGroup grupoPrincipais) {
        // One group shared by all cards lets at most one contact be selected as primary.
        principal.setToggleGroup(Objects.requireNonNull(grupoPrincipais, "grupoPrincipais"));
        principal.getStyleClass().add("form-checkbox");
    }

    private void configurarBotaoRemover(Runnable aoRemover) {
        Runnable acaoRemover = Objects.requireNonNull(aoRemover, "aoRemover");
        remover.getStyleClass().add("app-table-action-button");
        remover.setTooltip(new Tooltip(I18n.get("cliente.contact.remove")));
        remover.setOnAction(evento -> acaoRemover.run());
    }

    private void configurarWhatsapp() {
        FontIcon icone = new FontIcon(AntDesignIconsOutlined.WHATS_APP);
        icone.setIconSize(TAMANHO_ICONE_WHATSAPP);
        icone.setIconColor(COR_ICONE_WHATSAPP);
        whatsapp.getStyleClass().add("form-checkbox");
        whatsapp.setGraphic(icone);
    }

    private void configurarMensagemErro() {
        erro.getStyleClass().add("cliente-validation-error");
        // The error label starts hidden and unmanaged until a message arrives.
        showError(null);
    }

    private void montarConteudo() {
        HBox primeiraLinha = criarLinha(
                criarGrupo("cliente.contact.name", nome),
                criarGrupo("cliente.contact.phone", telefone)
        );
        HBox segundaLinha = criarLinha(
                criarGrupo("cliente.contact.email", email),
                criarGrupo("cliente.contact.notes", observacao)
        );

        // setAll replaces any earlier children. The error label comes last, so messages appear at
        // the bottom of the card.
        getChildren().setAll(criarCabecalho(), primeiraLinha, segundaLinha, whatsapp, erro);
    }

    private HBox criarCabecalho() {
        Label titulo = new Label(I18n.get("cliente.contact.title"));
        titulo.getStyleClass().add("form-card-title");

        // The spacer takes all spare header width, which pushes principal and remover to the right
        // edge.
        Region espacador = new Region();
        HBox.setHgrow(espacador, Priority.ALWAYS);

        HBox cabecalho = new HBox(
                ESPACAMENTO_CABECALHO,
                titulo,
                espacador,
                principal,
                remover
        );
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        return cabecalho;
    }

    private void preencherCampos(Contato contato) {
        // Nothing is filled for a new contact, so whatsapp and principal stay unselected.
        if (contato == null) {
            return;
        }
        nome.setText(contato.nome());
        telefone.setText(contato.telefone());
        email.setText(contato.email());
        observacao.setText(contato.observacao());
        whatsapp.setSelected(contato.whatsapp());
        principal.setSelected(contato.principal());
    }

    private static TextField criarCampoTexto(String chavePrompt) {
        TextField campo = new TextField();
        campo.setPromptText(I18n.get(chavePrompt));
        campo.getStyleClass().add("form-field");
        return campo;
    }

    private static VBox criarGrupo(String chaveRotulo, Control controle) {
        Label rotulo = new Label(I18n.get(chaveRotulo));
        rotulo.getStyleClass().add("form-label");

        // The unbounded max width lets the field stretch to its group. With Hgrow on each group,
        // the two groups in a row share the extra width.
        controle.setMaxWidth(Double.MAX_VALUE);
        VBox grupo = new VBox(ESPACAMENTO_GRUPO, rotulo, controle);
        HBox.setHgrow(grupo, Priority.ALWAYS);
        return grupo;
    }

    private static HBox criarLinha(VBox... grupos) {
        HBox linha = new HBox(ESPACAMENTO_LINHA, grupos);
        // Children are stretched to the row's height, so groups of unequal height still line up.
        linha.setFillHeight(true);
        return linha;
    }
}
