/*
 * Decides whether the current license lets the installation in. It loads the locally stored
 * license, asks the remote gateway to validate it, saves the validated copy and maps the domain
 * evaluation to a StatusVerificacaoLicenca. When the remote call fails, the kind of failure
 * decides the outcome. Only failures that are neither a refusal nor an unrecognized installation
 * fall back to evaluating the local copy, and only if that copy still allows offline use at this
 * moment. Once a local license is found, every path returns a result rather than throwing.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.AvaliacaoLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.AvaliadorLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public final class VerificarValidadeLicencaAtualUseCase {

    private final CarregarLicencaAtualUseCase carregar;
    private final LicencaAtualLocalGateway localGateway;
    private final ValidacaoLicencaRemotaGateway remotoGateway;
    private final Clock clock;

    public VerificarValidadeLicencaAtualUseCase(CarregarLicencaAtualUseCase carregar,
                                                LicencaAtualLocalGateway localGateway,
                                                ValidacaoLicencaRemotaGateway remotoGateway,
                                                Clock clock) {
        this.carregar = Objects.requireNonNull(carregar, "carregar e obrigatorio");
        this.localGateway = Objects.requireNonNull(localGateway, "localGateway e obrigatorio");
        this.remotoGateway = Objects.requireNonNull(remotoGateway, "remotoGateway e obrigatorio");
        this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
    }

    public ResultadoVerificacaoLicenca executar(IdentificadorInstalacao instalacaoId) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // The instant is read once, before any I/O, so the remote evaluation and the offline
        // fallback judge the license against the same moment.
        Instant agora = clock.instant();
        Optional<LicencaAtual> encontrada = carregar.executar(instalacaoId);
        if (encontrada.isEmpty()) {
            return resultado(StatusVerificacaoLicenca.LICENCA_AUSENTE, null);
        }

        LicencaAtual local = encontrada.orElseThrow();
        try {
            LicencaAtual validada = Objects.requireNonNull(
                    remotoGateway.validar(local),
                    "gateway remoto retornou licenca nula"
            );
            // A validated license bound to another installation is rejected without being saved,
            // and the result carries the local copy, not the remote one.
            if (!validada.instalacaoId().equals(instalacaoId)) {
                return resultado(StatusVerificacaoLicenca.LICENCA_INVALIDA, local);
            }
            // Saving happens before evaluation, so a remotely returned license replaces the local
            // copy even when it then evaluates as expired or invalid.
            localGateway.salvar(validada);
            return converter(AvaliadorLicencaAtual.avaliar(validada, instalacaoId, agora), validada);
        } catch (FalhaLicencaException falha) {
            if (falha.deInstalacaoNaoReconhecida()) {
                return resultado(StatusVerificacaoLicenca.INSTALACAO_NAO_RECONHECIDA, local);
            }
            if (falha.classificacao() == ClassificacaoFalhaLicenca.RECUSADA) {
                return resultado(StatusVerificacaoLicenca.LICENCA_INVALIDA, local);
            }
            // Example: a transient remote failure with a local license that permits offline use at
            // agora is evaluated locally, so it can still yield ACESSO_LIBERADO or AVISO_TRIAL; if
            // offline use is not permitted, the result is VALIDACAO_INDISPONIVEL.
            if (local.permiteOfflineEm(agora)) {
                return converter(AvaliadorLicencaAtual.avaliar(local, instalacaoId, agora), local);
            }
            return resultado(StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL, local);
        } catch (RuntimeException falhaLocal) {
            return resultado(StatusVerificacaoLicenca.VALIDACAO_INDISPONIVEL, local);
        }
    }

    /**
     * Maps each evaluation situation to one status. The switch expression has no default, so
     * adding a new situation constant breaks compilation here until it is mapped.
     */
    private static ResultadoVerificacaoLicenca converter(AvaliacaoLicencaAtual avaliacao, LicencaAtual licenca) {
        return switch (avaliacao.situacao()) {
            case VALIDA -> resultado(StatusVerificacaoLicenca.ACESSO_LIBERADO, licenca);
            // Only the trial warning carries the remaining days. orElseThrow relies on the
            // evaluation always supplying them for AVISO_TRIAL and throws NoSuchElementException
            // otherwise.
            case AVISO_TRIAL -> new ResultadoVerificacaoLicenca(
                    StatusVerificacaoLicenca.AVISO_TRIAL,
                    licenca,
                    avaliacao.diasRestantesEncontrados().orElseThrow()
            );
            case VENCIDA -> resultado(StatusVerificacaoLicenca.LICENCA_VENCIDA, licenca);
            case INVALIDA -> resultado(StatusVerificacaoLicenca.LICENCA_INVALIDA, licenca);
        };
    }

    /**
     * Builds a result without a remaining-days count; every status except AVISO_TRIAL goes through
     * here.
     */
    private static ResultadoVerificacaoLicenca resultado(StatusVerificacaoLicenca status, LicencaAtual licenca) {
        return new ResultadoVerificacaoLicenca(status, licenca, null);
    }
}
