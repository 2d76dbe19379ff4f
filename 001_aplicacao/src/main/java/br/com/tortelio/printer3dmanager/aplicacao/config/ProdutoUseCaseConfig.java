/*
 * Wires the product, category, cost calculation and XLS export use cases.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.CopiarProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.SalvarProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.ContarProdutosPorCategoriaUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.ListarCategoriaProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.SalvarCategoriaProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.exportacao.ExportarProdutosXlsUseCase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuração dos casos de uso de produtos e cálculo.
 */
@Configuration
public class ProdutoUseCaseConfig {

    /**
     * Cria o caso de uso de cálculo de custos e preços.
     */
    @Bean
    public CalculoValoresUseCase calculoValoresUseCase(
            FilamentoGateway filamentoGateway,
            AcessorioGateway acessorioGateway,
            ParametroCalculoGateway parametroGateway,
            EmbalagemGateway embalagemGateway
    ) {
        return new CalculoValoresUseCase(filamentoGateway, acessorioGateway, parametroGateway, embalagemGateway);
    }

    /**
     * Cria o caso de uso de salvamento de produto.
     */
    @Bean
    public SalvarProdutoUseCase salvarProdutoUseCase(ProdutoGateway gateway) {
        return new SalvarProdutoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de cópia de produto.
     */
    @Bean
    public CopiarProdutoUseCase copiarProdutoUseCase(
            ProdutoGateway produtos,
            ProdutoArquivosGateway arquivos
    ) {
        return new CopiarProdutoUseCase(produtos, arquivos);
    }

    /**
     * Cria o caso de uso de listagem de categorias.
     */
    @Bean
    public ListarCategoriaProdutoUseCase listarCategoriaProdutoUseCase(CategoriaProdutoGateway gateway) {
        return new ListarCategoriaProdutoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de salvamento de categoria.
     */
    @Bean
    public SalvarCategoriaProdutoUseCase salvarCategoriaProdutoUseCase(CategoriaProdutoGateway gateway) {
        return new SalvarCategoriaProdutoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de contagem de produtos por categoria.
     */
    @Bean
    public ContarProdutosPorCategoriaUseCase contarProdutosPorCategoriaUseCase(
            CategoriaProdutoGateway gateway
    ) {
        return new ContarProdutosPorCategoriaUseCase(gateway);
    }

    /**
     * Cria o caso de uso de exportação de produtos em XLS.
     */
    @Bean
    public ExportarProdutosXlsUseCase exportarProdutosXlsUseCase() {
        return new ExportarProdutosXlsUseCase();
    }
}
