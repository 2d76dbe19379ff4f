/*
 * Stand-in (substituto) for the three remote services the program reaches through the one base URL
 * in mp3d.licensing.base-url: the licence server, the update service and the support diagnostics
 * service. It is a small local HTTP server on the loopback interface, written from the program's
 * own gateways, for running and testing the program where the real services cannot be reached.
 *
 * - Licence server: every licence route (trial registration, current licence, login attempt, login
 *   code exchange, key activation) is ALWAYS refused with 403 and a small JSON error. It never
 *   grants a licence, never confirms a trial registration and never issues a key or code.
 * - Update service: GET /api/v1/versoes/atualizacao answers 200 with the stand-in's latest version
 *   when it is numerically newer than versaoAtual, otherwise 204.
 * - Support service: the diagnostics POST is stored as a JSON file named after a generated
 *   reference and answered 201 {"referencia": "..."}.
 * - Anything else: 404.
 *
 * Settings, each as --name=value argument, or -Dsubstituto.name=value, or the default:
 *   porta                 18080
 *   versao-recente        1.1.0
 *   host-download         localhost   (host of the https downloadUrl; list it in download-hosts)
 *   caminho-diagnosticos  /api/v1/suporte/diagnosticos
 *   caminho-ativacao      /api/v1/licencas/ativacoes
 *   pasta-diagnosticos    stubs/target/diagnosticos
 */
package br.com.tortelio.printer3dmanager.stubs.servidor;

import br.com.tortelio.printer3dmanager.domain.atualizacao.VersaoAplicacao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class ServidorSubstituto {

    static final String ROTA_TRIAL = "/api/v1/instalacoes/trial";
    static final String ROTA_LICENCA_ATUAL = "/api/v1/licencas/atual";
    static final String ROTA_TENTATIVA_LOGIN = "/api/v1/licencas/tentativas-login";
    static final String ROTA_TROCA_LOGIN = "/api/v1/licencas/autorizacoes-desktop/token";
    static final String ROTA_ATUALIZACAO = "/api/v1/versoes/atualizacao";

    /** Time part of a diagnostic's reference, e.g. diag_20261218045000_a1b2c3d4e5f6. */
    private static final DateTimeFormatter CARIMBO =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    private static final SecureRandom ALEATORIO = new SecureRandom();

    private final ObjectMapper json = new ObjectMapper();
    private final String versaoRecente;
    private final String hostDownload;
    private final Instant publicadaEm = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private final Path pastaDiagnosticos;
    private final Set<String> rotasLicenca;
    private final String rotaDiagnosticos;
    /** Idempotency-Key -> reference already given, so a resent diagnostic is stored only once. */
    private final Map<String, String> referenciasPorChave = new ConcurrentHashMap<>();

    ServidorSubstituto(String versaoRecente, String hostDownload, Path pastaDiagnosticos,
                       String rotaDiagnosticos, String rotaAtivacao) {
        this.versaoRecente = versaoRecente;
        this.hostDownload = hostDownload;
        this.pastaDiagnosticos = pastaDiagnosticos;
        this.rotaDiagnosticos = rotaDiagnosticos;
        this.rotasLicenca = Set.of(
            ROTA_TRIAL, ROTA_LICENCA_ATUAL, ROTA_TENTATIVA_LOGIN, ROTA_TROCA_LOGIN, rotaAtivacao);
    }

    public static void main(String[] args) throws Exception {
        var cfg = configuracao(args);
        int porta = Integer.parseInt(cfg.apply("porta", "18080"));
        var versao = cfg.apply("versao-recente", "1.1.0").strip();
        VersaoAplicacao.interpretar(versao)
            .orElseThrow(() -> new IllegalArgumentException("versao-recente invalida: " + versao));
        var host = cfg.apply("host-download", "localhost").strip().toLowerCase(Locale.ROOT);
        var pasta = Path.of(cfg.apply("pasta-diagnosticos", "stubs/target/diagnosticos"))
            .toAbsolutePath().normalize();
        Files.createDirectories(pasta);
        var substituto = new ServidorSubstituto(versao, host, pasta,
            rota(cfg.apply("caminho-diagnosticos", "/api/v1/suporte/diagnosticos")),
            rota(cfg.apply("caminho-ativacao", "/api/v1/licencas/ativacoes")));

        var servidor = HttpServer.create(
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0);
        servidor.createContext("/", substituto::atender);
        servidor.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        servidor.start();
        var fim = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            servidor.stop(0);
            fim.countDown();
        }));
        System.out.printf(
            "Servidor substituto (licencas: sempre recusa; atualizacao: %s; diagnosticos: %s -> %s)"
                + " em http://127.0.0.1:%d%n",
            versao, substituto.rotaDiagnosticos, pasta, servidor.getAddress().getPort());
        System.out.flush();
        fim.await(); // stays in the foreground until the process is ended
    }

    /** --name=value beats -Dsubstituto.name=value, which beats the default. */
    private static java.util.function.BinaryOperator<String> configuracao(String[] args) {
        var argumentos = new HashMap<String, String>();
        for (var arg : args) {
            var igual = arg.indexOf('=');
            if (!arg.startsWith("--") || igual < 3) {
                throw new IllegalArgumentException("argumento esperado como --nome=valor: " + arg);
            }
            argumentos.put(arg.substring(2, igual), arg.substring(igual + 1));
        }
        return (nome, padrao) -> {
            var valor = argumentos.get(nome);
            if (valor == null || valor.isBlank()) {
                valor = System.getProperty("substituto." + nome);
            }
            return valor == null || valor.isBlank() ? padrao : valor.strip();
        };
    }

    private static String rota(String valor) {
        var r = valor.strip();
        return r.startsWith("/") ? r : "/" + r;
    }

    private void atender(HttpExchange troca) {
        try {
            var caminho = troca.getRequestURI().getPath();
            var metodo = troca.getRequestMethod();
            if (rotasLicenca.contains(caminho)) {
                recusarLicenca(troca);
            } else if (ROTA_ATUALIZACAO.equals(caminho)) {
                if ("GET".equals(metodo)) {
                    consultarAtualizacao(troca);
                } else {
                    responder(troca, 405, erro("METODO_NAO_PERMITIDO", "Use GET."));
                }
            } else if (rotaDiagnosticos.equals(caminho)) {
                if ("POST".equals(metodo)) {
                    receberDiagnostico(troca);
                } else {
                    responder(troca, 405, erro("METODO_NAO_PERMITIDO", "Use POST."));
                }
            } else {
                responder(troca, 404, erro("NAO_ENCONTRADO", "Rota desconhecida."));
            }
        } catch (RuntimeException | IOException falha) {
            System.err.println("Servidor substituto: falha ao atender "
                + troca.getRequestURI().getPath() + ": " + falha);
            try {
                responder(troca, 500, erro("FALHA_INTERNA", "Falha no servidor substituto."));
            } catch (IOException | RuntimeException jaRespondida) {
                // headers already sent; nothing more can be done
            }
        } finally {
            troca.close();
        }
    }

    /**
     * 403 is outside every status the gateways treat as success, "unavailable" (408, 429, 5xx,
     * and 404/405 on POST) or "installation not recognised" (401), so each call ends refused.
     */
    private void recusarLicenca(HttpExchange troca) throws IOException {
        troca.getRequestBody().readAllBytes();
        responder(troca, 403, erro("LICENCA_RECUSADA",
            "Servidor substituto: licencas nunca sao concedidas."));
    }

    private void consultarAtualizacao(HttpExchange troca) throws IOException {
        var consulta = parametros(troca.getRequestURI().getRawQuery());
        var atual = consulta.get("versaoAtual");
        if (atual == null || atual.isBlank()) {
            responder(troca, 400, erro("VERSAO_ATUAL_AUSENTE", "Informe versaoAtual."));
            return;
        }
        var recente = VersaoAplicacao.interpretar(versaoRecente).orElseThrow();
        if (VersaoAplicacao.interpretar(atual).map(v -> recente.compareTo(v) <= 0).orElse(false)) {
            troca.sendResponseHeaders(204, -1);
            return;
        }
        var plataforma = consulta.getOrDefault("plataforma", "").toLowerCase(Locale.ROOT);
        var resposta = new LinkedHashMap<String, Object>();
        resposta.put("versao", versaoRecente);
        resposta.put("publicadaEm", publicadaEm.toString());
        resposta.put("downloadUrl", "https://" + hostDownload + "/downloads/printer3d-manager-"
            + versaoRecente + "-" + plataforma + ".zip");
        responder(troca, 200, resposta);
    }

    private void receberDiagnostico(HttpExchange troca) throws IOException {
        var bytes = troca.getRequestBody().readAllBytes();
        JsonNode diagnostico;
        try {
            diagnostico = json.readTree(bytes);
        } catch (IOException invalido) {
            diagnostico = null;
        }
        if (diagnostico == null || !diagnostico.isObject() || !diagnostico.path("conteudo").isTextual()) {
            responder(troca, 400, erro("DIAGNOSTICO_INVALIDO", "Esperado objeto JSON com conteudo."));
            return;
        }
        var cabecalho = troca.getRequestHeaders().getFirst("Idempotency-Key");
        var chave = cabecalho == null || cabecalho.isBlank() ? null : cabecalho.strip();
        var agora = Instant.now();
        var referencia = "diag_" + CARIMBO.format(agora) + "_"
            + HexFormat.of().formatHex(bytesAleatorios(6));
        ObjectNode registro = json.createObjectNode();
        registro.put("referencia", referencia);
        registro.put("recebidoEm", agora.toString());
        registro.put("idempotencyKey", chave);
        registro.set("diagnostico", diagnostico);
        synchronized (this) {
            if (chave != null) {
                var anterior = referenciasPorChave.get(chave);
                if (anterior != null) {
                    responder(troca, 200, Map.of("referencia", anterior));
                    return;
                }
            }
            json.writer(SerializationFeature.INDENT_OUTPUT)
                .writeValue(pastaDiagnosticos.resolve(referencia + ".json").toFile(), registro);
            if (chave != null) {
                referenciasPorChave.put(chave, referencia);
            }
        }
        responder(troca, 201, Map.of("referencia", referencia));
    }

    private static Map<String, String> parametros(String consulta) {
        var parametros = new HashMap<String, String>();
        if (consulta == null) {
            return parametros;
        }
        for (var par : consulta.split("&")) {
            var igual = par.indexOf('=');
            if (igual > 0) {
                try {
                    parametros.putIfAbsent(
                        URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException malformado) {
                    // an undecodable pair is skipped
                }
            }
        }
        return parametros;
    }

    private static Map<String, Object> erro(String codigo, String mensagem) {
        var corpo = new LinkedHashMap<String, Object>();
        corpo.put("erro", codigo);
        corpo.put("mensagem", mensagem);
        return corpo;
    }

    private void responder(HttpExchange troca, int status, Object corpo) throws IOException {
        var bytes = json.writeValueAsBytes(corpo);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.getResponseHeaders().set("Cache-Control", "no-store");
        troca.sendResponseHeaders(status, bytes.length);
        troca.getResponseBody().write(bytes);
    }

    private static byte[] bytesAleatorios(int quantidade) {
        var bytes = new byte[quantidade];
        ALEATORIO.nextBytes(bytes);
        return bytes;
    }
}
