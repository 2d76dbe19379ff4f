/*
 * Strategy deciding when a failed installation registration should be retried, given the
 * registration, the instant of the failed attempt, and an optional wait suggested by the failure.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

@FunctionalInterface
public interface PoliticaReagendamentoCadastro {

    Instant proximaTentativa(CadastroInstalacaoPendente cadastro,
                             Instant tentativaEm,
                             Optional<Duration> esperaSugerida);
}
