/*
 * Persists a refusal decision for the installation terms and returns it, without touching any
 * cadastro or credential. The decision is built outside the transaction with a fresh UUID and the
 * clock's current instant, and only the save runs inside gateway.executarEmTransacao.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.DecisaoTermosInstalacao;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** Persiste a decisão recusada sem conceder acesso ou iniciar cadastro. */
public final class RegistrarRecusaTermosInstalacaoUseCase {

  private final LicenciamentoInstalacaoLocalGateway gateway;
  private final Clock clock;
  private final Supplier<UUID> geradorUuid;

  public RegistrarRecusaTermosInstalacaoUseCase(
      LicenciamentoInstalacaoLocalGateway gateway,
      Clock clock,
      Supplier<UUID> geradorUuid) {
    this.gateway = Objects.requireNonNull(gateway, "gateway e obrigatorio");
    this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
    this.geradorUuid = Objects.requireNonNull(geradorUuid, "geradorUuid e obrigatorio");
  }

  public DecisaoTermosInstalacao executar(RegistrarRecusaTermosInput input) {
    Objects.requireNonNull(input, "input e obrigatorio");
    // Because the decision is built first, a null UUID or a domain validation error fails before
    // any transaction starts. Every call saves a new refusal, even when the same terms were
    // refused before.
    DecisaoTermosInstalacao decisao = DecisaoTermosInstalacao.recusar(
        Objects.requireNonNull(geradorUuid.get(), "geradorUuid retornou nulo"),
        input.instalacaoId(), clock.instant(), input.termos(), input.versaoAplicacao());
    return gateway.executarEmTransacao(() -> {
      gateway.salvarDecisao(decisao);
      return decisao;
    });
  }
}
