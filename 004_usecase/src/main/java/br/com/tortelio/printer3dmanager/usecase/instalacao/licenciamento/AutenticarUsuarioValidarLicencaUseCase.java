/*
 * Gets a license through browser authentication instead of a typed key, then applies the same
 * acceptance and storage rules as AtivarLicencaAdquiridaUseCase. The browser gateway receives the
 * installation id, the version and a callback that opens the browser. Its outcome is mapped onto
 * the same ResultadoAtivacaoLicenca statuses, so callers handle both flows alike.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;

import java.net.URI;
import java.time.Clock;
import java.util.Objects;
import java.util.function.Consumer;

public final class AutenticarUsuarioValidarLicencaUseCase {

    private final AutenticacaoLicencaNavegadorGateway navegadorGateway;
    private final LicencaAtualLocalGateway localGateway;
    private final Clock clock;

    public AutenticarUsuarioValidarLicencaUseCase(AutenticacaoLicencaNavegadorGateway navegadorGateway,
                                                  LicencaAtualLocalGateway localGateway,
                                                  Clock clock) {
        this.navegadorGateway = Objects.requireNonNull(navegadorGateway, "navegadorGateway e obrigatorio");
        this.localGateway = Objects.requireNonNull(localGateway, "localGateway e obrigatorio");
        this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
    }

    public ResultadoAtivacaoLicenca executar(IdentificadorInstalacao instalacaoId,
                                             String versaoAplicacao,
                                             Consumer<URI> abrirNavegador) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // Only the installation id and the callback are required; versaoAplicacao is passed on as
        // given, even when null.
        Objects.requireNonNull(abrirNavegador, "abrirNavegador e obrigatorio");
        LicencaAtual emitida;
        try {
            // A null license becomes a NullPointerException here, so it falls into the
            // RuntimeException branch below.
            emitida = Objects.requireNonNull(
                    navegadorGateway.autenticar(instalacaoId, versaoAplicacao, abrirNavegador),
                    "gateway retornou licenca nula");
        } catch (FalhaLicencaException falha) {
            // RECUSADA maps to CHAVE_RECUSADA even though no key was typed, keeping the statuses
            // the same as in the key flow.
            return new ResultadoAtivacaoLicenca(falha.classificacao() == ClassificacaoFalhaLicenca.RECUSADA
                    ? StatusAtivacaoLicenca.CHAVE_RECUSADA
                    : StatusAtivacaoLicenca.VALIDACAO_INDISPONIVEL, null);
        } catch (RuntimeException falha) {
            return new ResultadoAtivacaoLicenca(StatusAtivacaoLicenca.VALIDACAO_INDISPONIVEL, null);
        }
        // The license must still be ADQUIRIDA, match instalacaoId and be valid now before it is
        // saved.
        return AtivarLicencaAdquiridaUseCase.validarEPersistir(
                emitida, instalacaoId, localGateway, clock);
    }
}
