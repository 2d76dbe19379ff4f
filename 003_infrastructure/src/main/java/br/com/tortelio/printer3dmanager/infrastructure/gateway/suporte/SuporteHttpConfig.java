/*
 * Wires the diagnostic gateway from configuration properties, building an HTTP client that never
 * follows redirects and a log collector for the configured file.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.suporte;

import br.com.tortelio.printer3dmanager.usecase.suporte.DiagnosticoGateway;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SuporteHttpConfig {

    /**
     * An empty default token means no authorization header; timeouts default to 5s to connect and
     * 30s per request.
     */
    @Bean
    public DiagnosticoGateway diagnosticoGateway(
        @Value("${mp3d.licensing.base-url}") URI baseUri,
        @Value("${mp3d.support.diagnostics-path}") String caminhoDiagnosticos,
        @Value("${mp3d.support.form-url}") URI formulario,
        @Value("${mp3d.support.privacy-url}") URI privacidade,
        @Value("${mp3d.support.log-file}") Path arquivoLog,
        @Value("${mp3d.updates.download-hosts}") Set<String> hostsOficiais,
        @Value("${mp3d.licensing.serverless-token:}") String serverlessToken,
        @Value("${mp3d.licensing.connect-timeout:5s}") Duration connectTimeout,
        @Value("${mp3d.support.request-timeout:30s}") Duration requestTimeout) {
        // With redirects disabled, a 3xx reply reaches the gateway and is reported as an HTTP_
        // failure instead of being followed to another host.
        var httpClient = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        return new DiagnosticoHttpGateway(
            httpClient,
            new ObjectMapper(),
            baseUri.resolve(caminhoDiagnosticos),
            formulario,
            privacidade,
            hostsOficiais,
            serverlessToken,
            requestTimeout,
            new ColetorLogDiagnostico(arquivoLog));
    }
}
