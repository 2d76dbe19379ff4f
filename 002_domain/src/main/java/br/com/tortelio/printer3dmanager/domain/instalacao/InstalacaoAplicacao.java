/*
 * Holds the local installation's base record: a required id, a creation instant, the first known
 * version, the last version that finished startup and a format number. nova builds the first
 * instance with the current format and no startup yet. registrarStartupConcluido returns a copy
 * with only the last startup version replaced. Version text is trimmed, and blank text is treated
 * as absent and exposed through Optional. toString hides the id.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Linha de base versionada da instalação local. O identificador é obrigatório
 * desde a criação e preservado ao registrar novas inicializações.
 */
public final class InstalacaoAplicacao {

    public static final int VERSAO_FORMATO_ATUAL = 1;

    private final IdentificadorInstalacao identificador;
    private final Instant criadaEm;
    private final String versaoInicialConhecida;
    private final String ultimaVersaoInicializada;
    private final int versaoFormato;

    /**
     * Unlike nova, this accepts a missing initial version and any positive format number.
     */
    public InstalacaoAplicacao(
        IdentificadorInstalacao identificador,
        Instant criadaEm,
        String versaoInicialConhecida,
        String ultimaVersaoInicializada,
        int versaoFormato
    ) {
        this.identificador = Objects.requireNonNull(identificador, "identificador nao pode ser nulo");
        this.criadaEm = Objects.requireNonNull(criadaEm, "criadaEm nao pode ser nulo");
        // Blank versions become null and are later exposed as empty Optionals.
        this.versaoInicialConhecida = textoOpcional(versaoInicialConhecida);
        this.ultimaVersaoInicializada = textoOpcional(ultimaVersaoInicializada);
        // The format number must be at least 1; zero or a negative value is rejected.
        if (versaoFormato <= 0) {
            throw new IllegalArgumentException("versaoFormato deve ser positiva");
        }
        this.versaoFormato = versaoFormato;
    }

    /**
     * Requires a non-blank initial version, records no startup yet and uses VERSAO_FORMATO_ATUAL.
     */
    public static InstalacaoAplicacao nova(
        IdentificadorInstalacao identificador,
        Instant criadaEm,
        String versaoInicialConhecida
    ) {
        String versao = textoObrigatorio(versaoInicialConhecida, "versaoInicialConhecida");
        return new InstalacaoAplicacao(
            identificador, criadaEm, versao, null, VERSAO_FORMATO_ATUAL
        );
    }

    /**
     * Only the last startup version changes; the id, creation instant, initial version and format
     * carry over. A blank version throws IllegalArgumentException.
     */
    public InstalacaoAplicacao registrarStartupConcluido(String versao) {
        return new InstalacaoAplicacao(
            identificador,
            criadaEm,
            versaoInicialConhecida,
            textoObrigatorio(versao, "versao"),
            versaoFormato
        );
    }

    public IdentificadorInstalacao identificador() { return identificador; }

    public Instant criadaEm() { return criadaEm; }

    public Optional<String> versaoInicialConhecida() {
        return Optional.ofNullable(versaoInicialConhecida);
    }

    public Optional<String> ultimaVersaoInicializada() {
        return Optional.ofNullable(ultimaVersaoInicializada);
    }

    public int versaoFormato() { return versaoFormato; }

    @Override
    public String toString() {
        // Prints every field except the id, which shows as PROTEGIDO.
        return "InstalacaoAplicacao[identificador=PROTEGIDO, criadaEm=" + criadaEm
            + ", versaoInicialConhecida=" + versaoInicialConhecida
            + ", ultimaVersaoInicializada=" + ultimaVersaoInicializada
            + ", versaoFormato=" + versaoFormato + "]";
    }

    private static String textoOpcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    /**
     * Blank required text here raises IllegalArgumentException, not the NullPointerException that
     * the records in this package throw.
     */
    private static String textoObrigatorio(String valor, String campo) {
        String normalizado = textoOpcional(valor);
        if (normalizado == null) {
            throw new IllegalArgumentException(campo + " nao pode ser vazio");
        }
        return normalizado;
    }
}
