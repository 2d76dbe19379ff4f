/*
 * Port that, given the current version text, may supply the latest release with its publication
 * instant and download URI.
 */
package br.com.tortelio.printer3dmanager.usecase.atualizacao;

import java.net.URI;
import java.time.Instant;
import java.util.Optional;

@FunctionalInterface
public interface NovaVersaoGateway {

    Optional<VersaoDisponivel> consultarUltima(String versaoAtual);

    record VersaoDisponivel(String versao, Instant publicadaEm, URI urlDownload) {
    }
}
