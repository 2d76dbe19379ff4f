/*
 * Failure of the local installation storage. The message starts with the code (for example
 * "LIC-INST-006: CORROMPIDO"), which the startup error screen shows.
 */
package br.com.tortelio.printer3dmanager.infrastructure.instalacao;

public class FalhaArmazenamentoInstalacaoException extends RuntimeException {

    public enum Motivo {
        CORROMPIDO,
        INDISPONIVEL
    }

    private final Motivo motivo;

    public FalhaArmazenamentoInstalacaoException(Motivo motivo, String codigo) {
        this(motivo, codigo, null);
    }

    public FalhaArmazenamentoInstalacaoException(Motivo motivo, String codigo, Throwable causa) {
        super(codigo + ": " + motivo, causa);
        this.motivo = motivo;
    }

    public Motivo motivo() {
        return motivo;
    }
}
