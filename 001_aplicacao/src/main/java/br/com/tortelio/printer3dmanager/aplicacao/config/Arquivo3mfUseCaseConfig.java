/*
 * Registers the five Spring beans of the per-product 3MF flow, each built by a direct constructor
 * call from beans Spring injects by type. Analysis is the only one tied to the slicer project
 * reader from the infrastructure layer. Association, deletion and retrieval all receive the same
 * ProdutoArquivosGateway, so they share one persistence path. Reconciliation is built with nothing
 * injected. No call order is needed, because Spring resolves each parameter before invoking the
 * factory, and a missing reader or gateway bean stops context startup.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.infrastructure.slicer.ThreeMfSlicerProjectReader;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AnalisarArquivo3mfUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AssociarArquivo3mfProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.ConciliarMetadados3mfUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.ExcluirArquivo3mfProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.ObterArquivo3mfProdutoUseCase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuração dos use cases do fluxo de arquivos 3MF por produto.
 */
@Configuration
public class Arquivo3mfUseCaseConfig {

    /**
     * Cria o caso de uso de análise.
     *
     * @param reader leitor de metadados de projetos 3MF.
     * @return caso de uso de análise.
     */
    @Bean
    public AnalisarArquivo3mfUseCase analisarArquivo3mfUseCase(ThreeMfSlicerProjectReader reader) {
        // The reader is a concrete infrastructure type rather than a domain gateway, so replacing
        // the slicer reader means changing this signature.
        return new AnalisarArquivo3mfUseCase(reader);
    }

    /**
     * Cria o caso de uso de conciliação.
     *
     * @return caso de uso de conciliação.
     */
    @Bean
    public ConciliarMetadados3mfUseCase conciliarMetadados3mfUseCase() {
        // No dependencies are passed in, so whatever this use case works on must reach it through
        // its method arguments.
        return new ConciliarMetadados3mfUseCase();
    }

    /**
     * Cria o caso de uso de associação.
     *
     * @param produtoArquivosGateway persistência de arquivos por produto.
     * @return caso de uso de associação.
     */
    @Bean
    public AssociarArquivo3mfProdutoUseCase associarArquivo3mfProdutoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        return new AssociarArquivo3mfProdutoUseCase(produtoArquivosGateway);
    }

    /**
     * Cria o caso de uso de exclusão.
     *
     * @param produtoArquivosGateway persistência de arquivos por produto.
     * @return caso de uso de exclusão.
     */
    @Bean
    public ExcluirArquivo3mfProdutoUseCase excluirArquivo3mfProdutoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        return new ExcluirArquivo3mfProdutoUseCase(produtoArquivosGateway);
    }

    /**
     * Cria o caso de uso de obtenção do arquivo 3MF do produto.
     *
     * @param produtoArquivosGateway persistência de arquivos por produto.
     * @return caso de uso de obtenção do 3MF.
     */
    @Bean
    public ObterArquivo3mfProdutoUseCase obterArquivo3mfProdutoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        return new ObterArquivo3mfProdutoUseCase(produtoArquivosGateway);
    }
}
