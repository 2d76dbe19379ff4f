/*
 * Loads the trial terms text from a classpath resource once and returns it as a TermosTrial paired
 * with a fixed reference and language. Constructor arguments are checked and trimmed up front, so
 * bad configuration fails at construction rather than on first load. carregar caches the first
 * successful result. A failed load throws and leaves the cache empty, so a later call tries again.
 */
package br.com.tortelio.printer3dmanager.aplicacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.ReferenciaTermos;
import br.com.tortelio.printer3dmanager.domain.instalacao.TermosTrial;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class CatalogoTermosTrialLocal {
    private final String recurso;
    private final ReferenciaTermos referencia;
    private final String idioma;
    /**
     * Written once under the lock and read without it; volatile makes the published value visible
     * to other threads.
     */
    private volatile TermosTrial cache;

    public CatalogoTermosTrialLocal(String recurso, String produto, String versao, String hashSha256,
                                    String referenciaConteudo, String idioma) {
        this.recurso = normalizarRecurso(recurso);
        this.referencia = new ReferenciaTermos(produto, versao, hashSha256, referenciaConteudo);
        this.idioma = obrigatorio(idioma, "idioma");
    }

    private static String normalizarMarkdown(String markdown) {
        // Turns CRLF and lone CR into LF, then drops one trailing newline, so "a CRLF b CRLF"
        // becomes "a LF b".
        String normalizado = markdown.replace("\r\n", "\n").replace('\r', '\n');
        return normalizado.endsWith("\n")
                ? normalizado.substring(0, normalizado.length() - 1)
                : normalizado;
    }

    private static String normalizarRecurso(String recurso) {
        String valor = obrigatorio(recurso, "recurso");
        // Class.getResourceAsStream treats a leading slash as absolute; without it the name would
        // resolve relative to this class's package.
        return valor.startsWith("/") ? valor : "/" + valor;
    }

    private static String obrigatorio(String valor, String campo) {
        Objects.requireNonNull(valor, campo + " e obrigatorio");
        if (valor.isBlank()) {
            throw new IllegalArgumentException(campo + " e obrigatorio");
        }
        return valor.trim();
    }

    public TermosTrial carregar() {
        TermosTrial atual = cache;
        if (atual != null) {
            return atual;
        }
        // Double-checked: the cache is tested again under the lock, so concurrent first callers
        // read the resource only once.
        synchronized (this) {
            if (cache == null) {
                cache = carregarRecurso();
            }
            return cache;
        }
    }

    private TermosTrial carregarRecurso() {
        try (InputStream entrada = CatalogoTermosTrialLocal.class.getResourceAsStream(recurso)) {
            if (entrada == null) {
                throw new IllegalStateException("LIC-UI-001: recurso de termos ausente");
            }
            String markdown = normalizarMarkdown(new String(entrada.readAllBytes(), StandardCharsets.UTF_8));
            return new TermosTrial(referencia, idioma, markdown);
        } catch (IOException falhaLeitura) {
            throw new IllegalStateException("LIC-UI-002: falha ao ler os termos", falhaLeitura);
        }
    }
}
