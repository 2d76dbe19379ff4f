/*
 * Exception for a license failure, classified as refused or unavailable, with a code. Instances
 * come only from the static factories. An unrecognized installation is a refusal marked by a fixed
 * code, which callers test through deInstalacaoNaoReconhecida.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import java.util.Objects;

/**
 * Falha de licença classificada como recusada ou indisponível.
 */
public final class FalhaLicencaException extends RuntimeException {

    private static final String INSTALACAO_NAO_RECONHECIDA = "INSTALACAO_NAO_RECONHECIDA";

    private final ClassificacaoFalhaLicenca classificacao;
    private final String codigo;

    /**
     * Only null is rejected for the code; unlike the registration failure, it is neither trimmed
     * nor checked for blanks.
     */
    private FalhaLicencaException(ClassificacaoFalhaLicenca classificacao,
                                  String codigo,
                                  Throwable causa) {
        super(Objects.requireNonNull(codigo, "codigo e obrigatorio"), causa);
        this.classificacao = Objects.requireNonNull(
                classificacao,
                "classificacao e obrigatoria");
        this.codigo = codigo;
    }

    /**
     * Refusals never carry a cause.
     */
    public static FalhaLicencaException recusada(String codigo) {
        return new FalhaLicencaException(
                ClassificacaoFalhaLicenca.RECUSADA,
                codigo,
                null);
    }

    public static FalhaLicencaException instalacaoNaoReconhecida() {
        return recusada(INSTALACAO_NAO_RECONHECIDA);
    }

    /**
     * Matches by code alone, so recusada("INSTALACAO_NAO_RECONHECIDA") is also reported as an
     * unrecognized installation.
     */
    public boolean deInstalacaoNaoReconhecida() {
        return INSTALACAO_NAO_RECONHECIDA.equals(codigo);
    }

    /**
     * Unavailable failures keep the underlying cause for diagnosis.
     */
    public static FalhaLicencaException indisponivel(String codigo, Throwable causa) {
        return new FalhaLicencaException(
                ClassificacaoFalhaLicenca.INDISPONIVEL,
                codigo,
                causa);
    }

    public ClassificacaoFalhaLicenca classificacao() {
        return classificacao;
    }

    public String codigo() {
        return codigo;
    }
}
