/*
 * Creates a new revision of a stored consignment: it loads the current record by id, has
 * Consignacao.novaRevisao build the revision stamped with the clock's instant, and returns what
 * the gateway saves.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ConsignacaoGateway;

import java.time.Clock;
import java.util.Objects;
import java.util.UUID;

public class CriarRevisaoConsignacaoUseCase {
    private final ConsignacaoGateway gateway;
    private final Clock clock;

    public CriarRevisaoConsignacaoUseCase(final ConsignacaoGateway gateway) {
        // The public constructor uses the system clock, and the package-private one accepts a
        // fixed Clock so the revision timestamp can be made predictable.
        this(gateway, Clock.systemDefaultZone());
    }

    CriarRevisaoConsignacaoUseCase(final ConsignacaoGateway gateway, final Clock clock) {
        this.gateway = Objects.requireNonNull(gateway);
        this.clock = Objects.requireNonNull(clock);
    }

    public Consignacao criar(final UUID id) {
        // An unknown id surfaces as NoSuchElementException from orElseThrow, not as a localized
        // error.
        final Consignacao atual = gateway.buscarPorId(id).orElseThrow();
        return gateway.salvar(atual.novaRevisao(clock.instant()));
    }
}
