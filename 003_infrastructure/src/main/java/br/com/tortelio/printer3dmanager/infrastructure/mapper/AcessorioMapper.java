/*
 * Converts accessories between the domain record and the persistence entity, field by field,
 * through static methods only.
 */
package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.AcessorioEntity;

public final class AcessorioMapper {

    private AcessorioMapper() {
    }

    public static AcessorioEntity toEntity(Acessorio acessorio) {
        return AcessorioEntity.builder()
                .uuid(acessorio.id())
                .descricao(acessorio.descricao())
                .valor(acessorio.valor())
                .unidade(acessorio.unidade())
                .build();
    }

    /**
     * Overwrites description, value and unit on an existing entity and leaves its uuid untouched,
     * so an update cannot change its identity; toEntity is the only method that sets the uuid.
     */
    public static void copyToEntity(Acessorio acessorio, AcessorioEntity entity) {
        entity.setDescricao(acessorio.descricao());
        entity.setValor(acessorio.valor());
        entity.setUnidade(acessorio.unidade());
    }

    public static Acessorio toDomain(AcessorioEntity entity) {
        return new Acessorio(
                entity.getUuid(),
                entity.getDescricao(),
                entity.getValor(),
                entity.getUnidade()
        );
    }
}
