/*
 * Persistence port for Dispositivo: save returns the stored instance, findById yields empty when
 * absent, plus listing and deletion by UUID.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.gateway;

import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface DispositivoGateway {
    Dispositivo save(Dispositivo dispositivo);
    Optional<Dispositivo> findById(UUID id);
    List<Dispositivo> findAll();
    void delete(UUID id);
}
