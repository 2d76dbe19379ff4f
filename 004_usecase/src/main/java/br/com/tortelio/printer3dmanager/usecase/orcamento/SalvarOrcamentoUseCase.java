/*
 * Creates or updates a budget. An id that matches a stored budget keeps that budget's id, number,
 * creation date and creation instant while every other field is replaced. Anything else starts a
 * new budget with a random UUID and the gateway's next number. The clock supplies both timestamps,
 * and the saved result from the gateway is returned.
 */
package br.com.tortelio.printer3dmanager.usecase.orcamento;

import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.orcamento.ClienteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.EmitenteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.ItemOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.gateway.OrcamentoGateway;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SalvarOrcamentoUseCase {

    private final OrcamentoGateway gateway;
    private final Clock clock;

    /**
     * Uses the system clock in the default zone; the package-private constructor accepts any
     * Clock.
     */
    public SalvarOrcamentoUseCase(OrcamentoGateway gateway) {
        this(gateway, Clock.systemDefaultZone());
    }

    SalvarOrcamentoUseCase(OrcamentoGateway gateway, Clock clock) {
        this.gateway = Objects.requireNonNull(gateway);
        this.clock = Objects.requireNonNull(clock);
    }

    public Orcamento salvar(UUID id,
                            ClienteOrcamento cliente,
                            EmitenteOrcamento emitente,
                            String descricao,
                            String prazoEntrega,
                            String condicoes,
                            List<ItemOrcamento> itens) {
        // Delegates with empty payment data, so only the eight-argument overload builds the
        // budget.
        return salvar(id, cliente, emitente, descricao, prazoEntrega, condicoes,
                DadosPagamentoDocumento.vazio(), itens);
    }

    public Orcamento salvar(UUID id,
                            ClienteOrcamento cliente,
                            EmitenteOrcamento emitente,
                            String descricao,
                            String prazoEntrega,
                            String condicoes,
                            DadosPagamentoDocumento pagamento,
                            List<ItemOrcamento> itens) {
        Instant agora = clock.instant();
        // A non-null id that is not found is treated as a new budget: the passed id is discarded
        // and a random UUID is generated.
        Orcamento anterior = id == null ? null : gateway.findById(id).orElse(null);
        Orcamento orcamento = new Orcamento(
                anterior == null ? UUID.randomUUID() : anterior.id(),
                anterior == null ? gateway.proximoNumero() : anterior.numero(),
                anterior == null ? LocalDate.now(clock) : anterior.dataCriacao(),
                cliente, emitente, descricao, prazoEntrega, condicoes, pagamento, itens,
                anterior == null ? agora : anterior.criadoEm(),
                agora
        );
        return gateway.save(orcamento);
    }
}
