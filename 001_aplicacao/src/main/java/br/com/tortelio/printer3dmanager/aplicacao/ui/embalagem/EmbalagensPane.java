package br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FormActionsBar;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.EmbalagensChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Default singleton scope: one pane per context, holding the one EmbalagemFormCard instance
 * injected into it.
 */
@Component
public class EmbalagensPane extends BorderPane {

    private final EmbalagemGateway gateway;
    private final ApplicationEventPublisher publisher;
    private final EmbalagensTablePane tablePane;
    private final TableView<EmbalagemRow> tableView;
    private final EmbalagemFormCard formCard;

    private final FormActionsBar formActionsBar = new FormActionsBar();

    public EmbalagensPane(EmbalagemGateway gateway,
            ApplicationEventPublisher publisher,
            EmbalagensTablePane tablePane,
            EmbalagemFormCard formCard) {
        this.gateway = gateway;
        this.publisher = publisher;
        this.tablePane = tablePane;
        this.formCard = formCard;

        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().add("page-root-dark");
        setPadding(Insets.EMPTY);

        this.tablePane.setOnNovo(this::onNovo);
        // Must be assigned before installDoubleClickToEdit(), which reads this field to install
        // the row factory.
        this.tableView = this.tablePane.getTable();
        this.tablePane.setOnEditar(this::onEditar);
        this.tablePane.setOnExcluir(this::onExcluir);
        installDoubleClickToEdit();

        setTop(buildHeader());
        setCenter(buildContent());
    }

    private Node buildHeader() {
        FontIcon icon = new FontIcon(BootstrapIcons.BOX);
        icon.setIconSize(17);
        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("page-section-icon-box");
        iconBox.setPrefSize(34, 34);

        Label title = new Label(I18n.get("embalagensPane.title"));
        title.getStyleClass().add("page-section-title");
        Label subtitle = new Label(I18n.get("embalagensPane.subtitle"));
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

    private Node buildContent() {
        HBox content = new HBox(14, buildTableCard(), buildFormCard());
        content.setPadding(new Insets(16));
        content.setAlignment(Pos.TOP_LEFT);

        HBox.setHgrow(tablePane, Priority.ALWAYS);
        return content;
    }

    private Node buildTableCard() {
        tablePane.setMinWidth(640);
        HBox.setHgrow(tablePane, Priority.ALWAYS);
        return tablePane;
    }

    private Node buildFormCard() {
        formActionsBar.getSalvar().setOnAction(e -> salvar());
        // Cancel resets and disables the card and greys out the save/cancel buttons until the next
        // new or edit action.
        formActionsBar.getCancelar().setOnAction(e -> {
            formCard.cancelar();
            formActionsBar.disable(true);
        });
        // The frame class moves from the card to the wrapper, so the card and the action bar
        // render as one framed block.
        formCard.getStyleClass().remove("form-card");

        VBox container = new VBox(0, formCard, formActionsBar.getBar());
        container.getStyleClass().addAll("form-card", "form-card-elevated");
        container.setPrefWidth(380);
        container.setMinWidth(340);
        container.setMaxWidth(440);
        // Keeps the form column from stretching to the table's height inside the HBox.
        container.setMaxHeight(Region.USE_PREF_SIZE);
        return container;
    }

    private void installDoubleClickToEdit() {
        // Replaces the table's row factory. The isEmpty() check skips the filler rows below the
        // last item, which have no item to edit.
        tableView.setRowFactory(tv -> {
            TableRow<EmbalagemRow> row = new TableRow<>();
            row.setOnMouseClicked(ev -> {
                if (ev.getClickCount() == 2 && !row.isEmpty()) {
                    tableView.getSelectionModel().select(row.getItem());
                    onEditar(tableView.getSelectionModel().getSelectedItem());
                }
            });
            return row;
        });
    }

    /**
     * The argument order matches the Embalagem construction in EmbalagemFormCard.onSalvar(): id,
     * description, value, width, height, length, material, active flag. Here the flag comes from
     * the row instead of the constant true.
     */
    private Embalagem toDomain(EmbalagemRow row) {
        return new Embalagem(
                row.getId(),
                row.getDescricao(),
                row.getValor(), // BigDecimal
                row.getLarguraMilimetros(),
                row.getAlturaMilimetros(),
                row.getComprimentoMilimetros(),
                row.getMaterial(),
                row.isSituacao()
        );
    }

    /**
     * Copies every field into a new row. This method does not add the row to the table.
     */
    private EmbalagemRow toRow(Embalagem e) {
        EmbalagemRow r = new EmbalagemRow();
        r.setId(e.id());
        r.descricaoProperty().set(e.descricao());
        r.valorProperty().set(e.valor());
        r.larguraMilimetrosProperty().set(e.larguraMilimetros());
        r.alturaMilimetrosProperty().set(e.alturaMilimetros());
        r.comprimentoMilimetrosProperty().set(e.comprimentoMilimetros());
        r.materialProperty().set(e.material());
        r.situacaoProperty().set(e.situacao());
        return r;
    }

    /**
     * formCard.salvar() has already validated, persisted, published its own event and shown
     * alerts. This method then publishes another EmbalagensChangedEvent for the same id.
     */
    private void salvar() {
        // 1) Salva usando o card (que já valida e salva) e retorna o registro atualizado
        var saved = formCard.salvar();
        if (saved == null) return; // falhou validação ou exceção — mensagens já foram mostradas

        // 2) Monta a linha a partir do registro salvo
        var row = toRow(saved);

        // Seleciona a linha imediatamente para refletir no painel
        tableView.getSelectionModel().select(row);

        // Recarrega a tabela da base
        tablePane.refreshAsync();

        // Emite o evento sem aguardar a tabela refletir
        publisher.publishEvent(new EmbalagensChangedEvent(saved.id()));

        // 3) UI pós-salvar
        formCard.setEditable(Mode.NONE);
        // Save and cancel stay disabled until the next new or edit action.
        formActionsBar.disable(true);
    }

    private void onNovo() {
        formCard.novo();
        // Clearing the selection avoids a highlighted row that does not match the new, empty form.
        tableView.getSelectionModel().clearSelection();
        formActionsBar.disable(false);
    }

    private void onEditar(EmbalagemRow sel) {
        if (sel == null) return;
        // Loads the values that the table row holds, with no gateway read.
        formCard.fill(toDomain(sel));
        formActionsBar.disable(false);
    }

    private void onExcluir(EmbalagemRow selected) {
        if (selected == null) return;

        // Declining the confirmation leaves the table, the form and the buttons unchanged.
        if (!Alerts.confirmDelete(this, selected.getDescricao()))
            return;

        try {
            // If the delete throws, the refresh, the event and the form reset are all skipped, and
            // only the error dialog appears.
            gateway.delete(selected.getId());
            tablePane.refreshAsync();
            publisher.publishEvent(new EmbalagensChangedEvent(selected.getId()));
            formCard.setEditable(Mode.NONE);
            formActionsBar.disable(true);
            Alerts.showSuccess(this, I18n.get("embalagensPane.deleteSuccessTitle"), I18n.get("embalagensPane.deleteSuccessMessage"));
        } catch (Exception ex) {
            Alerts.showError(this, I18n.get("embalagensPane.deleteError"), ex);
        }
    }
}
