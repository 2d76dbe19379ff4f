/*
 * Lists every stored budget, newest first by creation instant.
 */
package br.com.tortelio.printer3dmanager.usecase.orcamento;

import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.gateway.OrcamentoGateway;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ListarOrcamentosUseCase {

    private final OrcamentoGateway gateway;

    public ListarOrcamentosUseCase(OrcamentoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public List<Orcamento> listar() {
        // reversed() applies to the whole comparator, giving descending criadoEm; a null criadoEm
        // makes the sort throw NullPointerException.
        return gateway.findAll().stream()
                .sorted(Comparator.comparing(Orcamento::criadoEm).reversed())
                .toList();
    }
}
