/*
 * Classifies a stored licence for an expected installation at a given moment as VALIDA,
 * AVISO_TRIAL, VENCIDA or INVALIDA. The checks run in a fixed order, and the first matching rule
 * decides.
 */
package br.com.tortelio.printer3dmanager.domain.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public final class AvaliadorLicencaAtual {
    private static final long SEGUNDOS_POR_DIA = Duration.ofDays(1).toSeconds();

    private AvaliadorLicencaAtual() {
    }

    public static AvaliacaoLicencaAtual avaliar(
            LicencaAtual licenca,
            IdentificadorInstalacao instalacaoEsperada,
            Instant instanteLocal) {
        Objects.requireNonNull(licenca, "licenca e obrigatoria");
        Objects.requireNonNull(instalacaoEsperada, "instalacaoEsperada e obrigatoria");
        Objects.requireNonNull(instanteLocal, "instante e obrigatorio");
        // A local clock earlier than verificadaEm is replaced by verificadaEm, so the evaluation
        // moment is never before the last verification.
        Instant instante = instanteLocal.isBefore(licenca.verificadaEm())
                ? licenca.verificadaEm()
                : instanteLocal;
        // A wrong installation, an unusable state or a moment before inicio gives INVALIDA. These
        // run before the expiry check, so a revoked licence past its end still reports INVALIDA
        // rather than VENCIDA.
        if (!licenca.instalacaoId().equals(instalacaoEsperada)
                || licenca.estado() == EstadoLicenca.REVOGADA
                || licenca.estado() == EstadoLicenca.ACEITE_PENDENTE
                || licenca.estado() == EstadoLicenca.INATIVA
                || instante.isBefore(licenca.inicio())) {
            return resultado(SituacaoLicencaAtual.INVALIDA);
        }
        if (licenca.estado() == EstadoLicenca.EXPIRADA
                || licenca.termino() != null && !instante.isBefore(licenca.termino())) {
            return resultado(SituacaoLicencaAtual.VENCIDA);
        }
        if (licenca.estado() != EstadoLicenca.ATIVA) {
            return resultado(SituacaoLicencaAtual.INVALIDA);
        }
        if (licenca.tipo() == TipoLicenca.TRIAL) {
            int dias = diasPositivosArredondadosParaCima(instante, licenca.termino());
            if (dias == 10 || dias == 5) {
                return new AvaliacaoLicencaAtual(SituacaoLicencaAtual.AVISO_TRIAL, dias);
            }
        }
        return resultado(SituacaoLicencaAtual.VALIDA);
    }

    /**
     * Ceiling division on whole seconds. With 4 days and 1 second left, (345601 + 86399) / 86400 =
     * 5, so the 5-day warning fires; exactly 5 days left also gives 5.
     */
    private static int diasPositivosArredondadosParaCima(Instant inicio, Instant fim) {
        long segundos = Duration.between(inicio, fim).getSeconds();
        return Math.toIntExact((segundos + SEGUNDOS_POR_DIA - 1) / SEGUNDOS_POR_DIA);
    }

    private static AvaliacaoLicencaAtual resultado(SituacaoLicencaAtual situacao) {
        return new AvaliacaoLicencaAtual(situacao, null);
    }
}
