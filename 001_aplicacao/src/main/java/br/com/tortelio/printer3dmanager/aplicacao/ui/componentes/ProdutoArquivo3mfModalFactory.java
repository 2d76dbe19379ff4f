/*
 * Spring component that holds the three 3MF use cases for associating, deleting and analysing a
 * file. It hands them to each new `ProdutoArquivo3mfModal`, so callers only supply the owner
 * window and the product or file data.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutoArquivo3mfModal;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AnalisarArquivo3mfUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AssociarArquivo3mfProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.ExcluirArquivo3mfProdutoUseCase;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

import javafx.stage.Window;

import org.springframework.stereotype.Component;

@Component
public class ProdutoArquivo3mfModalFactory {

    private final AssociarArquivo3mfProdutoUseCase associarUseCase;
    private final ExcluirArquivo3mfProdutoUseCase excluirUseCase;
    private final AnalisarArquivo3mfUseCase analisarUseCase;

    public ProdutoArquivo3mfModalFactory(AssociarArquivo3mfProdutoUseCase associarUseCase,
                                         ExcluirArquivo3mfProdutoUseCase excluirUseCase,
                                         AnalisarArquivo3mfUseCase analisarUseCase) {
        this.associarUseCase = Objects.requireNonNull(associarUseCase);
        this.excluirUseCase = Objects.requireNonNull(excluirUseCase);
        this.analisarUseCase = Objects.requireNonNull(analisarUseCase);
    }

    /**
     * Used for a product that already has an id, passing its UUID and its currently saved file to
     * the modal.
     */
    public ProdutoArquivo3mfModal create(Window owner, UUID produtoUuid, ArquivoSalvo arquivoAtual) {
        return new ProdutoArquivo3mfModal(
                owner,
                produtoUuid,
                arquivoAtual,
                associarUseCase,
                excluirUseCase,
                analisarUseCase
        );
    }

    /**
     * Used before the product exists: there is no UUID, only the path of a file still pending,
     * which goes to the modal's other constructor.
     */
    public ProdutoArquivo3mfModal createParaNovoProduto(Window owner, Path arquivoPendente) {
        return new ProdutoArquivo3mfModal(
                owner,
                arquivoPendente,
                associarUseCase,
                excluirUseCase,
                analisarUseCase
        );
    }
}
