/*
 * Creates or rewrites a draft consignment. It looks up any earlier record by id through the
 * gateway and refuses one already in the EMITIDA state. It then builds a new Consignacao in the
 * RASCUNHO state that keeps the earlier identity, number, revision and creation instant, or gets
 * fresh ones when there is no earlier record. The gateway both supplies the next number and
 * persists the draft, and its returned value is what callers get back.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosMakerDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPontoVendaDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.EstadoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.ItemConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ConsignacaoGateway;
import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SalvarRascunhoConsignacaoUseCase {

    private final ConsignacaoGateway gateway;
    private final Clock clock;

    public SalvarRascunhoConsignacaoUseCase(ConsignacaoGateway gateway) {
        this(gateway, Clock.systemDefaultZone());
    }

    /**
     * Package-private overload that takes any Clock; the public constructor passes the system
     * default zone clock, and both reject a null gateway or clock.
     */
    SalvarRascunhoConsignacaoUseCase(ConsignacaoGateway gateway, Clock clock) {
        this.gateway = Objects.requireNonNull(gateway);
        this.clock = Objects.requireNonNull(clock);
    }

    public Consignacao salvar(UUID id, LocalDate entrega, LocalDate acerto, DadosMakerDocumento maker,
            DadosPontoVendaDocumento pontoVenda, DadosPagamentoDocumento pagamento, List<ItemConsignacao> itens,
            String observacoes, boolean alertaConfirmado) {
        Instant agora = clock.instant();
        // A null id and an id the gateway does not find are treated the same: both start a brand
        // new draft.
        Consignacao anterior = id == null ? null : gateway.buscarPorId(id).orElse(null);
        if (anterior != null && anterior.estado() == EstadoConsignacao.EMITIDA) {
            throw new ValidacaoDominioException("erro.consignacao.emitidaImutavel");
        }
        // For an existing draft both the revision id and the root id are kept, so saving again
        // reuses its identity; a new draft gets two unrelated random UUIDs.
        UUID revisaoId = anterior == null ? UUID.randomUUID() : anterior.id();
        UUID raizId = anterior == null ? UUID.randomUUID() : anterior.consignacaoId();
        // Only a new draft consumes a number from proximoNumero and starts at revision 1; the two
        // null arguments are always null in a draft built here, the update instant is always
        // agora, and creation time is carried over from the earlier record.
        Consignacao rascunho = new Consignacao(revisaoId, raizId,
                anterior == null ? gateway.proximoNumero() : anterior.numero(),
                anterior == null ? 1 : anterior.revisao(), EstadoConsignacao.RASCUNHO, entrega, acerto, null,
                maker, pontoVenda, pagamento, itens, observacoes, alertaConfirmado, null,
                anterior == null ? agora : anterior.criadoEm(), agora);
        return gateway.salvar(rascunho);
    }
}
