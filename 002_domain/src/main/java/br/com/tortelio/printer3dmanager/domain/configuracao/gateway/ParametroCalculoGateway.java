/*
 * Persistence port for calculation parameters: CRUD by UUID, plus findByIds, which fetches several
 * parameters from a list of UUIDs in one call.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.gateway;

import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ParametroCalculoGateway {
    ParametroCalculo save(ParametroCalculo parametroCalculo);
    Optional<ParametroCalculo> findById(UUID id);
    List<ParametroCalculo> findAll();
    void delete(UUID id);
    List<ParametroCalculo> findByIds(List<UUID> ids);
}
