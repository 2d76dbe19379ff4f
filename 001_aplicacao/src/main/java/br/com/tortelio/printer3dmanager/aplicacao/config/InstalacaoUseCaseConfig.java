/*
 * Wires the installation, licensing, update and support use cases, and the clock, UUID
 * supplier, identifier generator and rescheduling policy they take.
 */
package br.com.tortelio.printer3dmanager.aplicacao.config;

import br.com.tortelio.printer3dmanager.domain.instalacao.gateway.InstalacaoLocalGateway;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.SecureRandomGeradorIdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.atualizacao.NovaVersaoGateway;
import br.com.tortelio.printer3dmanager.usecase.atualizacao.VerificarNovaVersaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.ConsultarIdentificadorInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.GeradorIdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.InicializarInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.RegistrarStartupInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AutenticacaoLicencaNavegadorGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AutenticarUsuarioValidarLicencaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.CadastroInstalacaoRemotoGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.CarregarLicencaAtualUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ConsolidarConcessaoTrialUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ConsultarSituacaoAceiteInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.LicencaAtualLocalGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.LicenciamentoInstalacaoLocalGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.PoliticaReagendamentoCadastro;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.PoliticaReagendamentoExponencial;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ProvedorCredencialTecnicaInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RecuperarInstalacaoNaoReconhecidaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarAceiteTermosInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarRecusaTermosInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.SincronizarCadastroInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ValidacaoLicencaRemotaGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.VerificarValidadeLicencaAtualUseCase;
import br.com.tortelio.printer3dmanager.usecase.suporte.DiagnosticoGateway;
import br.com.tortelio.printer3dmanager.usecase.suporte.ReportarProblemaUseCase;

import java.time.Clock;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuração dos casos de uso de instalação, licenciamento, atualização e suporte.
 */
@Configuration
public class InstalacaoUseCaseConfig {

    /**
     * Relógio do sistema usado pelos casos de uso.
     */
    @Bean
    public Clock clock() {
        return Clock.systemUTC();
    }

    /**
     * Gerador de UUIDs das decisões de termos.
     */
    @Bean
    public Supplier<UUID> geradorUuid() {
        return UUID::randomUUID;
    }

    /**
     * Gerador do identificador da instalação.
     */
    @Bean
    public GeradorIdentificadorInstalacao geradorIdentificadorInstalacao() {
        return new SecureRandomGeradorIdentificadorInstalacao();
    }

    /**
     * Política de reagendamento do cadastro remoto.
     */
    @Bean
    public PoliticaReagendamentoCadastro politicaReagendamentoCadastro() {
        return PoliticaReagendamentoExponencial.padrao();
    }

    /**
     * Cria o caso de uso que cria ou recupera o registro da instalação.
     */
    @Bean
    public InicializarInstalacaoUseCase inicializarInstalacaoUseCase(
            InstalacaoLocalGateway gateway,
            GeradorIdentificadorInstalacao gerador,
            Clock clock
    ) {
        return new InicializarInstalacaoUseCase(gateway, gerador, clock);
    }

    /**
     * Cria o caso de uso que registra a versão inicializada.
     */
    @Bean
    public RegistrarStartupInstalacaoUseCase registrarStartupInstalacaoUseCase(
            InstalacaoLocalGateway gateway
    ) {
        return new RegistrarStartupInstalacaoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de consulta do identificador da instalação.
     */
    @Bean
    public ConsultarIdentificadorInstalacaoUseCase consultarIdentificadorInstalacaoUseCase(
            InstalacaoLocalGateway gateway
    ) {
        return new ConsultarIdentificadorInstalacaoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de consulta da situação do aceite dos termos.
     */
    @Bean
    public ConsultarSituacaoAceiteInstalacaoUseCase consultarSituacaoAceiteInstalacaoUseCase(
            LicenciamentoInstalacaoLocalGateway gateway
    ) {
        return new ConsultarSituacaoAceiteInstalacaoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de registro do aceite dos termos.
     */
    @Bean
    public RegistrarAceiteTermosInstalacaoUseCase registrarAceiteTermosInstalacaoUseCase(
            LicenciamentoInstalacaoLocalGateway gateway,
            ProvedorCredencialTecnicaInstalacao provedorCredencial,
            Clock clock,
            Supplier<UUID> geradorUuid
    ) {
        return new RegistrarAceiteTermosInstalacaoUseCase(gateway, provedorCredencial, clock, geradorUuid);
    }

    /**
     * Cria o caso de uso de registro da recusa dos termos.
     */
    @Bean
    public RegistrarRecusaTermosInstalacaoUseCase registrarRecusaTermosInstalacaoUseCase(
            LicenciamentoInstalacaoLocalGateway gateway,
            Clock clock,
            Supplier<UUID> geradorUuid
    ) {
        return new RegistrarRecusaTermosInstalacaoUseCase(gateway, clock, geradorUuid);
    }

    /**
     * Cria o caso de uso de sincronização do cadastro remoto do TRIAL.
     */
    @Bean
    public SincronizarCadastroInstalacaoUseCase sincronizarCadastroInstalacaoUseCase(
            LicenciamentoInstalacaoLocalGateway localGateway,
            CadastroInstalacaoRemotoGateway remotoGateway,
            PoliticaReagendamentoCadastro politicaReagendamento,
            Clock clock
    ) {
        return new SincronizarCadastroInstalacaoUseCase(localGateway, remotoGateway, politicaReagendamento, clock);
    }

    /**
     * Cria o caso de uso de leitura da licença local.
     */
    @Bean
    public CarregarLicencaAtualUseCase carregarLicencaAtualUseCase(LicencaAtualLocalGateway gateway) {
        return new CarregarLicencaAtualUseCase(gateway);
    }

    /**
     * Cria o caso de uso de consolidação da concessão do TRIAL.
     */
    @Bean
    public ConsolidarConcessaoTrialUseCase consolidarConcessaoTrialUseCase(
            LicencaAtualLocalGateway localGateway,
            Clock clock
    ) {
        return new ConsolidarConcessaoTrialUseCase(localGateway, clock);
    }

    /**
     * Cria o caso de uso de recuperação de instalação não reconhecida.
     */
    @Bean
    public RecuperarInstalacaoNaoReconhecidaUseCase recuperarInstalacaoNaoReconhecidaUseCase(
            SincronizarCadastroInstalacaoUseCase sincronizar,
            ConsolidarConcessaoTrialUseCase consolidar
    ) {
        return new RecuperarInstalacaoNaoReconhecidaUseCase(sincronizar, consolidar);
    }

    /**
     * Cria o caso de uso de validação da licença atual.
     */
    @Bean
    public VerificarValidadeLicencaAtualUseCase verificarValidadeLicencaAtualUseCase(
            CarregarLicencaAtualUseCase carregar,
            LicencaAtualLocalGateway localGateway,
            ValidacaoLicencaRemotaGateway remotoGateway,
            Clock clock
    ) {
        return new VerificarValidadeLicencaAtualUseCase(carregar, localGateway, remotoGateway, clock);
    }

    /**
     * Cria o caso de uso de ativação da licença pelo login no navegador.
     */
    @Bean
    public AutenticarUsuarioValidarLicencaUseCase autenticarUsuarioValidarLicencaUseCase(
            AutenticacaoLicencaNavegadorGateway navegadorGateway,
            LicencaAtualLocalGateway localGateway,
            Clock clock
    ) {
        return new AutenticarUsuarioValidarLicencaUseCase(navegadorGateway, localGateway, clock);
    }

    /**
     * Cria o caso de uso de verificação de nova versão.
     */
    @Bean
    public VerificarNovaVersaoUseCase verificarNovaVersaoUseCase(NovaVersaoGateway gateway) {
        return new VerificarNovaVersaoUseCase(gateway);
    }

    /**
     * Cria o caso de uso de relato de problema.
     */
    @Bean
    public ReportarProblemaUseCase reportarProblemaUseCase(DiagnosticoGateway gateway) {
        return new ReportarProblemaUseCase(gateway);
    }
}
