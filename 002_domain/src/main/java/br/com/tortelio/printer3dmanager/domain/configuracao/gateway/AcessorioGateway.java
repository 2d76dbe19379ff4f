/*
 * Persistence port for Acessorio: save returns the stored instance, findById yields an empty
 * Optional when the id is absent, and there are list and delete operations.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.gateway;

import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface AcessorioGateway {
    Acessorio save(Acessorio acessorio);
    Optional<Acessorio> findById(UUID id);
    List<Acessorio> findAll();
    void delete(UUID id);
}
