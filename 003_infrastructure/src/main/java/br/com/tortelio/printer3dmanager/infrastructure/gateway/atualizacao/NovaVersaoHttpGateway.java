/*
 * Asks a remote update service whether a newer stable release exists for this machine's platform
 * and architecture, and turns the JSON reply into a VersaoDisponivel. The constructor builds the
 * query URI once and leaves the current version to be appended on each call. consultarUltima signs
 * each request through the licence gateway, using the installation identifier read from the
 * supplier at call time. It then sends the request and maps bad status codes, parse failures and
 * validation failures to IllegalStateException. validar accepts a download link only if it is
 * HTTPS, has no user info and points at a host in the configured set.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.atualizacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao.Mp3dLicencaHttpGateway;
import br.com.tortelio.printer3dmanager.usecase.atualizacao.NovaVersaoGateway;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/** Consulta HTTP da versao mais recente, com fail-closed em JSON, URL e host. */
public final class NovaVersaoHttpGateway implements NovaVersaoGateway {

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI endpoint;
    /**
     * Held as an immutable copy, so later changes to the caller's set do not change which hosts
     * validar accepts. Entries must be lowercase, because the URL host is lowercased before the
     * lookup.
     */
    private final Set<String> hostsDownload;
    private final Mp3dLicencaHttpGateway licencaGateway;
    /**
     * Read on every query rather than once, so the identifier sent is the one current at call
     * time.
     */
    private final Supplier<IdentificadorInstalacao> instalacaoAtual;

    public NovaVersaoHttpGateway(
            HttpClient httpClient,
            ObjectMapper objectMapper,
            URI baseUri,
            String plataforma,
            String arquitetura,
            Set<String> hostsDownload,
            Mp3dLicencaHttpGateway licencaGateway,
            Supplier<IdentificadorInstalacao> instalacaoAtual) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient e obrigatorio");
        // A private copy is reconfigured to ignore JSON properties other than versao, publicadaEm
        // and downloadUrl, leaving the injected mapper's settings untouched.
        this.objectMapper = objectMapper.copy().configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.hostsDownload = Set.copyOf(hostsDownload);
        this.licencaGateway = Objects.requireNonNull(licencaGateway, "licencaGateway e obrigatorio");
        this.instalacaoAtual = Objects.requireNonNull(instalacaoAtual, "instalacaoAtual e obrigatoria");
        // The leading slash makes resolve replace any path already on baseUri. The URI ends with
        // an empty versaoAtual parameter so consultarUltima can append the encoded version by
        // concatenation; for example, plataforma "Linux" with arquitetura "x64" gives
        // plataforma=linux-x64.
        this.endpoint = baseUri.resolve("/api/v1/versoes/atualizacao?canal=stable&plataforma="
                + URLEncoder.encode(plataforma.toLowerCase(Locale.ROOT) + "-" + arquitetura,
                StandardCharsets.UTF_8)
                + "&versaoAtual=");
    }

    /**
     * Maps os.arch to the two names the query uses: aarch64 or arm64 become arm64, and anything
     * else becomes x64, including a missing property read as the empty default.
     */
    public static String arquiteturaAtual() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return arch.equals("aarch64") || arch.equals("arm64") ? "arm64" : "x64";
    }

    @Override
    public Optional<VersaoDisponivel> consultarUltima(String versaoAtual) {
        // The version is URL-encoded before it is appended, so a value such as 1.2.0+b3 is sent as
        // 1.2.0%2Bb3.
        URI consulta = URI.create(endpoint + URLEncoder.encode(versaoAtual, StandardCharsets.UTF_8));
        HttpRequest requisicao = licencaGateway.autenticada(
                HttpRequest.newBuilder(consulta), instalacaoAtual.get())
                .GET()
                .build();
        HttpResponse<String> resposta;
        try {
            resposta = httpClient.send(requisicao, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException interrompida) {
            // Restores the interrupt flag, which was cleared when the exception was thrown, so
            // callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("consulta de versao interrompida", interrompida);
        } catch (IOException falha) {
            throw new IllegalStateException("FALHA_COMUNICACAO", falha);
        }
        // 204 means no update and is the only non-200 status that does not throw; for example, a
        // 404 raises IllegalStateException with the message HTTP_404.
        if (resposta.statusCode() == 204) return Optional.empty();
        if (resposta.statusCode() != 200) {
            throw new IllegalStateException("HTTP_" + resposta.statusCode());
        }
        try {
            return Optional.of(validar(objectMapper.readValue(resposta.body(), Resposta.class)));
        } catch (IOException | RuntimeException invalida) {
            throw new IllegalStateException("RESPOSTA_VERSAO_INVALIDA", invalida);
        }
    }

    private VersaoDisponivel validar(Resposta r) {
        // Requires 1 to 64 characters. Length is measured before strip, so surrounding spaces
        // count toward the limit.
        if (r.versao() == null || r.versao().isBlank() || r.versao().length() > 64) {
            throw new IllegalArgumentException("versao ausente");
        }
        // A missing downloadUrl throws NullPointerException and a malformed one throws
        // IllegalArgumentException; consultarUltima wraps both.
        URI url = URI.create(Objects.requireNonNull(r.downloadUrl(), "downloadUrl ausente"));
        if (!"https".equalsIgnoreCase(url.getScheme()) || url.getRawUserInfo() != null
                || url.getHost() == null || !hostsDownload.contains(url.getHost().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("downloadUrl fora dos hosts oficiais");
        }
        return new VersaoDisponivel(r.versao().strip(), r.publicadaEm(), url);
    }

    /**
     * Only these three JSON properties are read. An absent publicadaEm is passed on as null, since
     * validar does not check it.
     */
    private record Resposta(String versao, Instant publicadaEm, String downloadUrl) {}
}
