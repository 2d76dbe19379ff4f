/*
 * Reads the tail of a log file and reduces it to a diagnostic that holds only timestamped header
 * lines and stack-trace lines, with sensitive fragments masked. coletar reads at most LIMITE_BYTES
 * from the end of the file and passes the text to sanitizar. sanitizar drops a partial first
 * entry, filters each line and masks it through limpar, then trims from the front until the
 * content fits. It takes the covered period from the first and last surviving headers.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.suporte;

import br.com.tortelio.printer3dmanager.usecase.suporte.DiagnosticoPreparado;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ColetorLogDiagnostico {

    /**
     * 262144 bytes: the limit on the bytes read from disk and also on the size of the sanitized
     * content.
     */
    static final int LIMITE_BYTES = 256 * 1024;
    static final String OMITIDA = "[linha omitida]";
    /**
     * Requires a full timestamp with milliseconds followed by a space, so any match is at least 24
     * characters long and its first 23 characters are the timestamp.
     */
    private static final Pattern CABECALHO = Pattern.compile("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} .*");
    private static final Pattern PILHA = Pattern.compile(
        "^(\\s+at \\S.*|\\s+\\.\\.\\. \\d+ (more|common frames omitted)|\\s*(Caused by|Suppressed): .*|[\\w$.]+(Exception|Error|Throwable)(: .*)?)$");
    /**
     * Rules run in list order, each on the previous rule's output, so bearer tokens and key=value
     * secrets are masked before the quote and long-token rules run; for example token=abc123
     * becomes token=<oculto>.
     */
    private static final List<Substituicao> REGRAS = List.of(
        new Substituicao("(?i)\\bbearer\\s+[A-Za-z0-9._~+/=-]+", "Bearer <oculto>"),
        new Substituicao("eyJ[\\w-]+\\.[\\w-]+\\.[\\w-]*", "<token>"),
        new Substituicao("(?i)\\b(senha|password|passwd|pwd|token|secret|segredo|chave|key|apikey|api[_-]?key|authorization|credencial|credential|cookie)(\"?\\s*[=:]\\s*\"?)[^\\s,;\"'}&]+", "$1$2<oculto>"),
        new Substituicao("(https?://[^\\s?#]+)[?#]\\S*", "$1?<oculto>"),
        new Substituicao("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", "<email>"),
        new Substituicao("(?i)([A-Z]:[\\\\/]Users[\\\\/]|/Users/|/home/)[^\\\\/\\s]+", "$1<usuario>"),
        new Substituicao("\"[^\"]*\"", "\"<texto>\""),
        new Substituicao("'[^']*'", "'<texto>'"),
        new Substituicao("\\b\\d{2}\\.?\\d{3}\\.?\\d{3}/?\\d{4}-?\\d{2}\\b", "<documento>"),
        new Substituicao("\\b\\d{3}\\.?\\d{3}\\.?\\d{3}-?\\d{2}\\b", "<documento>"),
        new Substituicao("[A-Za-z0-9+/=_-]{24,}", "<oculto>"));

    private final Path arquivoLog;

    public ColetorLogDiagnostico(Path arquivoLog) {
        this.arquivoLog = Objects.requireNonNull(arquivoLog, "arquivoLog é obrigatório");
    }

    static DiagnosticoPreparado sanitizar(String bruto, boolean cortadoNoInicio, String versaoAplicacao, String home) {
        var linhas = new ArrayList<>(bruto.lines().toList());
        var truncado = cortadoNoInicio;
        if (cortadoNoInicio) {
            // descarta o trecho parcial até o primeiro cabeçalho completo
            while (!linhas.isEmpty() && !CABECALHO.matcher(linhas.get(0)).matches()) {
                linhas.remove(0);
            }
        }
        var limpas = new ArrayList<String>();
        for (var linha : linhas) {
            // só cabeçalhos e linhas de pilha são mantidos; o resto vira um marcador único
            var limpa = CABECALHO.matcher(linha).matches() || PILHA.matcher(linha).matches()
                ? limpar(linha, home)
                : OMITIDA;
            // Collapses each run of filtered lines into one marker, so ten consecutive unmatched
            // lines yield a single [linha omitida].
            if (OMITIDA.equals(limpa) && !limpas.isEmpty() && OMITIDA.equals(limpas.get(limpas.size() - 1))) continue;
            limpas.add(limpa);
        }
        // Each line counts its UTF-8 bytes plus one for the newline that joining with a trailing
        // newline adds, so total equals the final content size exactly.
        var total = limpas.stream()
                .mapToLong(linha -> linha.getBytes(StandardCharsets.UTF_8).length + 1L)
                .sum();
        // Removes the oldest lines first to keep the newest entries, and marks the result
        // truncated even when the whole file was read.
        while (total > LIMITE_BYTES && !limpas.isEmpty()) {
            total -= limpas.remove(0).getBytes(StandardCharsets.UTF_8).length + 1L;
            truncado = true;
        }
        var cabecalhos = limpas.stream().filter(linha -> CABECALHO.matcher(linha).matches()).toList();
        return new DiagnosticoPreparado(
            limpas.isEmpty() ? "" : String.join("\n", limpas) + "\n",
            versaoAplicacao,
            System.getProperty("os.name", "") + " "
                + System.getProperty("os.version", "")
                + " ("
                + System.getProperty("os.arch", "")
                + ")",
            cabecalhos.isEmpty() ? null : cabecalhos.get(0).substring(0, 23),
            cabecalhos.isEmpty() ? null : cabecalhos.get(cabecalhos.size() - 1).substring(0, 23),
            truncado,
            UUID.randomUUID().toString());
    }

    /**
     * The home directory is replaced by ~ in both its native and forward-slash forms before the
     * rules run, so only other users' profile paths reach the /Users/ and /home/ rule.
     */
    private static String limpar(String linha, String home) {
        var resultado = home == null || home.isBlank()
            ? linha
            : linha.replace(home, "~").replace(home.replace('\\', '/'), "~");
        for (var regra : REGRAS) {
            resultado = regra.padrao().matcher(resultado).replaceAll(regra.troca());
        }
        return resultado;
    }

    private static String home() {
        return System.getProperty("user.home");
    }

    public DiagnosticoPreparado coletar(String versaoAplicacao) {
        // lê apenas o final do arquivo, até LIMITE_BYTES
        try (var canal = FileChannel.open(arquivoLog, StandardOpenOption.READ)) {
            var tamanho = canal.size();
            // For a 300000-byte file inicio is 37856 and the last 262144 bytes are read; a nonzero
            // inicio tells sanitizar that the first line may be partial.
            var inicio = Math.max(0, tamanho - LIMITE_BYTES);
            var buffer = ByteBuffer.allocate((int) (tamanho - inicio));
            // Reads repeat until the buffer is full or a read returns 0 or -1; buffer.position()
            // then holds the count actually read, which copyOf keeps.
            while (buffer.hasRemaining() && canal.read(buffer, inicio + buffer.position()) > 0) {
            }
            return sanitizar(
                new String(Arrays.copyOf(buffer.array(), buffer.position()), StandardCharsets.UTF_8),
                inicio > 0,
                versaoAplicacao,
                home());
        } catch (IOException falha) {
            throw new UncheckedIOException("log indisponível", falha);
        }
    }

    private record Substituicao(Pattern padrao, String troca) {

        Substituicao(String regex, String troca) {
            this(Pattern.compile(regex), troca);
        }
    }
}
