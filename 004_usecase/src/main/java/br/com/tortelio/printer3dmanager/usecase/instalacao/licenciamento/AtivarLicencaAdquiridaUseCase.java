/*
 * Activates a purchased license from a key the user typed. The key is parsed and sent with the
 * installation identifier to the remote gateway, and the returned license is checked and stored
 * through the local gateway. Every failure becomes a ResultadoAtivacaoLicenca status instead of an
 * exception; only a null installation id throws. The check-and-store step is shared with
 * AutenticarUsuarioValidarLicencaUseCase.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.AvaliadorLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.ChaveLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.SituacaoLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.TipoLicenca;

import java.time.Clock;
import java.util.Objects;

public final class AtivarLicencaAdquiridaUseCase {

    private final AtivacaoLicencaRemotaGateway remotoGateway;
    private final LicencaAtualLocalGateway localGateway;
    private final Clock clock;

    public AtivarLicencaAdquiridaUseCase(AtivacaoLicencaRemotaGateway remotoGateway,
                                         LicencaAtualLocalGateway localGateway,
                                         Clock clock) {
        this.remotoGateway = Objects.requireNonNull(remotoGateway, "remotoGateway e obrigatorio");
        this.localGateway = Objects.requireNonNull(localGateway, "localGateway e obrigatorio");
        this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
    }

    /**
     * Builds a result with no license, used for every outcome except ATIVADA.
     */
    private static ResultadoAtivacaoLicenca resultado(StatusAtivacaoLicenca status) {
        return new ResultadoAtivacaoLicenca(status, null);
    }

    /**
     * Package-private so the browser-based flow applies the same rules. A license is accepted only
     * if it is of type ADQUIRIDA, bound to this installation and judged VALIDA at the clock's
     * current instant; anything else is refused without being saved.
     */
    static ResultadoAtivacaoLicenca validarEPersistir(LicencaAtual emitida, IdentificadorInstalacao instalacaoId,
                                                      LicencaAtualLocalGateway localGateway, Clock clock) {
        if (emitida.tipo() != TipoLicenca.ADQUIRIDA
                || !emitida.instalacaoId().equals(instalacaoId)
                || AvaliadorLicencaAtual.avaliar(emitida, instalacaoId, clock.instant()).situacao()
                != SituacaoLicencaAtual.VALIDA) {
            return resultado(StatusAtivacaoLicenca.CHAVE_RECUSADA);
        }
        try {
            // Any RuntimeException from the save becomes FALHA_GRAVACAO, so ATIVADA is returned
            // only after the license was stored.
            localGateway.salvar(emitida);
        } catch (RuntimeException falhaGravacao) {
            return resultado(StatusAtivacaoLicenca.FALHA_GRAVACAO);
        }
        return new ResultadoAtivacaoLicenca(StatusAtivacaoLicenca.ATIVADA, emitida);
    }

    public ResultadoAtivacaoLicenca executar(String chaveInformada, IdentificadorInstalacao instalacaoId) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        ChaveLicenca chave;
        try {
            // Any RuntimeException from ChaveLicenca.de counts as a refused key, and the remote
            // gateway is then never called.
            chave = ChaveLicenca.de(chaveInformada);
        } catch (RuntimeException chaveInvalida) {
            return resultado(StatusAtivacaoLicenca.CHAVE_RECUSADA);
        }
        LicencaAtual ativada;
        try {
            // A null license from the gateway throws inside this try and is caught below as
            // VALIDACAO_INDISPONIVEL.
            ativada = Objects.requireNonNull(remotoGateway.ativar(chave, instalacaoId),
                    "gateway remoto retornou licenca nula");
        } catch (FalhaLicencaException falha) {
            // Only a RECUSADA classification means the key was refused; any other classification
            // is reported as validation being unavailable.
            return resultado(falha.classificacao() == ClassificacaoFalhaLicenca.RECUSADA
                    ? StatusAtivacaoLicenca.CHAVE_RECUSADA
                    : StatusAtivacaoLicenca.VALIDACAO_INDISPONIVEL);
        } catch (RuntimeException falha) {
            return resultado(StatusAtivacaoLicenca.VALIDACAO_INDISPONIVEL);
        }
        return validarEPersistir(ativada, instalacaoId, localGateway, clock);
    }
}
