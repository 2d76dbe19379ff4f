/*
 * Makes sure a local installation record exists and returns it. After checking the version string,
 * it runs inside the gateway's executarComBloqueio call and returns the stored record if there is
 * one. Otherwise it generates an identifier and creates a record stamped with the clock's instant
 * and the version. It then reads that record back to confirm the write.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.InstalacaoAplicacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.gateway.InstalacaoLocalGateway;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

public final class InicializarInstalacaoUseCase {

    private final InstalacaoLocalGateway gateway;
    private final GeradorIdentificadorInstalacao gerador;
    private final Clock clock;

    public InicializarInstalacaoUseCase(InstalacaoLocalGateway gateway, GeradorIdentificadorInstalacao gerador, Clock clock) {
        this.gateway = Objects.requireNonNull(gateway);
        this.gerador = Objects.requireNonNull(gerador);
        this.clock = Objects.requireNonNull(clock);
    }

    public InstalacaoAplicacao executar(String versaoAplicacao) {
        validarVersao(versaoAplicacao);
        // Lookup and creation run in one executarComBloqueio call; when a record already exists it
        // is returned and the generator is never called.
        return gateway.executarComBloqueio(() -> gateway.consultar().orElseGet(() -> criarEVerificar(versaoAplicacao)));
    }

    private InstalacaoAplicacao criarEVerificar(String versaoAplicacao) {
        IdentificadorInstalacao identificador = gerador.gerar();
        InstalacaoAplicacao nova = InstalacaoAplicacao.nova(identificador, Instant.now(clock), versaoAplicacao);
        gateway.criar(nova);
        // The record is re-read after criar: a missing record throws INST-006 and a different
        // identifier throws INST-007, so an unconfirmed write is never returned as success.
        InstalacaoAplicacao persistida = gateway.consultar()
                .orElseThrow(() -> new IllegalStateException("INST-006: registro nao foi confirmado"));
        if (!identificador.equals(persistida.identificador())) {
            throw new IllegalStateException("INST-007: registro persistido divergente");
        }
        return persistida;
    }

    private static void validarVersao(String versao) {
        // Null, empty and whitespace-only versions are rejected before the gateway is touched.
        if (versao == null || versao.isBlank()) {
            throw new IllegalArgumentException("versaoAplicacao nao pode ser vazia");
        }
    }
}
