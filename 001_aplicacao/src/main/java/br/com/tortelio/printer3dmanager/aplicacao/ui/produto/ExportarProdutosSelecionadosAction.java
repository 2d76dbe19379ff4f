/*
 * Exports the products the user selected in a table to an .xls file. It keeps only visible rows
 * whose product id is in the selection set, and warns and stops when none match. It then asks for
 * a destination, maps the rows with ProdutoRowExportacaoMapper, gets the file bytes from the use
 * case and writes them to disk. Success or failure is reported in a modal alert. The modal dialogs
 * require a call from the JavaFX application thread.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.mapper.ProdutoRowExportacaoMapper;
import br.com.tortelio.printer3dmanager.usecase.produto.exportacao.ExportarProdutosXlsUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.exportacao.ProdutoRowExportacao;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.springframework.stereotype.Component;

@Component
public class ExportarProdutosSelecionadosAction {

    private final ExportarProdutosXlsUseCase exportarProdutosXlsUseCase;

    public ExportarProdutosSelecionadosAction(
            final ExportarProdutosXlsUseCase exportarProdutosXlsUseCase) {
        this.exportarProdutosXlsUseCase = Objects.requireNonNull(exportarProdutosXlsUseCase,
                "exportarProdutosXlsUseCase é obrigatório");
    }

    /**
     * Selected ids with no visible row are ignored, and rows with a null product or id are skipped
     * rather than failing.
     */
    public void executar(final Window owner, final Collection<ProdutoRow> rowsVisiveis,
            final Set<UUID> produtosSelecionados) {
        Objects.requireNonNull(rowsVisiveis, "rowsVisiveis é obrigatório");
        Objects.requireNonNull(produtosSelecionados, "produtosSelecionados é obrigatório");

        final List<ProdutoRow> selecionados = rowsVisiveis.stream()
                .filter(Objects::nonNull)
                .filter(row -> row.getProduto() != null)
                .filter(row -> row.getProduto().id() != null)
                .filter(row -> produtosSelecionados.contains(row.getProduto().id()))
                .toList();

        if (selecionados.isEmpty()) {
            new Alert(Alert.AlertType.WARNING, I18n.get("exportarProdutosSelecionadosAction.noSelectionWarning")).showAndWait();
            return;
        }

        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(I18n.get("exportarProdutosSelecionadosAction.dialogTitle"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(I18n.get("exportarProdutosSelecionadosAction.fileFilter"), "*.xls"));
        fileChooser.setInitialFileName(I18n.get("exportarProdutosSelecionadosAction.defaultFileName"));
        final File file = fileChooser.showSaveDialog(owner);
        // A cancelled dialog returns null, so nothing is written and no alert is shown.
        if (file == null) {
            return;
        }

        // Any exception from mapping, generation or writing ends in the same generic error alert,
        // and its details are not shown. Files.write creates the file or truncates an existing
        // one.
        try {
            final List<ProdutoRowExportacao> itens = selecionados.stream()
                    .map(ProdutoRowExportacaoMapper::toExportacao)
                    .toList();
            final byte[] conteudo = exportarProdutosXlsUseCase.executar(itens);
            Files.write(file.toPath(), conteudo);
            new Alert(Alert.AlertType.INFORMATION, I18n.get("exportarProdutosSelecionadosAction.successMessage"))
                    .showAndWait();
        } catch (final Exception ex) {
            final Alert erro = new Alert(Alert.AlertType.ERROR,
                    I18n.get("exportarProdutosSelecionadosAction.errorMessage"),
                    ButtonType.OK);
            erro.setHeaderText(I18n.get("exportarProdutosSelecionadosAction.errorTitle"));
            erro.showAndWait();
        }
    }
}
