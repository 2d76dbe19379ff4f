/*
 * Hosts the product screen as a Spring-managed BorderPane whose center swaps between a product
 * table and a product form. The table pane is taken from its provider once, in the constructor,
 * and is put back in the center each time the list is shown again. Each form request instead pulls
 * an object from the form provider and initializes it with the product to edit, or with null for a
 * new one. Spring application events and the table's own callback both lead to showProduto, and
 * the form's back callback leads to showConsulta.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoCreateRequestedEvent;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoEditRequestedEvent;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ProdutosView extends BorderPane {
    private final ObjectProvider<ProdutosTablePane> tablePaneProvider;
    private final ObjectProvider<ProdutoFormPane> formPaneObjectProvider;
    /**
     * Kept for the view's lifetime; the listener setters below wire their callbacks on this
     * instance.
     */
    ProdutosTablePane tablePane;

    public ProdutosView(ObjectProvider<ProdutosTablePane> tablePaneProvider, ObjectProvider<ProdutoFormPane> formPaneObjectProvider) {
        this.tablePaneProvider = tablePaneProvider;
        this.formPaneObjectProvider = formPaneObjectProvider;

        this.tablePane = tablePaneProvider.getObject();

        buildUi();
    }

    private void buildUi() {
        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().add("bg-light");

        showConsulta();
    }

    @EventListener
    public void onEditRequested(ProdutoEditRequestedEvent ev) {
        // Spring may deliver events on a thread other than the JavaFX one, so the center swap is
        // queued with Platform.runLater.
        Platform.runLater(() -> showProduto(ev.produto()));
    }

    @EventListener
    public void onNovoProduto(ProdutoCreateRequestedEvent event) {
        Platform.runLater(() -> showProduto(null));
    }

    // =========================
    // navegação da "página"
    // =========================

    public void showConsulta() {
        setCenter(buildConsulta());
    }

    public void showProduto(Produto produtoOrNull) {
        setCenter(buildForm(produtoOrNull));
    }

    // =========================
    // construção das seções
    // =========================

    private Node buildConsulta() {
        // The handler is reassigned every time the list is shown, and it passes null so the form
        // opens for a new product.
        tablePane.setOnNovoProduto(() -> showProduto(null));

        return tablePane;
    }

    public Node buildForm(Produto produtoOrNull) {
        ProdutoFormPane form = formPaneObjectProvider.getObject();
        // Null is the value both the create event and the table's button pass when the form is for
        // a new product.
        form.init(produtoOrNull);
        form.setOnBackToConsulta(this::showConsulta);
        return form;
    }

    public ObservableList<ProdutoRow> getProdutos() {
        // Reads from whatever object the provider returns at this moment, not from the tablePane
        // field.
        return tablePaneProvider.getObject().getProdutos();
    }

    public void setOnProdutosSelecionadosChanged(BiConsumer<FilteredList<ProdutoRow>, Set<UUID>> listener) {
        tablePane.setOnProdutosSelecionadosChanged(listener);
    }

    public void setOnCriarOrcamento(Consumer<Set<UUID>> listener) {
        tablePane.setOnCriarOrcamento(listener);
    }

    public void setOnCriarConsignacao(Consumer<Set<UUID>> listener) {
        tablePane.setOnCriarConsignacao(listener);
    }
}
