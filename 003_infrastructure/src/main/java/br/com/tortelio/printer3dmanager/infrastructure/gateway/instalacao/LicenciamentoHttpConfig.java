/*
 * Wires the HTTP gateways for licensing, browser login, update checks and remote installation
 * registration from mp3d.* properties. Each HTTP-backed bean builds its own java.net HttpClient
 * with the configured connect timeout and redirects disabled. Each also gets its own Jackson
 * ObjectMapper with JavaTimeModule for java.time values. The login and update beans are injected
 * with the Mp3dLicencaHttpGateway bean. Properties without defaults (base-url, terms.product,
 * login-url, download-hosts, usuario) must be set, or the context fails to start.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.gateway.InstalacaoLocalGateway;
import br.com.tortelio.printer3dmanager.infrastructure.gateway.atualizacao.NovaVersaoHttpGateway;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.CredencialTecnicaInstalacaoStore;
import br.com.tortelio.printer3dmanager.usecase.atualizacao.NovaVersaoGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.CadastroInstalacaoRemotoGateway;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Clock;
import java.time.Duration;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LicenciamentoHttpConfig {

    /**
     * Defaults apply when properties are absent: the activation path, the WINDOWS platform, an
     * empty serverless token, and 5s connect and 15s request timeouts. Spring converts values such
     * as "15s" into Duration. The request timeout goes to the gateway, not the client, because
     * java.net.http sets request timeouts per request.
     */
    @Bean
    public Mp3dLicencaHttpGateway mp3dLicencaHttpGateway(
        @Value("${mp3d.licensing.base-url}") URI baseUri,
        @Value("${mp3d.licensing.activation-path:/api/v1/licencas/ativacoes}") String activationPath,
        @Value("${mp3d.licensing.terms.product}") String produto,
        @Value("${mp3d.licensing.plataforma:WINDOWS}") String plataforma,
        @Value("${mp3d.licensing.serverless-token:}") String serverlessToken,
        @Value("${mp3d.licensing.connect-timeout:5s}") Duration connectTimeout,
        @Value("${mp3d.licensing.request-timeout:15s}") Duration requestTimeout,
        CredencialTecnicaInstalacaoStore credenciais
    ) {
        HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
        return new Mp3dLicencaHttpGateway(httpClient, objectMapper, baseUri, activationPath, produto,
            plataforma, serverlessToken, requestTimeout, credenciais);
    }

    @Bean
    public LoginNavegadorLoopbackGateway loginNavegadorLoopbackGateway(
        @Value("${mp3d.licensing.login-url}") URI paginaLogin,
        @Value("${mp3d.licensing.login-timeout:20m}") Duration validadeTentativa,
        Mp3dLicencaHttpGateway licencaGateway
    ) {
        // The login attempt lifetime defaults to 20 minutes, and the licence gateway passed in is
        // the bean built above.
        return new LoginNavegadorLoopbackGateway(paginaLogin, validadeTentativa, licencaGateway);
    }

    @Bean
    public NovaVersaoGateway novaVersaoGateway(
        @Value("${mp3d.licensing.base-url}") URI baseUri,
        @Value("${mp3d.licensing.plataforma:WINDOWS}") String plataforma,
        @Value("${mp3d.updates.download-hosts}") Set<String> hostsDownload,
        @Value("${mp3d.licensing.connect-timeout:5s}") Duration connectTimeout,
        Mp3dLicencaHttpGateway licencaGateway,
        InstalacaoLocalGateway instalacaoGateway
    ) {
        HttpClient httpClient = HttpClient.newBuilder().connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NEVER).build();
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
        // The installation id is supplied lazily. The lambda queries InstalacaoLocalGateway on
        // every call and throws IllegalStateException with INSTALACAO_AUSENTE when no installation
        // is recorded. The architecture comes from NovaVersaoHttpGateway.arquiteturaAtual().
        return new NovaVersaoHttpGateway(httpClient, objectMapper, baseUri, plataforma,
            NovaVersaoHttpGateway.arquiteturaAtual(), hostsDownload, licencaGateway,
            () -> instalacaoGateway.consultar()
                .orElseThrow(() -> new IllegalStateException("INSTALACAO_AUSENTE")).identificador());
    }

    @Bean
    public CadastroInstalacaoRemotoGateway cadastroInstalacaoRemotoGateway(
        @Value("${mp3d.licensing.base-url}") URI baseUri,
        @Value("${mp3d.licensing.usuario}") String usuario,
        @Value("${mp3d.licensing.senha:}") String senha,
        @Value("${mp3d.licensing.serverless-token:}") String serverlessToken,
        @Value("${mp3d.licensing.connect-timeout:5s}") Duration connectTimeout,
        @Value("${mp3d.licensing.request-timeout:15s}") Duration requestTimeout
    ) {
        HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(connectTimeout)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());
        // This bean is a Mp3dLicensingHttpGateway, a class separate from the licence gateway
        // above. It is given the configured usuario and senha (empty by default), the serverless
        // token and a UTC system clock.
        return new Mp3dLicensingHttpGateway(httpClient, objectMapper, baseUri, usuario, senha,
            serverlessToken, requestTimeout, Clock.systemUTC());
    }
}
