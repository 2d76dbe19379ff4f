/*
 * Wires the product-file use cases as Spring beans by handing each one the gateways it needs.
 * Every bean here receives ProdutoArquivosGateway, the same instance the 3MF configuration injects
 * under Spring's default singleton scope, so image listing, saving, deletion, product deletion and
 * the aggregated view all go through one file store. Only product deletion and the visualization
 * bean also take ProdutoGateway. Only the visualization bean pulls in the configuration gateways
 * and CalculoValoresUseCase, which must be registered as a bean elsewhere for startup to succeed.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.BuscarProdutoVisualizacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.ExcluirProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ExcluirImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.ListarImagemProdutoArquivoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.imagem.SalvarImagemProdutoArquivoUseCase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuração dos casos de uso relacionados aos arquivos de produtos.
 */
@Configuration
public class ProdutoArquivosUseCaseConfig {

    /**
     * Cria o caso de uso de listagem de imagens por produto.
     *
     * @param produtoArquivosGateway gateway de arquivos.
     * @return caso de uso de listagem.
     */
    @Bean
    public ListarImagemProdutoArquivoUseCase listarImagemProdutoArquivoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        // Listing depends on the file gateway alone, so it reads stored images without consulting
        // the product record itself.
        return new ListarImagemProdutoArquivoUseCase(produtoArquivosGateway);
    }

    /**
     * Cria o caso de uso de salvamento de imagens por produto.
     *
     * @param produtoArquivosGateway gateway de arquivos.
     * @return caso de uso de salvamento.
     */
    @Bean
    public SalvarImagemProdutoArquivoUseCase salvarImagemProdutoArquivoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        // Saving shares the gateway with listing and deletion, so an image saved here is what the
        // listing bean returns through that same store.
        return new SalvarImagemProdutoArquivoUseCase(produtoArquivosGateway);
    }

    /**
     * Cria o caso de uso de exclusão de imagens por produto.
     *
     * @param produtoArquivosGateway gateway de arquivos.
     * @return caso de uso de exclusão.
     */
    @Bean
    public ExcluirImagemProdutoArquivoUseCase excluirImagemProdutoArquivoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        // Image deletion needs only the file gateway; any link to the product record is not
        // provided by this factory.
        return new ExcluirImagemProdutoArquivoUseCase(produtoArquivosGateway);
    }

    /**
     * Cria o caso de uso de exclusão de produto.
     *
     * @param produtoGateway gateway de produto.
     * @param produtoArquivosGateway gateway de arquivos.
     * @return caso de uso de exclusão de produto.
     */
    @Bean
    public ExcluirProdutoUseCase excluirProdutoUseCase(
            ProdutoGateway produtoGateway,
            ProdutoArquivosGateway produtoArquivosGateway
    ) {
        // Product deletion is given both the product gateway and the file gateway. Anything it
        // must clean up has to be reachable through those two, since nothing else is injected.
        return new ExcluirProdutoUseCase(produtoGateway, produtoArquivosGateway);
    }

    /**
     * Cria o caso de uso de visualização agregada do produto.
     *
     * @param produtoGateway gateway de produto.
     * @param produtoArquivosGateway gateway de arquivos.
     * @param filamentoGateway gateway de filamentos.
     * @param acessorioGateway gateway de acessórios.
     * @param parametroCalculoGateway gateway de parâmetros de cálculo.
     * @param categoriaProdutoGateway gateway de categorias.
     * @param dispositivoGateway gateway de dispositivos.
     * @param calculoValoresUseCase caso de uso de cálculo de valores.
     * @return caso de uso de visualização.
     */
    @Bean
    public BuscarProdutoVisualizacaoUseCase buscarProdutoVisualizacaoUseCase(
            ProdutoGateway produtoGateway,
            ProdutoArquivosGateway produtoArquivosGateway,
            FilamentoGateway filamentoGateway,
            AcessorioGateway acessorioGateway,
            ParametroCalculoGateway parametroCalculoGateway,
            CategoriaProdutoGateway categoriaProdutoGateway,
            DispositivoGateway dispositivoGateway,
            CalculoValoresUseCase calculoValoresUseCase
    ) {
        // The eight arguments must follow the constructor's order. They all have different types,
        // so a swap fails to compile instead of silently wiring the wrong gateway. This bean is
        // the only one here that depends on another use case bean, so CalculoValoresUseCase must
        // be creatable before this factory runs.
        return new BuscarProdutoVisualizacaoUseCase(
                produtoGateway,
                produtoArquivosGateway,
                filamentoGateway,
                acessorioGateway,
                parametroCalculoGateway,
                categoriaProdutoGateway,
                dispositivoGateway,
                calculoValoresUseCase
        );
    }
}
