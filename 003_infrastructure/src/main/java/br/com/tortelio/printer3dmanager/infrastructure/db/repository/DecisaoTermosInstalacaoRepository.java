/*
 * Repository for terms decisions tied to an installation.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.DecisaoTermosInstalacaoEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DecisaoTermosInstalacaoRepository extends JpaRepository<DecisaoTermosInstalacaoEntity, Integer> {

    Optional<DecisaoTermosInstalacaoEntity> findByUuid(UUID uuid);

    /**
     * Returns the latest decision for an installation by sorting on decididoEmLocal descending.
     * When two decisions share that value, the larger id wins.
     */
    Optional<DecisaoTermosInstalacaoEntity> findTopByInstalacaoIdOrderByDecididoEmLocalDescIdDesc(String instalacaoId);
}
