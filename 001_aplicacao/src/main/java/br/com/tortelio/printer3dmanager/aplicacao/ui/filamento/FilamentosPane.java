/*
 * Builds the filaments page: a header, a table card on the left and the form with its save/cancel
 * bar on the right. The pane wires table actions into FilamentoForm. "New" clears the form and
 * enters NEW mode, "edit" or a double-click loads the selected row, and "delete" confirms, deletes
 * through the gateway and publishes FilamentosChangedEvent. The action bar is enabled only while
 * the form is in use. After a save or delete the table is reloaded through refreshAsync.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.filamento;

import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.FormActionsBar;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.MarcaIcone;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.FilamentosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;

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

import lombok.extern.slf4j.Slf4j;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
public class FilamentosPane extends BorderPane {

    private final FilamentoGateway gateway;
    private final ApplicationEventPublisher publisher;
    private final FilamentosTablePane tablePane;
    /**
     * Taken from tablePane once in the constructor; the same TableView is used everywhere else.
     */
    private final TableView<FilamentoRef> table;
    private final FilamentoForm form;

    /**
     * Package-visible so the save and cancel handlers, and anything in the package, can switch the
     * buttons on and off.
     */
    final FormActionsBar formActionsBar = new FormActionsBar();

    public FilamentosPane(FilamentoGateway gateway, ApplicationEventPublisher publisher,
                          FilamentosTablePane tablePane, FilamentoForm form) {
        this.gateway = Objects.requireNonNull(gateway);
        this.publisher = Objects.requireNonNull(publisher);
        this.tablePane = Objects.requireNonNull(tablePane);
        this.form = Objects.requireNonNull(form);
        this.table = tablePane.getTable();

        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().add("page-root-dark");
        setPadding(Insets.EMPTY);

        setTop(buildHeader());
        this.tablePane.setContentNovoProduto(false);
        // Clearing first drops any editingId, so the next save creates a new record instead of
        // updating the last one edited.
        this.tablePane.setOnNovoAction(() -> {
            form.clear();
            form.setEditable(Mode.NEW);
            formActionsBar.disable(false);
        });
        this.tablePane.setOnEditarAction(this::onEditar);
        this.tablePane.setOnExcluirAction(this::onExcluir);

        var content = new HBox(14, buildTableCard(), buildFormArea());
        content.setPadding(new Insets(16));
        content.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(tablePane, Priority.ALWAYS);
        setCenter(content);

        // Ensures the page opens with an empty form, with no editing id and mode NONE.
        form.clear();
    }

    private Node buildHeader() {
        var icon = MarcaIcone.paraSecao("filaments", 20);
        var iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("page-section-icon-box");
        iconBox.setPrefSize(34, 34);

        var title = new Label(I18n.get("filamentosPane.title"));
        title.getStyleClass().add("page-section-title");
        var subtitle = new Label(I18n.get("filamentosPane.subtitle"));
        subtitle.getStyleClass().add("page-section-subtitle");
        var left = new HBox(10, iconBox, new VBox(2, title, subtitle));
        left.setAlignment(Pos.CENTER_LEFT);

        var header = new BorderPane();
        header.getStyleClass().addAll("page-section-header", "page-section-header-default");
        header.setLeft(left);
        return header;
    }

    private Node buildTableCard() {
        // The table card's default "card" styling is swapped for the same elevated card classes
        // the form area uses.
        tablePane.getStyleClass().remove("card");
        tablePane.getStyleClass().addAll("form-card", "form-card-elevated");
        table.getStyleClass().add("app-table-lista");
        tablePane.setPadding(new Insets(14));
        tablePane.setMinWidth(620);
        VBox.setVgrow(tablePane, Priority.ALWAYS);
        HBox.setHgrow(tablePane, Priority.ALWAYS);

        // The first click of a double-click selects the row, so selected() returns the row that
        // was clicked. Double-clicks on empty filler rows are ignored.
        tablePane.getTable().setRowFactory(tv -> {
            var row = new TableRow<FilamentoRef>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    onEditar(selected());
                }
            });
            return row;
        });

        return tablePane;
    }

    private Node buildFormArea() {
        // FilamentoForm.onSalvar leaves the form in NONE mode after a successful save. Switching
        // back to NEW here keeps the inputs enabled for the next entry. A failed save changes
        // nothing, and the table isn't reloaded.
        formActionsBar.getSalvar().setOnAction(e -> {
            if (form.onSalvar()) {
                tablePane.refreshAsync();
                form.setEditable(Mode.NEW);
            }
        });
        // Cancel drops any edit in progress and disables both the inputs and the action bar.
        formActionsBar.getCancelar().setOnAction(e -> {
            form.clear();
            form.setEditable(Mode.NONE);
            formActionsBar.disable(true);
        });

        // The card styling moves from the form to the wrapper, so a single card surrounds both the
        // form and its action bar.
        form.getStyleClass().removeAll("form-card", "form-card-elevated");
        var wrapper = new VBox(form, formActionsBar.getBar());
        wrapper.getStyleClass().addAll("form-card", "form-card-elevated");
        // Double.NEGATIVE_INFINITY is the USE_PREF_SIZE value, so the wrapper keeps its preferred
        // height instead of growing with the row.
        wrapper.setMaxHeight(Double.NEGATIVE_INFINITY);
        wrapper.setPrefWidth(360);
        wrapper.setMinWidth(340);
        wrapper.setMaxWidth(390);
        return wrapper;
    }

    private FilamentoRef selected() {
        return tablePane.getTable().getSelectionModel().getSelectedItem();
    }

    private void onEditar(FilamentoRef sel) {
        // A null selection, such as an edit action with no row selected, does nothing.
        if (sel == null) return;
        form.fill(sel);
        formActionsBar.disable(false);
    }

    private void onExcluir(FilamentoRef sel) {
        if (sel == null) return;
        // The user must confirm a prompt naming the filament's brand; declining leaves everything
        // unchanged.
        if (!Alerts.confirmDelete(this, I18n.get("filamentosPane.deleteEntity", sel.marca()))) return;
        try {
            gateway.delete(sel.id());
            tablePane.refreshAsync();
            // The event is published after the table reload has started, carrying the deleted id.
            // Clearing the form afterwards keeps it from holding the deleted record's id.
            publisher.publishEvent(new FilamentosChangedEvent(sel.id()));
            form.clear();

            Alerts.showSuccess(this, I18n.get("filamentosPane.deleteSuccessTitle"),
                    I18n.get("filamentosPane.deleteSuccessMessage"));
        } catch (Exception ex) {
            Alerts.showError(this, I18n.get("filamentosPane.deleteError"), ex);
        }
    }

}
