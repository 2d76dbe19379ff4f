/*
 * Sends a prepared diagnostic to a remote endpoint and returns a support-form link that carries
 * the reference the server assigns. The constructor checks the form and privacy URLs against
 * allowed hosts, so a bad configuration fails at startup. preparar hands collection to
 * ColetorLogDiagnostico. enviar posts the JSON body, maps transport, status and response errors to
 * FalhaEnvioDiagnostico codes, checks the returned reference and appends it to the form URL.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.suporte;

import br.com.tortelio.printer3dmanager.usecase.suporte.DiagnosticoGateway;
import br.com.tortelio.printer3dmanager.usecase.suporte.DiagnosticoPreparado;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class DiagnosticoHttpGateway implements DiagnosticoGateway {

    /**
     * A reference must be 8 to 128 letters, digits, underscores or hyphens, so URL-encoding it
     * never changes it.
     */
    private static final Pattern REFERENCIA = Pattern.compile("[A-Za-z0-9_-]{8,128}");
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI endpoint;
    private final URI formulario;
    private final URI privacidade;
    private final String serverlessToken;
    private final Duration requestTimeout;
    private final ColetorLogDiagnostico coletor;

    public DiagnosticoHttpGateway(
        HttpClient httpClient,
        ObjectMapper objectMapper,
        URI endpoint,
        URI formulario,
        URI privacidade,
        Set<String> hostsOficiais,
        String serverlessToken,
        Duration requestTimeout,
        ColetorLogDiagnostico coletor) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient é obrigatório");
        // Works on a copy so that ignoring unknown properties, which lets Resposta read only
        // referencia from a larger reply, leaves the caller's mapper unchanged.
        this.objectMapper = objectMapper.copy().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint é obrigatório");
        this.formulario = oficial(formulario, hostsOficiais);
        this.privacidade = oficial(privacidade, hostsOficiais);
        // A null or blank token means no authorization header is sent.
        this.serverlessToken = serverlessToken == null ? "" : serverlessToken.trim();
        this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout é obrigatório");
        this.coletor = Objects.requireNonNull(coletor, "coletor é obrigatório");
    }

    /**
     * Accepts only https URLs without user info whose lowercased host is in the set, so set
     * entries must be lowercase to match; anything else throws IllegalArgumentException.
     */
    static URI oficial(URI url, Set<String> hostsOficiais) {
        Objects.requireNonNull(url, "url de suporte é obrigatória");
        if (!"https".equalsIgnoreCase(url.getScheme())
                || url.getRawUserInfo() != null
                || url.getHost() == null
                || !hostsOficiais.contains(url.getHost().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("url de suporte fora dos hosts oficiais: " + url);
        }
        return url;
    }

    private static Map<String, Object> corpo(DiagnosticoPreparado d) {
        // Insertion order fixes the JSON field order; the idempotency key travels as a header, not
        // in the body.
        var corpo = new LinkedHashMap<String, Object>();
        corpo.put("versaoAplicacao", d.versaoAplicacao());
        corpo.put("sistemaOperacional", d.sistemaOperacional());
        corpo.put("periodoInicio", d.periodoInicio());
        corpo.put("periodoFim", d.periodoFim());
        corpo.put("truncado", d.truncado());
        corpo.put("conteudo", d.conteudo());
        return corpo;
    }

    @Override
    public DiagnosticoPreparado preparar(String versaoAplicacao) {
        return coletor.coletar(versaoAplicacao);
    }

    @Override
    public URI enviar(DiagnosticoPreparado diagnostico) {
        HttpResponse<String> resposta;
        try {
            var builder = HttpRequest.newBuilder(endpoint)
                    .timeout(requestTimeout)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("Idempotency-Key", diagnostico.chaveIdempotencia())
                    .POST(HttpRequest.BodyPublishers.ofString(
                        objectMapper.writeValueAsString(corpo(diagnostico)), StandardCharsets.UTF_8));
            // A token of abc is sent as Bearer abc; one that already starts with Bearer is sent
            // unchanged.
            if (!serverlessToken.isBlank()) {
                builder.header(
                    "X-Serverless-Authorization",
                    serverlessToken.startsWith("Bearer ") ? serverlessToken : "Bearer " + serverlessToken);
            }
            // HttpTimeoutException is an IOException, so its catch must come before the generic
            // one; timeouts and interruptions are the only failures flagged true.
            resposta = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException timeout) {
            throw new DiagnosticoGateway.FalhaEnvioDiagnostico("TIMEOUT", true, timeout);
        } catch (InterruptedException interrompida) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // further up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new DiagnosticoGateway.FalhaEnvioDiagnostico("INTERROMPIDO", true, interrompida);
        } catch (IOException falha) {
            throw new DiagnosticoGateway.FalhaEnvioDiagnostico("FALHA_COMUNICACAO", false, falha);
        }
        // Only 200 and 201 count as success; any other status, including a redirect, becomes a
        // failure code such as HTTP_503.
        if (resposta.statusCode() != 200 && resposta.statusCode() != 201) {
            throw new DiagnosticoGateway.FalhaEnvioDiagnostico("HTTP_" + resposta.statusCode(), false, null);
        }
        String referencia;
        try {
            referencia = objectMapper.readValue(resposta.body(), Resposta.class).referencia();
        } catch (IOException invalida) {
            throw new DiagnosticoGateway.FalhaEnvioDiagnostico("RESPOSTA_INVALIDA", false, invalida);
        }
        if (referencia == null || !REFERENCIA.matcher(referencia).matches()) {
            throw new DiagnosticoGateway.FalhaEnvioDiagnostico("REFERENCIA_INVALIDA", false, null);
        }
        // anexa a referência ao formulário, respeitando uma query já existente
        var separador = formulario.getRawQuery() == null ? "?" : "&";
        return URI.create(formulario + separador + "diagnostico=" + URLEncoder.encode(referencia, StandardCharsets.UTF_8));
    }

    @Override
    public URI formularioPadrao() {
        return formulario;
    }

    @Override
    public URI politicaPrivacidade() {
        return privacidade;
    }

    private record Resposta(String referencia) {}
}
