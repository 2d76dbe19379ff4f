/*
 * Provides the Spring-managed table of product categories and its backing list, loaded off the FX
 * thread. refreshAsync lists the categories, counts products for each in the background, then
 * swaps the whole list on the FX thread. A refresh runs at construction and whenever a
 * category-change or product-created event arrives. CategoriaProdutosPane takes the TableView
 * through getTable and adds its own behaviour to it.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.categoriaproduto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.CategoriasProdutoChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.domain.produto.events.ProdutoCriadoEvent;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.ContarProdutosPorCategoriaUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.ListarCategoriaProdutoUseCase;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CategoriaProdutosTablePane extends BorderPane {

  private final TableView<CategoriaProdutoRow> table = new TableView<>();
  /**
   * This list backs the table. Once loaded, it is replaced only inside Platform.runLater, so it
   * always changes on the FX thread.
   */
  private final ObservableList<CategoriaProdutoRow> data = FXCollections.observableArrayList();
  private final ListarCategoriaProdutoUseCase listarUseCase;
  private final ContarProdutosPorCategoriaUseCase contarUseCase;
  /** Incremented by each refreshAsync; only the result of the latest load is applied. */
  private final AtomicLong refreshGeneration = new AtomicLong();

  public CategoriaProdutosTablePane(CategoriaProdutoGateway gateway) {
    this.listarUseCase = new ListarCategoriaProdutoUseCase(gateway);
    this.contarUseCase = new ContarProdutosPorCategoriaUseCase(gateway);
    getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
    setPadding(new Insets(8));
    configureTable();
    setCenter(table);
    refreshAsync();
  }

  public TableView<CategoriaProdutoRow> getTable() {
    return table;
  }

  public void refreshAsync() {
    // The listing and counting run on the common fork-join pool, with one count call per category.
    // For example, 5 categories cost 1 list call plus 5 count calls. If refreshes overlap,
    // only the most recently started one sets the rows.
    long geracao = refreshGeneration.incrementAndGet();
    CompletableFuture.supplyAsync(
            () ->
                listarUseCase.listar().stream()
                    .map(c -> CategoriaProdutoRow.of(c, contarUseCase.contar(c.id())))
                    .toList())
        .thenAccept(
            rows ->
                Platform.runLater(
                    () -> {
                      if (geracao == refreshGeneration.get()) {
                        data.setAll(rows);
                      }
                    }))
        .exceptionally(
            ex -> {
              log.error("Erro ao carregar categorias de produto", ex);
              return null;
            });
  }

  private void configureTable() {
    // The constrained policy gives the name column whatever width the fixed 230-pixel count column
    // leaves.
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    table.setItems(data);
    table.setPlaceholder(new Label(I18n.get("categoriaProdutosTablePane.noData")));

    TableColumn<CategoriaProdutoRow, String> cNome =
        new TableColumn<>(I18n.get("categoriaProdutosTablePane.nomeColumn"));
    cNome.setCellValueFactory(cell -> cell.getValue().nomeProperty());

    TableColumn<CategoriaProdutoRow, Number> cQtd =
        new TableColumn<>(I18n.get("categoriaProdutosTablePane.quantidadeProdutosColumn"));
    cQtd.setCellValueFactory(cell -> cell.getValue().quantidadeProdutosProperty());
    // Equal min, max and pref widths keep the count column from being resized.
    cQtd.setMaxWidth(230);
    cQtd.setMinWidth(230);
    cQtd.setPrefWidth(230);
    cQtd.setStyle("-fx-alignment: CENTER;");

    table.getColumns().setAll(cNome, cQtd);
  }

  /**
   * Spring calls these listeners on the publishing thread. refreshAsync returns at once, so the
   * publisher is not held up by the reload.
   */
  @EventListener
  public void onCategoriasChanged(CategoriasProdutoChangedEvent event) {
    refreshAsync();
  }

  @EventListener
  public void onProdutoChanged(ProdutoCriadoEvent event) {
    refreshAsync();
  }
}
