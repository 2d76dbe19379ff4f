/*
 * Registers a new trial installation with the remote service and turns the reply into a
 * ConfirmacaoCadastroInstalacaoTrial. cadastrar first checks that a password is configured, then
 * serializes the pending registration and zeroes the technical credential bytes afterwards. It
 * sends a POST with Basic authentication and an optional serverless Bearer header, and then
 * classifies the status. A 201 is parsed by desserializar, while 408, 429 and 5xx become transient
 * failures carrying any wait that retryAfter reads from Retry-After. Every other outcome is a
 * failure that requires action before a new attempt.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConcessaoTrial;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConfirmacaoCadastroInstalacaoTrial;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.ReferenciaTermos;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.CadastroInstalacaoRemotoGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.FalhaCadastroInstalacaoException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

public final class Mp3dLicensingHttpGateway implements CadastroInstalacaoRemotoGateway {

    private static final String ROTA_CADASTRO = "/api/v1/instalacoes/trial";

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI endpointCadastro;
    /**
     * usuario and senha are used only to build the Basic Authorization header; usuario must be
     * non-blank and is trimmed, while senha keeps its exact characters and null becomes empty.
     */
    private final String usuario;
    private final String senha;
    private final String serverlessToken;
    private final Duration requestTimeout;
    /**
     * The reference time for turning a Retry-After date into a wait, used instead of reading the
     * system clock directly.
     */
    private final Clock clock;

    public Mp3dLicensingHttpGateway(
            HttpClient httpClient,
            ObjectMapper objectMapper,
            URI baseUri,
            String usuario,
            String senha,
            String serverlessToken,
            Duration requestTimeout,
            Clock clock) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient e obrigatorio");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper e obrigatorio")
            .copy()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.endpointCadastro = validarBaseUri(baseUri).resolve(ROTA_CADASTRO);
        this.usuario = textoObrigatorio(usuario, "usuario");
        this.senha = senha == null ? "" : senha;
        this.serverlessToken = serverlessToken == null ? "" : serverlessToken.trim();
        this.requestTimeout = duracaoPositiva(requestTimeout, "requestTimeout");
        this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
    }

    private static URI validarBaseUri(URI baseUri) {
        Objects.requireNonNull(baseUri, "baseUri e obrigatoria");
        var esquema = baseUri.getScheme();
        if (!("http".equalsIgnoreCase(esquema) || "https".equalsIgnoreCase(esquema))
                || baseUri.getHost() == null) {
            throw new IllegalArgumentException("baseUri HTTP(S) invalida");
        }
        return baseUri;
    }

    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException(campo + " e obrigatorio");
        }
        return valor.trim();
    }

    private static Duration duracaoPositiva(Duration valor, String campo) {
        Objects.requireNonNull(valor, campo + " e obrigatorio");
        if (valor.isNegative() || valor.isZero()) {
            throw new IllegalArgumentException(campo + " deve ser positivo");
        }
        return valor;
    }

    @Override
    public ConfirmacaoCadastroInstalacaoTrial cadastrar(
            CadastroInstalacaoPendente cadastro) {
        Objects.requireNonNull(cadastro, "cadastro e obrigatorio");
        if (senha.isBlank()) {
            // Corrigivel por configuração local, não por retry desta chamada.
            throw FalhaCadastroInstalacaoException.requerAcao(
                "CONFIGURACAO_CREDENCIAL_DESKTOP_AUSENTE",
                null
            );
        }

        var corpo = serializar(cadastro);
        // Content-Type, Accept and Basic Authorization are always sent; the builder stays open so
        // the serverless header can be added before build.
        var request = HttpRequest.newBuilder(endpointCadastro)
            .timeout(requestTimeout)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("Authorization", autorizacaoBasic())
            .POST(HttpRequest.BodyPublishers.ofString(corpo, StandardCharsets.UTF_8));
        if (!serverlessToken.isBlank()) {
            var token = serverlessToken.startsWith("Bearer ")
                ? serverlessToken : "Bearer " + serverlessToken;
            request.header("X-Serverless-Authorization", token);
        }

        HttpResponse<String> resposta;
        try {
            resposta = httpClient.send(request.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException interrompida) {
            Thread.currentThread().interrupt();
            throw FalhaCadastroInstalacaoException.transitoria(
                "COMUNICACAO_INTERROMPIDA", null, interrompida);
        } catch (IOException falhaComunicacao) {
            throw FalhaCadastroInstalacaoException.transitoria(
                "FALHA_COMUNICACAO", null, falhaComunicacao);
        }

        // Only 201 counts as success; any status not listed below, 200 included, reaches the
        // requires-action branch, so a 409 gives HTTP_409.
        if (resposta.statusCode() == 201) {
            return desserializar(resposta.body());
        }
        // Transient codes carry the server's Retry-After hint, which is null when the header is
        // absent or unusable.
        if (resposta.statusCode() == 408 || resposta.statusCode() == 429
                || resposta.statusCode() >= 500) {
            throw FalhaCadastroInstalacaoException.transitoria(
                "HTTP_" + resposta.statusCode(), retryAfter(resposta), null);
        }
        // Demais respostas exigem correção antes de nova tentativa.
        throw FalhaCadastroInstalacaoException.requerAcao(
            "HTTP_" + resposta.statusCode(), null);
    }

    private String serializar(CadastroInstalacaoPendente cadastro) {
        // The secret array is taken before the try so the finally block can zero it whether
        // building the request, encoding or serialization succeeds or throws.
        var segredo = cadastro.credencialTecnica().valor();
        try {
            var termos = cadastro.decisaoAceite().termos();
            // The credential travels as Base64 text, aceiteExplicito is always true, the terms
            // fields come from the accepted decision, and identificadorMaquina is filled from
            // IdentificadorMaquina.sha256().
            var request = new CadastroTrialRequest(
                termos.produto(),
                cadastro.decisaoAceite().instalacaoId().valor(),
                cadastro.plataforma(),
                cadastro.decisaoAceite().versaoAplicacao(),
                Base64.getEncoder().encodeToString(segredo),
                true,
                termos.versao(),
                termos.hashConteudoSha256(),
                termos.referenciaConteudo(),
                IdentificadorMaquina.sha256()
            );
            return objectMapper.writeValueAsString(request);
        } catch (JsonProcessingException falhaJson) {
            // Only JSON errors are mapped here; any other exception raised while reading the
            // registration propagates unchanged once the secret has been zeroed.
            throw FalhaCadastroInstalacaoException.requerAcao(
                "FALHA_SERIALIZACAO_REQUISICAO", falhaJson);
        } finally {
            Arrays.fill(segredo, (byte) 0);
        }
    }

    private ConfirmacaoCadastroInstalacaoTrial desserializar(String corpo) {
        // A null or blank body on a 201 is not treated as success but as a requires-action failure
        // with code RESPOSTA_REMOTA_VAZIA.
        if (corpo == null || corpo.isBlank()) {
            throw FalhaCadastroInstalacaoException.requerAcao(
                "RESPOSTA_REMOTA_VAZIA", null);
        }
        try {
            var resposta = objectMapper.readValue(corpo, CadastroTrialResponse.class);
            // Any license type other than TRIAL, including a missing one, is rejected; a missing
            // licenca object throws NullPointerException here and is mapped below.
            if (!"TRIAL".equals(resposta.licenca().tipo())) {
                throw new IllegalArgumentException("tipo de licenca inesperado");
            }
            var termos = new ReferenciaTermos(
                resposta.produto(),
                resposta.termosAceitos().versao(),
                resposta.termosAceitos().hashConteudoSha256(),
                resposta.termosAceitos().referenciaConteudo()
            );
            var concessao = new ConcessaoTrial(
                resposta.licenca().inicio(),
                resposta.licenca().fim(),
                resposta.licenca().duracaoDiasConcedida(),
                resposta.licenca().versaoPolitica()
            );
            // Installation id, platform and version come from the reply, not from the request that
            // was sent.
            return new ConfirmacaoCadastroInstalacaoTrial(
                IdentificadorInstalacao.de(resposta.identificadorInstalacao()),
                resposta.plataforma(),
                resposta.versaoAplicacao(),
                resposta.registradaEm(),
                termos,
                concessao
            );
        } catch (JsonProcessingException | IllegalArgumentException | NullPointerException falhaResposta) {
            // Parse errors, the type check and any IllegalArgumentException or
            // NullPointerException raised while building the domain objects all end as
            // RESPOSTA_REMOTA_INCOMPATIVEL, with the cause kept.
            throw FalhaCadastroInstalacaoException.requerAcao(
                "RESPOSTA_REMOTA_INCOMPATIVEL", falhaResposta);
        }
    }

    /**
     * Reads the first Retry-After header as whole seconds or, failing that, as an RFC 1123 date.
     * For example, 120 gives 120 seconds and -5 gives null. A date 30 seconds after
     * clock.instant() gives 30 seconds, and a date already past gives zero. Text that is neither,
     * or a number too large for a long, gives null.
     */
    private Duration retryAfter(HttpResponse<?> resposta) {
        var valor = resposta.headers().firstValue("Retry-After");
        if (valor.isEmpty()) {
            return null;
        }
        var texto = valor.orElseThrow().trim();
        try {
            var segundos = Long.parseLong(texto);
            return segundos < 0 ? null : Duration.ofSeconds(segundos);
        } catch (NumberFormatException naoNumerico) {
            try {
                var instante = ZonedDateTime.parse(
                    texto, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                var espera = Duration.between(clock.instant(), instante);
                return espera.isNegative() ? Duration.ZERO : espera;
            } catch (DateTimeParseException formatoInvalido) {
                return null;
            }
        }
    }

    /**
     * Rebuilt on every call from usuario, a colon and senha, encoded as UTF-8 and then as Base64.
     */
    private String autorizacaoBasic() {
        var credenciais = usuario + ":" + senha;
        return "Basic " + Base64.getEncoder().encodeToString(
            credenciais.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Component names are the JSON property names sent in the registration body.
     */
    private record CadastroTrialRequest(
            String produto,
            String identificadorInstalacao,
            String plataforma,
            String versaoAplicacao,
            String credencialTecnica,
            boolean aceiteExplicito,
            String versaoTermos,
            String hashConteudoTermosSha256,
            String referenciaConteudoTermos,
            String identificadorMaquina
    ) {
    }

    /**
     * Mirrors the 201 body, with nested records for termosAceitos and licenca; extra properties
     * are ignored by the configured mapper.
     */
    private record CadastroTrialResponse(
            String produto,
            String identificadorInstalacao,
            String plataforma,
            String versaoAplicacao,
            Instant registradaEm,
            TermosAceitosResponse termosAceitos,
            LicencaTrialResponse licenca
    ) {
    }

    private record TermosAceitosResponse(
            String versao,
            String hashConteudoSha256,
            String referenciaConteudo,
            Instant registradoEm
    ) {
    }

    /**
     * duracaoDiasConcedida is a primitive int, so the value passed to ConcessaoTrial is never
     * null.
     */
    private record LicencaTrialResponse(
            String tipo,
            Instant inicio,
            Instant fim,
            int duracaoDiasConcedida,
            String versaoPolitica
    ) {
    }
}
