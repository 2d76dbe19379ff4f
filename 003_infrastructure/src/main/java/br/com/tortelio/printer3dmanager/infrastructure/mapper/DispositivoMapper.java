/*
 * Converts devices between the domain record and the persistence entity through static methods.
 * The calculation flag is stored and read as a strict boolean, so null becomes false in both
 * directions.
 */
package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.DispositivoEntity;

import org.springframework.stereotype.Component;

/**
 * All members are static, and the private constructor keeps callers from creating instances
 * themselves.
 */
@Component
public class DispositivoMapper {

    private DispositivoMapper() {
    }

    public static DispositivoEntity toEntity(Dispositivo domain) {
        return DispositivoEntity.builder()
                .uuid(domain.id())
                .nome(domain.nome())
                .marca(domain.marca())
                .modelo(domain.modelo())
                .valor(domain.valor())
                .vidaUtil(domain.vidaUtil())
                .potenciaW(domain.potenciaW())
                .tipo(domain.tipo())
                .habilitadoParaCalculo(Boolean.TRUE.equals(domain.habilitadoParaCalculo()))
                .build();
    }

    /**
     * Updates every field except the uuid, so the existing entity keeps its identity.
     */
    public static void copyToEntity(Dispositivo domain, DispositivoEntity entity) {
        entity.setNome(domain.nome());
        entity.setMarca(domain.marca());
        entity.setModelo(domain.modelo());
        entity.setTipo(domain.tipo());
        entity.setValor(domain.valor());
        entity.setVidaUtil(domain.vidaUtil());
        entity.setPotenciaW(domain.potenciaW());
        entity.setHabilitadoParaCalculo(Boolean.TRUE.equals(domain.habilitadoParaCalculo()));
    }

    /**
     * A null stored flag reads as false, so such a device comes back as not enabled for
     * calculation.
     */
    public static Dispositivo toDomain(DispositivoEntity entity) {
        return new Dispositivo(
                entity.getUuid(),
                entity.getNome(),
                entity.getMarca(),
                entity.getModelo(),
                entity.getTipo(),
                entity.getValor(),
                entity.getVidaUtil(),
                entity.getPotenciaW(),
                Boolean.TRUE.equals(entity.getHabilitadoParaCalculo())
        );
    }
}
