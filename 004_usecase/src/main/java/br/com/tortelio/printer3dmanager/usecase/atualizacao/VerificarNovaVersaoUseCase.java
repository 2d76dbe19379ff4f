/*
 * Decides whether an update is offered. The raw current version text goes to the gateway, and the
 * candidate it returns is kept only if it parses and, when the local version also parses, compares
 * strictly greater. There is no shared state beyond the injected gateway.
 */
package br.com.tortelio.printer3dmanager.usecase.atualizacao;

import br.com.tortelio.printer3dmanager.domain.atualizacao.VersaoAplicacao;

import java.util.Objects;
import java.util.Optional;

public final class VerificarNovaVersaoUseCase {

    private final NovaVersaoGateway gateway;

    public VerificarNovaVersaoUseCase(NovaVersaoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway, "gateway e obrigatorio");
    }

    public Optional<NovaVersaoGateway.VersaoDisponivel> executar(String versaoAtual) {
        // When the local text does not parse, this stays empty, and the filter below then accepts
        // any parseable remote version.
        Optional<VersaoAplicacao> atual = VersaoAplicacao.interpretar(versaoAtual);
        return gateway.consultarUltima(versaoAtual)
                .filter(candidata -> {
                    // A remote version that does not parse is not skipped: executar throws
                    // IllegalStateException to its caller.
                    VersaoAplicacao versao = VersaoAplicacao.interpretar(candidata.versao())
                            .orElseThrow(() -> new IllegalStateException("versao remota invalida"));
                    // Strictly greater only, so an equal remote version yields an empty result.
                    return atual.map(a -> versao.compareTo(a) > 0).orElse(true);
                });
    }
}
