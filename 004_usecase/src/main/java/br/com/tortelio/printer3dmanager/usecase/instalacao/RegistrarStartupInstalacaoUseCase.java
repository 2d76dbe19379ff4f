/*
 * Records a completed startup with the given version on the existing installation record, all
 * inside the gateway's executarComBloqueio call. It reads the record, asks it for an updated copy,
 * writes that copy back, then reads again to verify what was stored.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.InstalacaoAplicacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.gateway.InstalacaoLocalGateway;

import java.util.Objects;

public final class RegistrarStartupInstalacaoUseCase {

    private final InstalacaoLocalGateway gateway;

    public RegistrarStartupInstalacaoUseCase(InstalacaoLocalGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public void executar(String versaoAplicacao) {
        gateway.executarComBloqueio(() -> {
            InstalacaoAplicacao atual = gateway.consultar()
                    .orElseThrow(() -> new IllegalStateException("INST-008: instalacao ainda nao inicializada"));
            InstalacaoAplicacao atualizado = atual.registrarStartupConcluido(versaoAplicacao);
            gateway.atualizar(atualizado);
            InstalacaoAplicacao confirmado = gateway.consultar()
                    .orElseThrow(() -> new IllegalStateException("INST-006: registro nao foi confirmado"));
            // The confirmed record must keep the same identifier and report exactly
            // versaoAplicacao as its last initialized version; a different or empty version throws
            // INST-007.
            if (!atual.identificador().equals(confirmado.identificador())
                    || confirmado.ultimaVersaoInicializada()
                            .filter(versaoAplicacao::equals)
                            .isEmpty()) {
                throw new IllegalStateException("INST-007: registro persistido divergente");
            }
            // The lambda returns null because this use case has no result to pass back.
            return null;
        });
    }
}
