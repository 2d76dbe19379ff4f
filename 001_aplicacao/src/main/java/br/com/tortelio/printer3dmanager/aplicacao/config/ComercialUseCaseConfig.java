/*
 * Wires the client, quote and consignment use cases to their gateways.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ArmazenamentoDocumentoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ConsignacaoGateway;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.GeradorPdfConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ValidadorQrPagamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.gateway.OrcamentoGateway;
import br.com.tortelio.printer3dmanager.domain.orcamento.gateway.OrcamentoPdfGateway;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.usecase.calculo.CalculoValoresUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.AlterarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.AtivarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.CadastrarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.InativarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.ListarClientesUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.CarregarProdutosConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.CriarRevisaoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.EmitirConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ExportarDocumentoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ListarConsignacoesUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ObterDocumentoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.SalvarRascunhoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ValidarQrPagamentoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.VisualizarPreviaConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.CarregarProdutosOrcamentoUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ExportarOrcamentoPdfUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ListarOrcamentosUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.SalvarOrcamentoUseCase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuração dos casos de uso de clientes, orçamentos e consignações.
 */
@Configuration
public class ComercialUseCaseConfig {

    /**
     * Cria o caso de uso de listagem de clientes.
     */
    @Bean
    public ListarClientesUseCase listarClientesUseCase(ClienteGateway clienteGateway) {
        return new ListarClientesUseCase(clienteGateway);
    }

    /**
     * Cria o caso de uso de cadastro de cliente.
     */
    @Bean
    public CadastrarClienteUseCase cadastrarClienteUseCase(ClienteGateway clienteGateway) {
        return new CadastrarClienteUseCase(clienteGateway);
    }

    /**
     * Cria o caso de uso de alteração de cliente.
     */
    @Bean
    public AlterarClienteUseCase alterarClienteUseCase(ClienteGateway clienteGateway) {
        return new AlterarClienteUseCase(clienteGateway);
    }

    /**
     * Cria o caso de uso de ativação de cliente.
     */
    @Bean
    public AtivarClienteUseCase ativarClienteUseCase(ClienteGateway clienteGateway) {
        return new AtivarClienteUseCase(clienteGateway);
    }

    /**
     * Cria o caso de uso de inativação de cliente.
     */
    @Bean
    public InativarClienteUseCase inativarClienteUseCase(ClienteGateway clienteGateway) {
        return new InativarClienteUseCase(clienteGateway);
    }

    /**
     * Cria o caso de uso de listagem de orçamentos.
     */
    @Bean
    public ListarOrcamentosUseCase listarOrcamentosUseCase(OrcamentoGateway gateway) {
        return new ListarOrcamentosUseCase(gateway);
    }

    /**
     * Cria o caso de uso de salvamento de orçamento.
     */
    @Bean
    public SalvarOrcamentoUseCase salvarOrcamentoUseCase(OrcamentoGateway gateway) {
        return new SalvarOrcamentoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de exportação do orçamento em PDF.
     */
    @Bean
    public ExportarOrcamentoPdfUseCase exportarOrcamentoPdfUseCase(OrcamentoPdfGateway pdf) {
        return new ExportarOrcamentoPdfUseCase(pdf);
    }

    /**
     * Cria o caso de uso de carga dos produtos do orçamento.
     */
    @Bean
    public CarregarProdutosOrcamentoUseCase carregarProdutosOrcamentoUseCase(ProdutoGateway produtos) {
        return new CarregarProdutosOrcamentoUseCase(produtos);
    }

    /**
     * Cria o caso de uso de validação do QR de pagamento.
     */
    @Bean
    public ValidarQrPagamentoUseCase validarQrPagamentoUseCase(ValidadorQrPagamento validador) {
        return new ValidarQrPagamentoUseCase(validador);
    }

    /**
     * Cria o caso de uso de listagem de consignações.
     */
    @Bean
    public ListarConsignacoesUseCase listarConsignacoesUseCase(ConsignacaoGateway gateway) {
        return new ListarConsignacoesUseCase(gateway);
    }

    /**
     * Cria o caso de uso de salvamento do rascunho de consignação.
     */
    @Bean
    public SalvarRascunhoConsignacaoUseCase salvarRascunhoConsignacaoUseCase(ConsignacaoGateway gateway) {
        return new SalvarRascunhoConsignacaoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de prévia do documento de consignação.
     */
    @Bean
    public VisualizarPreviaConsignacaoUseCase visualizarPreviaConsignacaoUseCase(
            GeradorPdfConsignacao gerador,
            ArmazenamentoDocumentoConsignacao armazenamento
    ) {
        return new VisualizarPreviaConsignacaoUseCase(gerador, armazenamento);
    }

    /**
     * Cria o caso de uso de emissão da consignação.
     */
    @Bean
    public EmitirConsignacaoUseCase emitirConsignacaoUseCase(
            ConsignacaoGateway gateway,
            GeradorPdfConsignacao gerador,
            ArmazenamentoDocumentoConsignacao armazenamento
    ) {
        return new EmitirConsignacaoUseCase(gateway, gerador, armazenamento);
    }

    /**
     * Cria o caso de uso de criação de revisão da consignação.
     */
    @Bean
    public CriarRevisaoConsignacaoUseCase criarRevisaoConsignacaoUseCase(ConsignacaoGateway gateway) {
        return new CriarRevisaoConsignacaoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de obtenção do documento emitido.
     */
    @Bean
    public ObterDocumentoConsignacaoUseCase obterDocumentoConsignacaoUseCase(
            ConsignacaoGateway gateway,
            ArmazenamentoDocumentoConsignacao armazenamento
    ) {
        return new ObterDocumentoConsignacaoUseCase(gateway, armazenamento);
    }

    /**
     * Cria o caso de uso de exportação do documento emitido.
     */
    @Bean
    public ExportarDocumentoConsignacaoUseCase exportarDocumentoConsignacaoUseCase(
            ObterDocumentoConsignacaoUseCase obter
    ) {
        return new ExportarDocumentoConsignacaoUseCase(obter);
    }

    /**
     * Cria o caso de uso de carga dos produtos da consignação.
     */
    @Bean
    public CarregarProdutosConsignacaoUseCase carregarProdutosConsignacaoUseCase(
            ProdutoGateway produtos,
            DispositivoGateway dispositivos,
            CalculoValoresUseCase calculo
    ) {
        return new CarregarProdutosConsignacaoUseCase(produtos, dispositivos, calculo);
    }
}
