/*
 * Master-detail page for calculation parameters: the injected ParametrosTablePane lists them and
 * fires New, Edit and Delete callbacks, while the ParametroForm beside it, with a save/cancel bar,
 * does creating and editing. The pane only coordinates: it switches the form between NONE, NEW and
 * EDIT, keeps the table selection in step with the form, and asks the table to reload after a save
 * or delete. Persisting a save and publishing its change event happen inside the form, whereas
 * deletion goes through the gateway here and publishes ParametroChangedEvent itself.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.parametros;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FormActionsBar;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.ParametroChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;

import java.util.Objects;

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
 * Tela de Parametrização com layout "master-detail":
 *
 *   - LEFT  : tabela de parâmetros (ações Novo/Editar/Excluir)
 *   - RIGHT : ParametroForm completo (campos, checkbox padrão e botões de ação)
 *
 * Fluxos principais:
 *   • Atualização da tabela delegada para {@link ParametrosTablePane}.
 *   • Duplo clique numa linha → modo edição (mesmas regras do botão "Editar").
 *   • Excluir remove a entidade e publica {@link ParametroChangedEvent}.
 */
@Component
@Scope("prototype")
public class ParametrizacaoPane extends BorderPane {

    private final ParametroCalculoGateway gateway;
    private final ApplicationEventPublisher publisher;

    private final ParametrosTablePane tablePane;
    private final TableView<ParametroRow> table;
    private final ParametroForm form;
    /**
     * Package-private bar holding the Salvar and Cancelar buttons that buildFormCard wires up;
     * onNovo and onEditar enable it.
     */
    final FormActionsBar formActionsBar = new FormActionsBar();

    public ParametrizacaoPane(ParametroCalculoGateway gateway, ApplicationEventPublisher publisher, ParametrosTablePane tablePane, ParametroForm parametroForm) {
        this.gateway = Objects.requireNonNull(gateway);
        this.publisher = Objects.requireNonNull(publisher);
        this.tablePane = tablePane;
        this.form = Objects.requireNonNull(parametroForm);

        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().add("page-root-dark");
        setPadding(Insets.EMPTY);

        this.tablePane.setOnNovoAction(this::onNovo);

        // The table must be taken before installDoubleClickToEdit runs, because that method reads
        // this field.
        this.table = this.tablePane.getTable();

        this.tablePane.setOnExcluirAction(this::onExcluir);

        this.tablePane.setOnEditarAction(this::onEditar);

        installDoubleClickToEdit();

        setTop(buildHeader());
        setCenter(buildContent());

        // The form starts read-only until the user picks New or Edit.
        form.setEditable(Mode.NONE);
    }

    // ===================== Layout ===================== //

    private Node buildHeader() {
        FontIcon icon = new FontIcon(BootstrapIcons.SLIDERS);
        icon.setIconSize(17);
        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("page-section-icon-box");
        iconBox.setPrefSize(34, 34);

        Label title = new Label(I18n.get("parametrizacaoPane.title"));
        title.getStyleClass().add("page-section-title");
        Label subtitle = new Label(I18n.get("parametrizacaoPane.subtitle"));
        subtitle.getStyleClass().add("page-section-subtitle");

        HBox left = new HBox(10, iconBox, new VBox(2, title, subtitle));
        left.setAlignment(Pos.CENTER_LEFT);

        BorderPane header = new BorderPane();
        header.getStyleClass().addAll("page-section-header", "page-section-header-default");
        header.setLeft(left);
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
        // A fixed minimum width combined with ALWAYS growth lets the table take all the space the
        // form card leaves.
        tablePane.setMinWidth(620);
        HBox.setHgrow(tablePane, Priority.ALWAYS);
        return tablePane;
    }

    private Node buildFormCard() {
        formActionsBar.getSalvar().setOnAction(e -> salvar());
        formActionsBar.getCancelar().setOnAction(e -> cancelar());
        // The card style moves from the form to the wrapping container so the form and its action
        // bar share one card.
        form.getStyleClass().remove("form-card");

        VBox container = new VBox(0, form, formActionsBar.getBar());
        container.getStyleClass().addAll("form-card", "form-card-elevated");
        container.setPrefWidth(380);
        container.setMinWidth(360);
        container.setMaxWidth(440);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the card keeps its preferred
        // height instead of stretching to the row height.
        container.setMaxHeight(Double.NEGATIVE_INFINITY);
        return container;
    }

    // ===================== Interações ===================== //

    /** Duplo clique numa linha da tabela → modo edição (mesma regra do botão "Editar"). */
    private void installDoubleClickToEdit() {
        // Replaces the table's row factory with plain rows that each carry a click handler.
        table.setRowFactory(tv -> {
            TableRow<ParametroRow> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Clicks on empty filler rows below the data are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    // Selecting first keeps the highlighted row in step with the record loaded
                    // into the form.
                    table.getSelectionModel().select(row.getItem());
                    onEditar(row.getItem());
                }
            });
            return row;
        });
    }

    /** Salva a entidade do form (novo ou edição). */
    private void salvar() {
        // onSalvar validates, persists, publishes the change event, clears and locks the form, and
        // reports success or failure itself; on false the user's input remains for correction.
        boolean salvou = form.onSalvar();
        if (!salvou) return;

        // Recarrega a tabela para refletir o estado persistido
        tablePane.refreshAsync();

        table.getSelectionModel().clearSelection();
    }

    /** Cancela o formulário e limpa a seleção. */
    private void cancelar() {
        // clearForm leaves mode at NEW, so setEditable must follow to lock the fields and reset
        // the mode to NONE.
        form.clearForm();
        form.setEditable(Mode.NONE);
        table.getSelectionModel().clearSelection();
    }

    private void onNovo() {
        form.clearForm();
        form.setEditable(Mode.NEW);
        table.getSelectionModel().clearSelection();
        // Enables the action bar so the new record can be saved or cancelled.
        formActionsBar.disable(false);
    }

    private void onEditar(ParametroRow selected) {
        // Returns without change when no row is given.
        if (selected == null) return;
        form.fill(selected.param());
        form.setEditable(Mode.EDIT);
        formActionsBar.disable(false);
    }

    private void onExcluir(ParametroRow selected) {
        if (selected == null) return;
        ParametroCalculo parametroCalculo = selected.param();

        // Nothing is deleted unless the user confirms; the prompt names the row's description.
        if (!Alerts.confirmDelete(this, I18n.get("parametrizacaoPane.deleteEntity", selected.getDescricao()))) return;

        try {
            // Any exception in these steps skips the remaining ones and is shown through the error
            // alert instead of the success message.
            gateway.delete(parametroCalculo.id());
            tablePane.refreshAsync();
            // Published only after a successful delete, carrying the removed parameter's id.
            publisher.publishEvent(new ParametroChangedEvent(parametroCalculo.id()));
            form.clearForm();
            form.setEditable(Mode.NONE);
            table.getSelectionModel().clearSelection();
            Alerts.showSuccess(this, I18n.get("parametrizacaoPane.deleteSuccessTitle"), I18n.get("parametrizacaoPane.deleteSuccessMessage"));
        } catch (Exception ex) {
            Alerts.showError(this, I18n.get("parametrizacaoPane.deleteError"), ex);
        }
    }
}
