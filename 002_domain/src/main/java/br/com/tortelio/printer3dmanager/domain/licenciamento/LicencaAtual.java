/*
 * Immutable snapshot of a licence bound to one installation, with its validity window, last
 * verification time and an optional signed offline grant. The constructor enforces consistency.
 * comValidacao builds the next snapshot after a check and drops any offline grant.
 * permiteOfflineEm decides whether the grant still covers a given moment.
 */
package br.com.tortelio.printer3dmanager.domain.licenciamento;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

import java.time.Instant;
import java.util.Objects;

public record LicencaAtual(
        String referencia,
        String produto,
        TipoLicenca tipo,
        EstadoLicenca estado,
        IdentificadorInstalacao instalacaoId,
        Instant inicio,
        Instant termino,
        Instant verificadaEm,
        Instant autorizadaOfflineAte,
        String concessaoOfflineAssinada
) {
    public LicencaAtual {
        referencia = textoObrigatorio(referencia, "referencia");
        produto = textoObrigatorio(produto, "produto");
        Objects.requireNonNull(tipo, "tipo e obrigatorio");
        Objects.requireNonNull(estado, "estado e obrigatorio");
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        Objects.requireNonNull(inicio, "inicio e obrigatorio");
        Objects.requireNonNull(verificadaEm, "verificadaEm e obrigatorio");
        // Blank text becomes null, so the pairing check below treats an empty grant like a missing
        // one.
        concessaoOfflineAssinada = textoOpcional(concessaoOfflineAssinada);
        // A Trial must have an end, and any termino must be strictly after inicio; equal instants
        // are rejected.
        if (tipo == TipoLicenca.TRIAL && termino == null) {
            throw erro("erro.licenca.trial.terminoObrigatorio");
        }
        if (termino != null && !termino.isAfter(inicio)) {
            throw erro("erro.licenca.vigenciaInvalida");
        }
        // The offline deadline and the signed grant must be present together or absent together.
        if ((autorizadaOfflineAte == null) != (concessaoOfflineAssinada == null)) {
            throw erro("erro.licenca.offline.incompleta");
        }
        // The deadline must be strictly after inicio and not after termino; a deadline equal to
        // termino is allowed.
        if (autorizadaOfflineAte != null
                && (termino != null && autorizadaOfflineAte.isAfter(termino)
                || !autorizadaOfflineAte.isAfter(inicio))) {
            throw erro("erro.licenca.offline.vigenciaInvalida");
        }
    }

    private static String textoObrigatorio(String valor, String campo) {
        String normalizado = textoOpcional(valor);
        if (normalizado == null) {
            throw new NullPointerException(campo + " e obrigatorio");
        }
        return normalizado;
    }

    private static String textoOpcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    private static ValidacaoDominioException erro(String codigo) {
        return new ValidacaoDominioException(codigo);
    }

    /**
     * Keeps the reference, product, installation and start, and replaces the rest. The offline
     * pair is passed as null, so the result never carries a grant, and the new values go through
     * the same validation.
     */
    public LicencaAtual comValidacao(
            TipoLicenca novoTipo,
            EstadoLicenca novoEstado,
            Instant novoTermino,
            Instant novaVerificacao) {
        return new LicencaAtual(
                referencia,
                produto,
                novoTipo,
                novoEstado,
                instalacaoId,
                inicio,
                novoTermino,
                novaVerificacao,
                null,
                null);
    }

    /**
     * True only for an ATIVA licence whose grant deadline is strictly after the instant, and which
     * is also before termino when one exists. At the deadline itself the result is false.
     */
    public boolean permiteOfflineEm(Instant instante) {
        Objects.requireNonNull(instante, "instante e obrigatorio");
        return estado == EstadoLicenca.ATIVA
                && autorizadaOfflineAte != null
                && instante.isBefore(autorizadaOfflineAte)
                && (termino == null || instante.isBefore(termino));
    }
}
