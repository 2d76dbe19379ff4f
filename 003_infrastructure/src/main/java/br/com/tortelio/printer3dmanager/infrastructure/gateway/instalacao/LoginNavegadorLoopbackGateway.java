/*
 * Runs a browser login with PKCE over a loopback HTTP server. autenticar creates a random verifier
 * and state and starts a server on a free loopback port. It registers the login attempt with the
 * SHA-256 challenge and the redirect URI, then opens the browser on the login page. The request
 * thread waits on a CompletableFuture until the server's handler checks the returned state and
 * completes it with the authorization code. The code and the verifier are then exchanged for a
 * LicencaAtual. The server lives only for one call, and every wait, refusal or expiry is turned
 * into a FalhaLicencaException code.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AutenticacaoLicencaNavegadorGateway;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.FalhaLicencaException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Logger;

public final class LoginNavegadorLoopbackGateway implements AutenticacaoLicencaNavegadorGateway {

    /**
     * Path both of the handler context and of the redirect URI sent when registering the attempt,
     * so the two always agree.
     */
    static final String CAMINHO_RETORNO = "/callback";

    private static final Logger LOG =
            Logger.getLogger(LoginNavegadorLoopbackGateway.class.getName());

    /**
     * One shared generator for both the verifier and the state.
     */
    private static final SecureRandom ALEATORIO = new SecureRandom();

    /**
     * Page shown in the browser after the callback. Its no-referrer meta tag keeps the callback
     * URL, which carries the code, out of Referer headers of later requests from that tab.
     */
    private static final byte[] PAGINA_RETORNO = """
            <!DOCTYPE html><html lang="pt-BR"><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <meta name="referrer" content="no-referrer"><title>Maker Profit 3D</title>
            <style>
            *{box-sizing:border-box}
            body{margin:0;min-height:100vh;font-family:Arial,Helvetica,sans-serif;color:#102e35;background:#f5f1e8;
            background-image:linear-gradient(rgba(18,61,70,.04) 1px,transparent 1px),linear-gradient(90deg,rgba(18,61,70,.04) 1px,transparent 1px);
            background-size:72px 72px}
            header{height:82px;padding:0 6vw;display:flex;align-items:center;gap:12px;border-bottom:1px solid #cdd9d7;font-size:19px;font-weight:800}
            header i{display:grid;place-items:center;width:38px;height:38px;border-radius:10px;background:#2388f5;color:#fff;
            font-style:normal;font-size:25px;box-shadow:0 6px 15px #2388f550}
            header b{color:#2388f5}
            main{max-width:760px;margin-inline:auto;padding:clamp(42px,7vw,96px) 20px}
            section{background:#fff;border:1px solid #cdd9d7;border-radius:12px;box-shadow:0 25px 60px #102e3518;padding:clamp(22px,4vw,40px)}
            .eyebrow{margin:0;color:#f06a2a;font-size:13px;letter-spacing:.24em;font-weight:900;text-transform:uppercase}
            h1{font-size:clamp(32px,5vw,52px);letter-spacing:-.03em;margin:18px 0 10px}
            p{color:#587077;line-height:1.55;margin:6px 0 0}
            </style></head><body>
            <header><i aria-hidden="true">◇</i><span>Maker <b>Profit 3D</b></span></header>
            <main><section><p class="eyebrow">Maker Profit 3D</p><h1>Pronto!</h1>
            <p>Você já pode fechar esta aba e voltar ao Maker Profit 3D.</p></section></main>
            </body></html>
            """.getBytes(StandardCharsets.UTF_8);

    private final URI paginaLogin;
    private final Duration validadeTentativa;
    /**
     * Registers the attempt and exchanges the code; this class only drives the local part of the
     * flow.
     */
    private final Mp3dLicencaHttpGateway licencaGateway;

    public LoginNavegadorLoopbackGateway(
            URI paginaLogin,
            Duration validadeTentativa,
            Mp3dLicencaHttpGateway licencaGateway) {
        this.paginaLogin = Objects.requireNonNull(paginaLogin, "paginaLogin e obrigatoria");
        this.validadeTentativa = Objects.requireNonNull(validadeTentativa,
                "validadeTentativa e obrigatoria");
        this.licencaGateway = Objects.requireNonNull(licencaGateway, "licencaGateway e obrigatorio");
    }

    /**
     * Runs on the server's thread for each callback request, and try-with-resources closes the
     * exchange on every path.
     */
    private static void receberRetorno(
            HttpExchange troca, String stateEsperado, CompletableFuture<String> codigo)
            throws IOException {
        try (troca) {
            final var parametros = parametros(troca.getRequestURI().getRawQuery());
            // A missing state becomes the empty string, which never equals a generated state of 43
            // characters, so the request is rejected.
            final var state = parametros.getOrDefault("state", "");
            // Comparacao em tempo constante para nao vazar o state esperado
            if (!"GET".equals(troca.getRequestMethod())
                    || !MessageDigest.isEqual(
                    state.getBytes(StandardCharsets.UTF_8),
                    stateEsperado.getBytes(StandardCharsets.UTF_8))) {
                // Wrong method or state gets a bare 400 and leaves the future untouched, so
                // autenticar keeps waiting for a valid callback.
                troca.sendResponseHeaders(400, -1);
                return;
            }
            final var recebido = parametros.get("code");
            // A callback without a code completes the future exceptionally, which autenticar
            // reports as LOGIN_RECUSADO. Once the future is done, later callbacks do not change
            // it.
            if (recebido != null && !recebido.isBlank()) {
                codigo.complete(recebido);
            } else {
                codigo.completeExceptionally(new IllegalStateException("login sem codigo"));
            }
            troca.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            troca.sendResponseHeaders(200, PAGINA_RETORNO.length);
            troca.getResponseBody().write(PAGINA_RETORNO);
        }
    }

    /**
     * Splits a raw query into decoded pairs. Pairs with no '=' or an empty name are skipped, and
     * duplicate names keep the first value. For example, "code=a%2Bb&state=x&code=z" gives code
     * "a+b" and state "x".
     */
    private static Map<String, String> parametros(String consulta) {
        final var parametros = new HashMap<String, String>();
        if (consulta == null) {
            return parametros;
        }
        for (final var par : consulta.split("&")) {
            final var igual = par.indexOf('=');
            if (igual > 0) {
                parametros.putIfAbsent(
                        URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return parametros;
    }

    // Desafio PKCE (S256): SHA-256 do verificador em Base64 URL sem padding
    static String desafio(String verificador) {
        // The verifier uses only Base64 URL characters, so US-ASCII encodes it exactly. SHA-256 is
        // always present on the Java platform, so the catch does not trigger in practice.
        try {
            final var hash = MessageDigest.getInstance("SHA-256")
                    .digest(verificador.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException impossivel) {
            throw new IllegalStateException(impossivel);
        }
    }

    /**
     * 32 random bytes give 43 Base64 URL characters without padding, within the 43 to 128
     * characters PKCE allows for a verifier.
     */
    private static String aleatorio() {
        final var bytes = new byte[32];
        ALEATORIO.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String codificar(String valor) {
        // Form-encodes a value placed in the login page query string.
        return URLEncoder.encode(valor, StandardCharsets.UTF_8);
    }

    @Override
    public LicencaAtual autenticar(
            IdentificadorInstalacao instalacaoId,
            String versaoAplicacao,
            Consumer<URI> abrirNavegador) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        final var verificador = aleatorio();
        final var state = aleatorio();
        final var codigo = new CompletableFuture<String>();
        final HttpServer servidor;
        try {
            // Port 0 lets the system choose a free port on the loopback interface only, and
            // backlog 0 uses the system default.
            servidor = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException falha) {
            throw FalhaLicencaException.indisponivel("RETORNO_LOCAL_INDISPONIVEL", falha);
        }
        // The handler captures this call's state and future, so each call validates only its own
        // callback.
        servidor.createContext(
                CAMINHO_RETORNO, troca -> receberRetorno(troca, state, codigo));
        servidor.start();
        try {
            // The redirect carries the actual bound port, read after start, because the port is
            // not known beforehand.
            final var redirectUri = URI.create(
                    "http://127.0.0.1:" + servidor.getAddress().getPort() + CAMINHO_RETORNO);
            final Mp3dLicencaHttpGateway.TentativaLogin tentativa;
            try {
                // Only the challenge leaves the process here; the verifier is sent later, at code
                // exchange.
                tentativa = licencaGateway.registrarTentativaLogin(
                        desafio(verificador), redirectUri, state,
                        versaoAplicacao, instalacaoId);
            } catch (FalhaLicencaException falha) {
                LOG.warning("Falha ao registrar a tentativa de login: " + falha.codigo());
                // A 400 from registration is reported as unavailable under the same code, and
                // other failures propagate unchanged.
                throw "HTTP_400".equals(falha.codigo())
                        ? FalhaLicencaException.indisponivel(falha.codigo(), falha)
                        : falha;
            }
            abrirNavegador.accept(URI.create(
                    paginaLogin + "?tentativa=" + codificar(tentativa.tentativaId())));
            // Blocks the caller until a valid callback arrives or prazo runs out.
            final var recebido = codigo.get(
                    prazo(tentativa.expiraEm()).toMillis(), TimeUnit.MILLISECONDS);
            try {
                // The exchange must repeat the same redirect URI given at registration. Failures
                // are logged by code and rethrown as they are.
                return licencaGateway.trocarCodigoLogin(
                        recebido, verificador, redirectUri, versaoAplicacao, instalacaoId);
            } catch (FalhaLicencaException falha) {
                LOG.warning("Falha ao trocar o codigo de login: " + falha.codigo());
                throw falha;
            }
        } catch (InterruptedException cancelada) {
            // Restores the interrupt flag before reporting the login as cancelled.
            Thread.currentThread().interrupt();
            throw FalhaLicencaException.indisponivel("LOGIN_CANCELADO", cancelada);
        } catch (TimeoutException expirada) {
            LOG.warning("Tentativa de login expirada");
            throw FalhaLicencaException.recusada("LOGIN_EXPIRADO");
        } catch (ExecutionException recusado) {
            LOG.warning("Login recusado pelo site");
            throw FalhaLicencaException.recusada("LOGIN_RECUSADO");
        } finally {
            // Stops the server immediately on every outcome, including exceptions not caught
            // above.
            servidor.stop(0);
        }
    }

    /**
     * Waits for the shorter of the time left until expiraEm and validadeTentativa, or
     * validadeTentativa when there is no expiry. With validadeTentativa at 5 minutes, expiry in 2
     * minutes gives 2 and expiry in 10 minutes gives 5. An expiry already past yields a negative
     * duration, which is smaller and is returned as is.
     */
    private Duration prazo(Instant expiraEm) {
        if (expiraEm == null) {
            return validadeTentativa;
        }
        final var restante = Duration.between(Instant.now(), expiraEm);
        return restante.compareTo(validadeTentativa) < 0 ? restante : validadeTentativa;
    }
}
