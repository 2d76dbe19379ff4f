/*
 * Persistence port for filaments: CRUD by UUID, a list of brand strings from findAllMarcas, and an
 * existence check on a brand and color pair.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.gateway;

import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface FilamentoGateway {
    Filamento save(Filamento filamento);
    Optional<Filamento> findById(UUID id);
    List<Filamento> findAll();
    void delete(UUID id);
    List<String> findAllMarcas();
    boolean existsByMarcaAndCor(String marca, String cor);
}
