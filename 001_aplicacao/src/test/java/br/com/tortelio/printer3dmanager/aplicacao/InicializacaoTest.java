/*
 * Job S1: the Spring context starts on SQLite and every screen and use case resolves; the
 * installation is created on the first run and found again on the next; a new installation is
 * asked for the trial terms.
 */
package br.com.tortelio.printer3dmanager.aplicacao;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.tortelio.printer3dmanager.aplicacao.licenciamento.ConfiguracaoLicenciamentoDesktop;
import br.com.tortelio.printer3dmanager.aplicacao.ui.WorkspaceView;
import br.com.tortelio.printer3dmanager.domain.instalacao.InstalacaoAplicacao;
import br.com.tortelio.printer3dmanager.infrastructure.config.AppStoragePaths;
import br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao.InstalacaoLocalGatewayImpl;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.SecureRandomGeradorIdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.GeradorIdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.usecase.instalacao.InicializarInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ConsultarSituacaoAceiteInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.EstadoInicializacaoLicenciamento;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs on the Spring context cached by the base class, so the data folder and database may already
 * hold records written by other test classes. Each assertion therefore looks only at the bean
 * graph or at what the test itself creates.
 */
class InicializacaoTest extends ContextoAplicacaoTeste {

    @Autowired
    ConfigurableApplicationContext contexto;

    @Test
    void contextoResolveTelasECasosDeUso() {
        // Lazy beans are dropped, so only beans the context creates on its own startup are forced.
        // The package check skips Spring and library beans. getType can return null when a type
        // cannot be known without creating the bean, hence the null guard.
        var fabrica = contexto.getBeanFactory();
        var nomes = Arrays.stream(contexto.getBeanDefinitionNames())
                .filter(nome -> !fabrica.getBeanDefinition(nome).isLazyInit())
                .filter(nome -> {
                    Class<?> tipo = contexto.getType(nome);
                    return tipo != null && tipo.getName().startsWith("br.com.tortelio.printer3dmanager");
                })
                .toList();
        // Calling getBean on every remaining name creates each screen and use case now. A missing
        // dependency or a throwing constructor then fails this test instead of surfacing later in
        // the program.
        nomes.forEach(contexto::getBean);
        assertThat(nomes).contains("workspaceView", "calculoValoresUseCase", "salvarOrcamentoUseCase",
                "emitirConsignacaoUseCase", "verificarValidadeLicencaAtualUseCase");
        // WorkspaceView is a JavaFX node, so a non-empty child list shows its layout was built;
        // that needs the toolkit the base class starts in its BeforeAll.
        assertThat(contexto.getBean(WorkspaceView.class).getChildrenUnmodifiable()).isNotEmpty();
        // The file sits under the app.storage.base-dir value registered by the base class, so its
        // presence shows SQLite storage was opened in the temporary folder.
        assertThat(PASTA_DADOS.resolve("printer3d-manager.db")).exists();
    }

    @Test
    void instalacaoCriadaNoPrimeiroInicioEReencontradaNoSeguinte(@TempDir Path pasta) {
        // Built by hand on a TempDir of its own rather than taken from the context, so the first
        // executar really starts with no instalacao.properties, whatever other tests did.
        var caso = new InicializarInstalacaoUseCase(
                new InstalacaoLocalGatewayImpl(new AppStoragePaths(pasta.toString())),
                new SecureRandomGeradorIdentificadorInstalacao(), Clock.systemUTC());

        InstalacaoAplicacao primeira = caso.executar("1.0.0");
        // The second run passes another version. For example, executar("1.0.0") writes the file
        // and executar("1.1.0") reads it back, so the identifier repeats and
        // versaoInicialConhecida stays "1.0.0".
        InstalacaoAplicacao segunda = caso.executar("1.1.0");

        assertThat(Files.exists(pasta.resolve("instalacao.properties"))).isTrue();
        assertThat(segunda.identificador()).isEqualTo(primeira.identificador());
        assertThat(segunda.versaoInicialConhecida()).contains("1.0.0");
    }

    @Test
    void instalacaoNovaApresentaOsTermos() {
        // A freshly generated identifier has no acceptance recorded, so the query must answer
        // APRESENTAR_TERMOS with work still blocked.
        var situacao = contexto.getBean(ConsultarSituacaoAceiteInstalacaoUseCase.class).executar(
                contexto.getBean(GeradorIdentificadorInstalacao.class).gerar(),
                contexto.getBean(ConfiguracaoLicenciamentoDesktop.class).destino());

        assertThat(situacao.estado()).isEqualTo(EstadoInicializacaoLicenciamento.APRESENTAR_TERMOS);
        assertThat(situacao.liberarTrabalho()).isFalse();
    }
}
