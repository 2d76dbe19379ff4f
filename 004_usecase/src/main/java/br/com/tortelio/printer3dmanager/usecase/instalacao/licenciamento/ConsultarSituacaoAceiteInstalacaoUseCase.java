/*
 * Decides at startup whether the terms must be shown again or the app may open, and with which
 * registration state, using only local storage. executar validates and trims the destination, then
 * runs all reads in one gateway transaction. A missing or declined latest decision shows the
 * terms. An accepted decision with no registration for that destination also shows the terms.
 * Otherwise the registration status picks one of the LIBERAR_* states, and the decision and
 * registration are returned with it.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.DecisaoTermosInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

import java.util.Objects;
import java.util.Optional;

/**
 * Consulta localmente a última decisão de termos e, para aceite válido, o estado do cadastro.
 */
public final class ConsultarSituacaoAceiteInstalacaoUseCase {

    private final LicenciamentoInstalacaoLocalGateway gateway;

    public ConsultarSituacaoAceiteInstalacaoUseCase(LicenciamentoInstalacaoLocalGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway, "gateway e obrigatorio");
    }

    /**
     * Throws IllegalArgumentException for a null, empty or whitespace-only destination before any
     * transaction is opened.
     */
    public SituacaoAceiteInstalacaoOutput executar(IdentificadorInstalacao instalacaoId,
                                                   String destino) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        String destinoNormalizado = textoObrigatorio(destino, "destino");
        // Both lookups run in the same transaction, so the decision and registration read belong
        // to one consistent view.
        return gateway.executarEmTransacao(() -> consultar(instalacaoId, destinoNormalizado));
    }

    private SituacaoAceiteInstalacaoOutput consultar(IdentificadorInstalacao instalacaoId,
                                                     String destino) {
        Optional<DecisaoTermosInstalacao> ultimaDecisao =
                gateway.consultarUltimaDecisao(instalacaoId);
        // The latest decision alone counts, so an earlier acceptance followed by a refusal still
        // shows the terms. The output's decision is null when none was ever recorded.
        if (ultimaDecisao.isEmpty() || !ultimaDecisao.orElseThrow().aceita()) {
            return new SituacaoAceiteInstalacaoOutput(
                    EstadoInicializacaoLicenciamento.APRESENTAR_TERMOS,
                    ultimaDecisao.orElse(null),
                    null);
        }

        Optional<CadastroInstalacaoPendente> cadastroEncontrado =
                gateway.consultarCadastro(instalacaoId, destino);
        // An acceptance without a registration for this destination is treated like no acceptance
        // for startup, but the decision is still returned.
        if (cadastroEncontrado.isEmpty()) {
            return new SituacaoAceiteInstalacaoOutput(
                    EstadoInicializacaoLicenciamento.APRESENTAR_TERMOS,
                    ultimaDecisao.orElseThrow(),
                    null);
        }

        CadastroInstalacaoPendente cadastro = cadastroEncontrado.orElseThrow();
        // Exhaustive switch over the registration status; a new status value will fail compilation
        // here until it is mapped.
        EstadoInicializacaoLicenciamento estado = switch (cadastro.status()) {
            case PENDENTE -> EstadoInicializacaoLicenciamento.LIBERAR_COM_CADASTRO_PENDENTE;
            case REQUER_ACAO -> EstadoInicializacaoLicenciamento.LIBERAR_COM_CADASTRO_REQUER_ACAO;
            case CONFIRMADO -> EstadoInicializacaoLicenciamento.LIBERAR_COM_CADASTRO_CONFIRMADO;
        };
        return new SituacaoAceiteInstalacaoOutput(
                estado,
                ultimaDecisao.orElseThrow(),
                cadastro);
    }

    /**
     * Returns the value trimmed, so " srv " is looked up as "srv".
     */
    private static String textoObrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException(campo + " e obrigatorio");
        }
        return valor.trim();
    }
}
