/*
 * Turns a confirmed installation registration into a locally saved trial license, and only then
 * reports an access status. executar first requires a confirming sync status. It then requires the
 * stored registration to be CONFIRMADO, with a confirmation that matches the recorded acceptance
 * decision and platform. It builds the trial from the confirmation's grant window and evaluates it
 * against the injected clock. It saves the trial before mapping the evaluation to a status. Any
 * failed check, an INVALIDA evaluation or a failed save yields VALIDACAO_INDISPONIVEL, so access
 * is never granted for a trial that was not persisted.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConcessaoTrial;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConfirmacaoCadastroInstalacaoTrial;
import br.com.tortelio.printer3dmanager.domain.instalacao.StatusCadastroInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.AvaliacaoLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.AvaliadorLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.EstadoLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.SituacaoLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.TipoLicenca;

import java.time.Clock;
import java.util.Objects;

/**
 * Persiste a concessão trial confirmada e apenas depois autoriza o acesso.
 */
public final class ConsolidarConcessaoTrialUseCase {

    /**
     * Destination for the built trial; its salvar must succeed before any access-granting status
     * is returned.
     */
    private final LicencaAtualLocalGateway localGateway;
    private final Clock clock;

    public ConsolidarConcessaoTrialUseCase(LicencaAtualLocalGateway localGateway,
                                           Clock clock) {
        this.localGateway = Objects.requireNonNull(localGateway, "localGateway e obrigatorio");
        this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
    }

    /**
     * Returns a result with no license when the confirmation checks fail. Otherwise the result
     * carries the built trial, even when access is not granted.
     */
    public ResultadoVerificacaoLicenca executar(ResultadoSincronizacaoCadastro sincronizacao) {
        Objects.requireNonNull(sincronizacao, "sincronizacao e obrigatoria");
        if (!confirmada(sincronizacao.status())) {
            return resultado(StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL, null);
        }

        // A confirming sync status without a local registration breaks an invariant, so it throws
        // instead of returning a status.
        CadastroInstalacaoPendente cadastro = sincronizacao.cadastroEncontrado()
                .orElseThrow(() -> new IllegalStateException("cadastro confirmado sem estado local"));
        ConfirmacaoCadastroInstalacaoTrial confirmacao = cadastro.confirmacao();
        // All four conditions must hold; a confirmation tied to another acceptance decision or
        // another platform is rejected like a missing one.
        if (cadastro.status() != StatusCadastroInstalacao.CONFIRMADO
                || confirmacao == null
                || !confirmacao.correspondeA(cadastro.decisaoAceite())
                || !confirmacao.plataforma().equals(cadastro.plataforma())) {
            return resultado(StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL, null);
        }

        ConcessaoTrial concessao = confirmacao.concessaoTrial();
        // The license id is "trial:" followed by the installation id value, so id value "abc"
        // gives "trial:abc". The last two arguments are left null.
        LicencaAtual trial = new LicencaAtual(
                "trial:" + confirmacao.instalacaoId().valor(),
                confirmacao.termosAceitos().produto(),
                TipoLicenca.TRIAL,
                EstadoLicenca.ATIVA,
                confirmacao.instalacaoId(),
                concessao.inicio(),
                concessao.fim(),
                confirmacao.registradaEm(),
                null,
                null);

        // The installation id comes from the acceptance decision rather than the confirmation. The
        // instant comes from the injected clock, so tests can fix the evaluation time.
        AvaliacaoLicencaAtual avaliacao = AvaliadorLicencaAtual.avaliar(
                trial,
                cadastro.decisaoAceite().instalacaoId(),
                clock.instant());
        // An invalid trial is returned for inspection but never saved.
        if (avaliacao.situacao() == SituacaoLicencaAtual.INVALIDA) {
            return resultado(StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL, trial);
        }

        // Only RuntimeException is caught, since salvar declares no checked exceptions; a write
        // failure becomes a non-granting status instead of propagating.
        try {
            localGateway.salvar(trial);
        } catch (RuntimeException falhaGravacao) {
            return resultado(StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL, trial);
        }

        return switch (avaliacao.situacao()) {
            case VALIDA -> resultado(StatusVerificacaoLicenca.ACESSO_LIBERADO, trial);
            // AVISO_TRIAL must carry the remaining days; if the evaluation lacks them, orElseThrow
            // raises NoSuchElementException after the trial was already saved.
            case AVISO_TRIAL -> new ResultadoVerificacaoLicenca(
                    StatusVerificacaoLicenca.AVISO_TRIAL,
                    trial,
                    avaliacao.diasRestantesEncontrados().orElseThrow());
            case VENCIDA -> resultado(StatusVerificacaoLicenca.LICENCA_VENCIDA, trial);
            // Unreachable because INVALIDA returned earlier; the case keeps the switch exhaustive.
            case INVALIDA -> throw new IllegalStateException("avaliacao invalida ja tratada");
        };
    }

    /**
     * A newly confirmed and an already confirmed registration are treated the same.
     */
    private static boolean confirmada(StatusSincronizacaoCadastro status) {
        return status == StatusSincronizacaoCadastro.CONFIRMADO
                || status == StatusSincronizacaoCadastro.JA_CONFIRMADO;
    }

    /**
     * Builds a result without remaining days, which only the AVISO_TRIAL branch supplies.
     */
    private static ResultadoVerificacaoLicenca resultado(StatusVerificacaoLicenca status,
                                                         LicencaAtual licenca) {
        return new ResultadoVerificacaoLicenca(status, licenca, null);
    }
}
