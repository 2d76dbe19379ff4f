/*
 * Repository for the current license of an installation, found by installation id. The Optional is
 * empty when that installation has no row.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.LicencaAtualEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicencaAtualRepository extends JpaRepository<LicencaAtualEntity, Integer> {

    Optional<LicencaAtualEntity> findByInstalacaoId(String instalacaoId);
}
