/*
 * Handles the INSTALACAO_NAO_RECONHECIDA verification outcome by registering the installation
 * again. A confirmed re-registration is passed to ConsolidarConcessaoTrialUseCase, which saves and
 * evaluates the trial. Other outcomes become a blocking status that keeps the license from the
 * original verification.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

import java.util.Objects;

/**
 * Recadastra a instalação não reconhecida e consolida a concessão trial quando o cadastro é confirmado.
 */
public final class RecuperarInstalacaoNaoReconhecidaUseCase {

    private final SincronizarCadastroInstalacaoUseCase sincronizar;
    private final ConsolidarConcessaoTrialUseCase consolidar;

    public RecuperarInstalacaoNaoReconhecidaUseCase(SincronizarCadastroInstalacaoUseCase sincronizar,
                                                    ConsolidarConcessaoTrialUseCase consolidar) {
        this.sincronizar = Objects.requireNonNull(sincronizar, "sincronizar e obrigatorio");
        this.consolidar = Objects.requireNonNull(consolidar, "consolidar e obrigatorio");
    }

    /**
     * Verification results of any other status are returned unchanged, without touching the
     * registration.
     */
    public ResultadoVerificacaoLicenca executar(ResultadoVerificacaoLicenca verificacao,
                                                IdentificadorInstalacao instalacaoId,
                                                String destino) {
        Objects.requireNonNull(verificacao, "verificacao e obrigatoria");
        if (verificacao.status() != StatusVerificacaoLicenca.INSTALACAO_NAO_RECONHECIDA) {
            return verificacao;
        }
        // Unlike verificacao, instalacaoId and destino are not null-checked here; they go straight
        // to recadastrar.
        ResultadoSincronizacaoCadastro sincronizacao = sincronizar.recadastrar(
                instalacaoId,
                destino);
        // Postponed or not-yet-eligible registrations count as temporarily unavailable. A missing
        // registration or one requiring action counts as an invalid license.
        return switch (sincronizacao.status()) {
            case CONFIRMADO, JA_CONFIRMADO -> consolidar.executar(sincronizacao);
            case REAGENDADO, AINDA_NAO_ELEGIVEL -> bloqueio(
                    StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL,
                    verificacao);
            case SEM_CADASTRO, REQUER_ACAO -> bloqueio(
                    StatusVerificacaoLicenca.LICENCA_INVALIDA,
                    verificacao);
        };
    }

    /**
     * Keeps the license found by the original verification, or null if there was none, and never
     * sets remaining days.
     */
    private static ResultadoVerificacaoLicenca bloqueio(StatusVerificacaoLicenca status,
                                                        ResultadoVerificacaoLicenca verificacao) {
        return new ResultadoVerificacaoLicenca(
                status,
                verificacao.licencaEncontrada().orElse(null),
                null);
    }
}
