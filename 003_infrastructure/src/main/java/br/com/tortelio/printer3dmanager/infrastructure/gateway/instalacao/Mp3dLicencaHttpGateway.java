/*
 * Calls a remote licensing service over HTTP to revalidate a stored license, activate a key,
 * register a PKCE login attempt and exchange a login code for a license. Every request passes
 * through autenticada, which reads the installation's stored credential for this base URI,
 * Base64-encodes it into a Bearer header, zeroes the raw bytes and adds the product, installation
 * and optional serverless headers. POST bodies are built with serializar. Every call is sent by
 * executar, which maps transport errors and HTTP status codes to FalhaLicencaException before
 * parsing the JSON. License replies then become a LicencaAtual, either by updating the local
 * license in validar or by building a new one in emitir.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.ChaveLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.EstadoLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.TipoLicenca;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.CredencialTecnicaInstalacaoStore;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AtivacaoLicencaRemotaGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.FalhaLicencaException;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ValidacaoLicencaRemotaGateway;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * Adaptador HTTP para o contrato remoto de licenca.
 *
 * <h2>Padrao GoF: Adapter</h2>
 * <p>Traduz {@code LicencaAtual} do caso de uso para DTOs HTTP e respostas HTTP para
 * {@code LicencaAtual} ou {@code FalhaLicencaException}. Aqui nascem as falhas de request,
 * resposta, serializacao, autorizacao e status HTTP.</p>
 *
 * <ul>
 *   <li><b>SRP:</b> adapta HTTP para licenca; nao define politica de estados ou armazenamento.</li>
 *   <li><b>DIP:</b> exige {@code CredencialTecnicaInstalacaoStore} e expoe dominio agnostico de rede.</li>
 * </ul>
 *
 * <p>A credencial tecnica so e lida imediatamente antes da construcao do cabecalho HTTP e
 * seus bytes sao zerados logo apos a codificacao.</p>
 */
public final class Mp3dLicencaHttpGateway
        implements ValidacaoLicencaRemotaGateway, AtivacaoLicencaRemotaGateway {

    /**
     * Rota fixa de validacao/revalidacao do contrato MP3D.
     *
     * <p>A rota nao vem da configuracao local.</p>
     */
    private static final String ROTA_VALIDACAO = "/api/v1/licencas/atual";

    /**
     * Like the other fixed routes, this starts with a slash, so resolving it against the base URI
     * drops any path the base carries: a base whose path is /x/ still yields a request path
     * starting at /api/v1.
     */
    private static final String ROTA_TROCA_LOGIN =
        "/api/v1/licencas/autorizacoes-desktop/token";

    private static final String ROTA_TENTATIVA_LOGIN =
        "/api/v1/licencas/tentativas-login";

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI endpointValidacao;
    private final URI endpointAtivacao;
    private final URI endpointTrocaLogin;
    private final URI endpointTentativaLogin;
    /**
     * The base URI as text, passed with the installation id to credenciais.consultar, so changing
     * the base URI changes which stored credential is looked up.
     */
    private final String destino;
    private final String produto;
    private final String plataforma;
    /**
     * Trimmed, with null turned into an empty string; a blank value means the
     * X-Serverless-Authorization header is never sent.
     */
    private final String serverlessToken;
    private final Duration requestTimeout;
    private final CredencialTecnicaInstalacaoStore credenciais;

    public Mp3dLicencaHttpGateway(
            HttpClient httpClient,
            ObjectMapper objectMapper,
            URI baseUri,
            String rotaAtivacao,
            String produto,
            String plataforma,
            String serverlessToken,
            Duration requestTimeout,
            CredencialTecnicaInstalacaoStore credenciais) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient e obrigatorio");
        // Configures a copy so the caller's mapper is left unchanged; with
        // FAIL_ON_UNKNOWN_PROPERTIES off, extra fields in server replies are ignored instead of
        // failing the parse.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper e obrigatorio")
            .copy()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        var base = validarBaseUri(baseUri);
        this.endpointValidacao = base.resolve(ROTA_VALIDACAO);
        // The activation route is the only configurable one; rotaObrigatoria trims it and adds a
        // leading slash, so api/ativar and /api/ativar resolve to the same path at the host root.
        this.endpointAtivacao = base.resolve(rotaObrigatoria(rotaAtivacao));
        this.endpointTrocaLogin = base.resolve(ROTA_TROCA_LOGIN);
        this.endpointTentativaLogin = base.resolve(ROTA_TENTATIVA_LOGIN);
        this.destino = base.toString();
        this.produto = textoObrigatorio(produto, "produto");
        this.plataforma = textoObrigatorio(plataforma, "plataforma");
        this.serverlessToken = serverlessToken == null ? "" : serverlessToken.trim();
        this.requestTimeout = duracaoPositiva(requestTimeout);
        this.credenciais = Objects.requireNonNull(credenciais, "credenciais e obrigatorio");
    }

    /**
     * Rejects null, any scheme other than http or https (case-insensitive) and URIs without a
     * host, such as a bare relative path, before any endpoint is resolved.
     */
    private static URI validarBaseUri(URI baseUri) {
        Objects.requireNonNull(baseUri, "baseUri e obrigatoria");
        var esquema = baseUri.getScheme();
        if (!("http".equalsIgnoreCase(esquema) || "https".equalsIgnoreCase(esquema))
                || baseUri.getHost() == null) {
            throw new IllegalArgumentException("baseUri HTTP(S) invalida");
        }
        return baseUri;
    }

    private static String rotaObrigatoria(String rota) {
        var valor = textoObrigatorio(rota, "rotaAtivacao");
        return valor.startsWith("/") ? valor : "/" + valor;
    }

    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException(campo + " e obrigatorio");
        }
        return valor.trim();
    }

    private static Duration duracaoPositiva(Duration duracao) {
        Objects.requireNonNull(duracao, "requestTimeout e obrigatorio");
        if (duracao.isZero() || duracao.isNegative()) {
            throw new IllegalArgumentException("requestTimeout deve ser positivo");
        }
        return duracao;
    }

    @Override
    public LicencaAtual validar(LicencaAtual licencaLocal) {
        Objects.requireNonNull(licencaLocal, "licencaLocal e obrigatoria");

        // Authenticates with the product recorded in the local license rather than the gateway's
        // configured product, and sends a GET with no body.
        var request = autenticada(
            HttpRequest.newBuilder(endpointValidacao),
            licencaLocal.instalacaoId(),
            licencaLocal.produto()
        ).GET().build();

        // With false, only 200 is a success, and a 404 or 405 is reported as a refusal rather than
        // as unavailability.
        var resposta = executar(request, false, RespostaLicenca.class);
        // valueOf throws NullPointerException for a missing field and IllegalArgumentException for
        // a name outside the enum; both, and the same exceptions thrown by comValidacao, become a
        // RESPOSTA_VALIDACAO_INCOMPATIVEL refusal.
        try {
            return licencaLocal.comValidacao(
                TipoLicenca.valueOf(resposta.tipo()),
                EstadoLicenca.valueOf(resposta.status()),
                resposta.validaAte(),
                resposta.horarioServidor()
            );
        } catch (IllegalArgumentException | NullPointerException respostaIncompativel) {
            throw FalhaLicencaException.recusada("RESPOSTA_VALIDACAO_INCOMPATIVEL");
        }
    }

    @Override
    public LicencaAtual ativar(
            ChaveLicenca chave,
            IdentificadorInstalacao instalacaoId) {
        Objects.requireNonNull(chave, "chave e obrigatoria");
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // The key and the configured platform form the body, and emitir runs under the ATIVACAO
        // label, so failures carry codes such as FALHA_SERIALIZACAO_ATIVACAO or
        // RESPOSTA_ATIVACAO_INCOMPATIVEL.
        return emitir(
            endpointAtivacao,
            new AtivacaoRequest(chave.valor(), plataforma),
            instalacaoId,
            "ATIVACAO"
        );
    }

    /**
     * Registra a tentativa de login PKCE e recebe a identidade opaca da tentativa.
     */
    public TentativaLogin registrarTentativaLogin(
            String codeChallenge,
            URI redirectUri,
            String state,
            String versaoAplicacao,
            IdentificadorInstalacao instalacaoId) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // The challenge method is always S256; codeChallenge and state must be non-blank and are
        // trimmed, redirectUri must be non-null because toString is called on it, and
        // versaoAplicacao is passed through unchecked.
        var payload = new TentativaLoginRequest(
            textoObrigatorio(codeChallenge, "codeChallenge"),
            "S256",
            redirectUri.toString(),
            textoObrigatorio(state, "state"),
            versaoAplicacao,
            plataforma
        );
        var request = autenticada(
            HttpRequest.newBuilder(endpointTentativaLogin),
            instalacaoId
        )
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(
                serializar(payload, "TENTATIVA_LOGIN"),
                StandardCharsets.UTF_8
            ))
            .build();
        // Passing true accepts 200 or 201; a parsed body with a missing or blank tentativaId is
        // still rejected as an incompatible reply.
        var resposta = executar(request, true, TentativaLogin.class);
        if (resposta.tentativaId() == null || resposta.tentativaId().isBlank()) {
            throw FalhaLicencaException.recusada("RESPOSTA_TENTATIVA_LOGIN_INCOMPATIVEL");
        }
        return resposta;
    }

    /**
     * Troca o codigo de login e o verificador PKCE pela licenca emitida pelo servidor.
     */
    public LicencaAtual trocarCodigoLogin(
            String codigo,
            String verificadorPkce,
            URI redirectUri,
            String versaoAplicacao,
            IdentificadorInstalacao instalacaoId) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // Follows the same path as ativar, but the body carries the trimmed code and PKCE verifier
        // and failures use the LOGIN label.
        return emitir(
            endpointTrocaLogin,
            new TrocaLoginRequest(
                textoObrigatorio(codigo, "codigo"),
                textoObrigatorio(verificadorPkce, "verificadorPkce"),
                redirectUri.toString(),
                versaoAplicacao,
                plataforma
            ),
            instalacaoId,
            "LOGIN"
        );
    }

    /**
     * Picks the earlier of the local clock and the server time, so a local clock running ahead
     * never pushes the start past the server check: local 10:00:00 with server 10:00:05 gives
     * 10:00:00, while local 10:00:09 gives 10:00:05.
     */
    private static Instant inicioPresumido(Instant horarioServidor) {
        var agora = Instant.now();
        return agora.isBefore(horarioServidor) ? agora : horarioServidor;
    }

    private String serializar(Object payload, String operacao) {
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException falhaJson) {
            throw FalhaLicencaException.indisponivel("FALHA_SERIALIZACAO_" + operacao, falhaJson);
        }
    }

    private LicencaAtual emitir(
            URI endpoint,
            Object payload,
            IdentificadorInstalacao instalacaoId,
            String operacao) {
        // Serializing first means a JSON failure is raised before autenticada reads the
        // credential.
        var corpo = serializar(payload, operacao);
        var request = autenticada(HttpRequest.newBuilder(endpoint), instalacaoId)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(corpo, StandardCharsets.UTF_8))
            .build();
        var resposta = executar(request, true, RespostaLicenca.class);
        try {
            var tipo = TipoLicenca.valueOf(resposta.tipo());
            var status = EstadoLicenca.valueOf(resposta.status());
            // horarioServidor is required because it becomes verificadaEm and the fallback for
            // inicio; when it is missing, the NullPointerException ends as an
            // incompatible-response refusal.
            var verificadaEm = Objects.requireNonNull(
                resposta.horarioServidor(), "horarioServidor ausente");
            var inicio = resposta.inicio() == null
                ? inicioPresumido(verificadaEm)
                : resposta.inicio();
            // Without a server reference, the reference is derived from the installation:
            // installation id abc gives adquirida:abc.
            var referencia = resposta.referencia() == null || resposta.referencia().isBlank()
                ? "adquirida:" + instalacaoId.valor() : resposta.referencia();
            return new LicencaAtual(
                referencia, produto, tipo, status, instalacaoId, inicio,
                resposta.validaAte(), verificadaEm, null, null);
        } catch (IllegalArgumentException | NullPointerException respostaIncompativel) {
            throw FalhaLicencaException.recusada("RESPOSTA_" + operacao + "_INCOMPATIVEL");
        }
    }

    /**
     * Sends synchronously and classifies the status before parsing. The ativacao flag is true for
     * every POST call; it makes 201 a success and treats 404 or 405 as temporary unavailability.
     * Otherwise 408, 429 and any 5xx are unavailability, 401 means the installation is not
     * recognised, and anything else is a refusal named HTTP_ plus the code: 403 gives HTTP_403,
     * and a 404 from validar gives HTTP_404.
     */
    private <T> T executar(
            HttpRequest request,
            boolean ativacao,
            Class<T> tipoResposta) {
        HttpResponse<String> resposta;
        try {
            resposta = httpClient.send(
                request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException interrompida) {
            // Restores the interrupt flag that the InterruptedException cleared, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw FalhaLicencaException.indisponivel("COMUNICACAO_INTERROMPIDA", interrompida);
        } catch (IOException falhaComunicacao) {
            throw FalhaLicencaException.indisponivel("FALHA_COMUNICACAO", falhaComunicacao);
        }

        var status = resposta.statusCode();
        var sucesso = status == 200 || (ativacao && status == 201);
        if (!sucesso) {
            if (status == 408 || status == 429 || status >= 500
                || (ativacao && (status == 404 || status == 405))) {
                throw FalhaLicencaException.indisponivel("HTTP_" + status, null);
            }
            if (status == 401) {
                throw FalhaLicencaException.instalacaoNaoReconhecida();
            }
            throw FalhaLicencaException.recusada("HTTP_" + status);
        }
        try {
            // A body that cannot be parsed into the target type becomes a
            // RESPOSTA_LICENCA_INCOMPATIVEL refusal, and the parse cause is not attached.
            return objectMapper.readValue(resposta.body(), tipoResposta);
        } catch (JsonProcessingException falhaResposta) {
            throw FalhaLicencaException.recusada("RESPOSTA_LICENCA_INCOMPATIVEL");
        }
    }

    /**
     * Contrato minimo aceito pelo gateway. Campos adicionais da resposta sao ignorados.
     */
    private record RespostaLicenca(
            String referencia,
            String tipo,
            String status,
            Instant inicio,
            Instant validaAte,
            Instant horarioServidor
    ) {
    }

    /**
     * Record component names are the JSON property names sent to the server, so renaming a
     * component changes the request body.
     */
    private record AtivacaoRequest(
            String chaveLicenca,
            String plataforma
    ) {
    }

    private record TrocaLoginRequest(
            String codigo,
            String codeVerifier,
            String redirectUri,
            String versaoAplicacao,
            String plataforma
    ) {
    }

    /**
     * PKCE minimo. O verificador nao entra neste contrato.
     */
    private record TentativaLoginRequest(
            String codeChallenge,
            String codeChallengeMethod,
            String redirectUri,
            String state,
            String versaoAplicacao,
            String plataforma
    ) {
    }

    /**
     * Somente identidade opaca e prazo da tentativa.
     */
    public record TentativaLogin(String tentativaId, Instant expiraEm) {
    }

    /**
     * Adiciona os cabecalhos de autenticacao da instalacao usando o produto do gateway.
     *
     * <p>O Bearer e montado a partir da credencial atual. O cabecalho
     * {@code X-Serverless-Authorization} so e enviado quando ha token configurado.</p>
     */
    public HttpRequest.Builder autenticada(
            HttpRequest.Builder builder,
            IdentificadorInstalacao instalacaoId) {
        // Delegates using the gateway's configured product; only validar calls the three-argument
        // form with a different product.
        return autenticada(builder, instalacaoId, produto);
    }

    /**
     * Cabecalhos da instalacao; {@code X-MP3D-Produto} recebe o codigo de produto informado.
     */
    private HttpRequest.Builder autenticada(
            HttpRequest.Builder builder,
            IdentificadorInstalacao instalacaoId,
            String codigoProduto) {
        // A missing credential for this installation and base URI is a
        // CREDENCIAL_INSTALACAO_AUSENTE refusal, raised before any header is set.
        var credencial = credenciais.consultar(instalacaoId, destino)
            .orElseThrow(() -> FalhaLicencaException.recusada("CREDENCIAL_INSTALACAO_AUSENTE"));
        var valor = credencial.valor();
        String bearer;
        // The finally block zeroes the array returned by valor whether or not encoding throws.
        try {
            bearer = Base64.getEncoder().encodeToString(valor);
        } finally {
            Arrays.fill(valor, (byte) 0);
        }
        builder
            .timeout(requestTimeout)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + bearer)
            .header("X-MP3D-Produto", codigoProduto)
            .header("X-MP3D-Instalacao", instalacaoId.valor());
        // A token that already starts with "Bearer " is sent as it is; otherwise the prefix is
        // added, so raw and prefixed configured values both work.
        if (!serverlessToken.isBlank()) {
            builder.header(
                "X-Serverless-Authorization",
                serverlessToken.startsWith("Bearer ") ? serverlessToken : "Bearer " + serverlessToken
            );
        }
        return builder;
    }
}
