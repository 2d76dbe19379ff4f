/*
 * Persistence port for Embalagem records: save, lookup by UUID, a full listing and an active-only
 * listing, a descricao existence check, and deletion.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.gateway;

import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface EmbalagemGateway {
    Embalagem save(Embalagem embalagem);
    Optional<Embalagem> findById(UUID id);
    List<Embalagem> findAll();
    List<Embalagem> findAtivas();
    boolean existsByDescricao(String descricao);
    void delete(UUID id);
}
