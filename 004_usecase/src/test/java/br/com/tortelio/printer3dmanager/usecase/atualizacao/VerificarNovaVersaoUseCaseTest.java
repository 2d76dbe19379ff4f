/*
 * Update check rule (job W19): a version is offered only when it is numerically newer than the
 * running one, part by part ("1.10.0" after "1.9.3"), with a build suffix accepted.
 */
package br.com.tortelio.printer3dmanager.usecase.atualizacao;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.time.Instant;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class VerificarNovaVersaoUseCaseTest {

    private static VerificarNovaVersaoUseCase disponivel(String versao) {
        return new VerificarNovaVersaoUseCase(atual -> Optional.of(new NovaVersaoGateway.VersaoDisponivel(
                versao, Instant.now(), URI.create("https://localhost/downloads/app.zip"))));
    }

    @Test
    void informaVersaoMaisNovaENadaParaIgualOuAnterior() {
        assertThat(disponivel("1.10.0").executar("1.9.3")).map(NovaVersaoGateway.VersaoDisponivel::versao)
                .contains("1.10.0");
        assertThat(disponivel("1.2.0+b3").executar("1.1.9")).isPresent();
        assertThat(disponivel("1.2.0").executar("1.2")).isEmpty();
        assertThat(disponivel("1.9.3").executar("1.10.0")).isEmpty();
    }
}
