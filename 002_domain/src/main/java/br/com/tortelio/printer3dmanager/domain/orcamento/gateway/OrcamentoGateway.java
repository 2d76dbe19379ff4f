/*
 * Persistence port for quotes: saving, lookup by id, listing all, and issuing the next quote
 * number through proximoNumero.
 */
package br.com.tortelio.printer3dmanager.domain.orcamento.gateway;

import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface OrcamentoGateway {

    Orcamento save(Orcamento orcamento);

    Optional<Orcamento> findById(UUID id);

    List<Orcamento> findAll();

    String proximoNumero();
}
