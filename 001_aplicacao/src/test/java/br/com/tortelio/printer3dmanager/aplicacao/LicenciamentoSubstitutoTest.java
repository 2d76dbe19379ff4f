/*
 * Jobs S2, S4 and W19 through the use cases and the real HTTP gateways against the stand-in
 * server of stubs/: the trial registration, the licence validation and the login are refused;
 * the update check finds a newer version or none; the diagnostics come back with a reference.
 */
package br.com.tortelio.printer3dmanager.aplicacao;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.CatalogoTermosTrialLocal;
import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.ConfiguracaoLicenciamentoDesktop;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.EstadoLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.TipoLicenca;
import br.com.tortelio.printer3dmanager.usecase.atualizacao.VerificarNovaVersaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.GeradorIdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.InicializarInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AutenticarUsuarioValidarLicencaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ConsultarSituacaoAceiteInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.EstadoInicializacaoLicenciamento;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.LicencaAtualLocalGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarAceiteTermosInput;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.RegistrarAceiteTermosInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusAtivacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusSincronizacaoCadastro;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.StatusVerificacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.SincronizarCadastroInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.VerificarValidadeLicencaAtualUseCase;
import br.com.tortelio.printer3dmanager.usecase.suporte.ReportarProblemaUseCase;

import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Each call goes over HTTP to the server the base class started on PORTA_SUBSTITUTO, and the
 * expected statuses and versions below are that server's fixed answers. Most tests generate a new
 * installation identifier so their records don't mix in the shared database.
 */
class LicenciamentoSubstitutoTest extends ContextoAplicacaoTeste {

    @Autowired
    ApplicationContext contexto;

    /** Instalação com os termos aceitos, como depois de S2: a credencial técnica existe. */
    private IdentificadorInstalacao aceitarTermos(IdentificadorInstalacao instalacao) {
        // Registers acceptance with the locally loaded trial terms, the running app version, and
        // the platform and destination from the desktop configuration bean. The sync, validation
        // and login cases are run only after this step.
        var configuracao = contexto.getBean(ConfiguracaoLicenciamentoDesktop.class);
        contexto.getBean(RegistrarAceiteTermosInstalacaoUseCase.class).executar(new RegistrarAceiteTermosInput(
                instalacao, contexto.getBean(CatalogoTermosTrialLocal.class).carregar(), AppVersionResolver.resolve(),
                configuracao.plataforma(), configuracao.destino()));
        // Returns the same identifier it was given so a test can accept and use it in one
        // expression.
        return instalacao;
    }

    private IdentificadorInstalacao aceitarTermos() {
        return aceitarTermos(contexto.getBean(GeradorIdentificadorInstalacao.class).gerar());
    }

    @Test
    void cadastroDoTrialRecusado() {
        var instalacao = aceitarTermos();

        // The server's refusal does not throw here. It comes back as REQUER_ACAO, and the stored
        // registration keeps "HTTP_403" as its last error code.
        var sincronizacao = contexto.getBean(SincronizarCadastroInstalacaoUseCase.class)
                .executar(instalacao, contexto.getBean(ConfiguracaoLicenciamentoDesktop.class).destino());

        assertThat(sincronizacao.status()).isEqualTo(StatusSincronizacaoCadastro.REQUER_ACAO);
        assertThat(sincronizacao.cadastroEncontrado().orElseThrow().ultimoCodigoErro()).isEqualTo("HTTP_403");
    }

    @Test
    void validacaoDaLicencaRecusada() {
        var instalacao = aceitarTermos();
        var agora = Instant.now();
        // Seeds an active trial licence valid from one day ago to ten days ahead, with the last
        // check now. The local dates alone would allow access, so they do not explain the
        // LICENCA_INVALIDA expected below.
        contexto.getBean(LicencaAtualLocalGateway.class).salvar(new LicencaAtual("trial:" + instalacao.valor(),
                "printer3d-manager", TipoLicenca.TRIAL, EstadoLicenca.ATIVA, instalacao,
                agora.minus(1, ChronoUnit.DAYS), agora.plus(10, ChronoUnit.DAYS), agora, null, null));

        var resultado = contexto.getBean(VerificarValidadeLicencaAtualUseCase.class).executar(instalacao);

        assertThat(resultado.status()).isEqualTo(StatusVerificacaoLicenca.LICENCA_INVALIDA);
        assertThat(resultado.liberarAcesso()).isFalse();
    }

    @Test
    void loginRecusadoSemAbrirONavegador() {
        var instalacao = aceitarTermos();
        var navegadorAberto = new AtomicBoolean();

        // The third argument is the callback that would open a URI in a browser. It only sets the
        // flag, which must stay false, showing the refused key ends the flow before any browser
        // step.
        var resultado = contexto.getBean(AutenticarUsuarioValidarLicencaUseCase.class)
                .executar(instalacao, AppVersionResolver.resolve(), uri -> navegadorAberto.set(true));

        assertThat(resultado.status()).isEqualTo(StatusAtivacaoLicenca.CHAVE_RECUSADA);
        assertThat(navegadorAberto).isFalse();
    }

    @Test
    void atualizacaoEncontradaSomenteQuandoMaisNova() {
        // Uses the installation the context itself initialises, and accepts the terms only if
        // still needed. Another test class may already have accepted them in the shared storage,
        // and accepting again is avoided.
        var instalacao = contexto.getBean(InicializarInstalacaoUseCase.class).executar(AppVersionResolver.resolve());
        if (contexto.getBean(ConsultarSituacaoAceiteInstalacaoUseCase.class).executar(instalacao.identificador(),
                contexto.getBean(ConfiguracaoLicenciamentoDesktop.class).destino()).estado()
                == EstadoInicializacaoLicenciamento.APRESENTAR_TERMOS) {
            aceitarTermos(instalacao.identificador());
        }
        var verificar = contexto.getBean(VerificarNovaVersaoUseCase.class);

        // The server offers 1.1.0. From 1.0.0 it is returned with an https download URL. From
        // 1.1.0 (equal) and 2.0.0 (newer) nothing comes back, so only a strictly newer offer
        // counts, not mere inequality.
        var nova = verificar.executar("1.0.0");

        assertThat(nova).isPresent();
        assertThat(nova.orElseThrow().versao()).isEqualTo("1.1.0");
        assertThat(nova.orElseThrow().urlDownload().getScheme()).isEqualTo("https");
        assertThat(verificar.executar("1.1.0")).isEmpty();
        assertThat(verificar.executar("2.0.0")).isEmpty();
    }

    @Test
    void diagnosticoEnviadoDevolveReferencia() throws Exception {
        var reportar = contexto.getBean(ReportarProblemaUseCase.class);
        // prepararPrevia returns an Optional; orElseThrow makes an absent preview fail the test
        // right here.
        var previa = reportar.prepararPrevia(AppVersionResolver.resolve()).orElseThrow();

        var envio = reportar.enviar(previa);

        assertThat(envio.status()).isEqualTo(ReportarProblemaUseCase.Status.ENVIADO);
        // The reference the server returns is carried as the only query parameter of the form URI:
        // 8 to 128 letters, digits, underscores or hyphens.
        assertThat(envio.formulario().getQuery()).matches("diagnostico=[A-Za-z0-9_-]{8,128}");
        // The server writes each received diagnostic under the folder passed as
        // --pasta-diagnosticos by the base class, so a non-empty listing shows the upload arrived.
        // The try block closes the directory stream.
        try (var recebidos = Files.list(PASTA_DADOS.resolve("diagnosticos-recebidos"))) {
            assertThat(recebidos).isNotEmpty();
        }
    }
}
