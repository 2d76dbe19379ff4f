/*
 * Repository for trial-installation registrations. A registration is found by installation and
 * destination, by its event UUID, or as the newest one in a given status.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.domain.instalacao.StatusCadastroInstalacao;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.CadastroInstalacaoTrialEntity;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;

public interface CadastroInstalacaoTrialRepository extends JpaRepository<CadastroInstalacaoTrialEntity, Integer> {

    /**
     * Each finder loads the decisao association through an entity graph, so it arrives with the
     * registration rather than in a separate query.
     */
    @EntityGraph(attributePaths = "decisao")
    Optional<CadastroInstalacaoTrialEntity> findByInstalacaoIdAndDestino(String instalacaoId, String destino);

    @EntityGraph(attributePaths = "decisao")
    Optional<CadastroInstalacaoTrialEntity> findByEventoUuid(UUID eventoUuid);

    /**
     * Ordering by id descending and taking the first row picks the match with the largest id.
     */
    @EntityGraph(attributePaths = "decisao")
    Optional<CadastroInstalacaoTrialEntity> findFirstByInstalacaoIdAndStatusOrderByIdDesc(
            String instalacaoId,
            StatusCadastroInstalacao status);
}
