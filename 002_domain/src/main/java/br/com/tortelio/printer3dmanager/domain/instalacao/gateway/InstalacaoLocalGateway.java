/*
 * Port for the local installation record: look it up, create or update it, and run a callback
 * exclusively through executarComBloqueio, returning its result.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao.gateway;

import br.com.tortelio.printer3dmanager.domain.instalacao.InstalacaoAplicacao;

import java.util.Optional;

public interface InstalacaoLocalGateway {
    <T> T executarComBloqueio(OperacaoExclusiva<T> operacao);

    Optional<InstalacaoAplicacao> consultar();

    void criar(InstalacaoAplicacao instalacao);

    void atualizar(InstalacaoAplicacao instalacao);

    @FunctionalInterface
    interface OperacaoExclusiva<T> {
        T executar();
    }
}
