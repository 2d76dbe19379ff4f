/*
 * Converts filaments between the domain record and the persistence entity, where the domain
 * filamentoTipo maps to the entity's tipo.
 */
package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.FilamentoEntity;

public final class FilamentoMapper {
    private FilamentoMapper() {}

    /**
     * The uuid is set only here, and nothing checks for null, so a null filament throws
     * NullPointerException on its first accessor.
     */
    public static FilamentoEntity toEntity(Filamento filamento) {
        return FilamentoEntity.builder()
                .uuid(filamento.id())
                .marca(filamento.marca())
                .valor(filamento.valor())
                .corHexadecimal(filamento.corHexadecimal())
                .corDescricao(filamento.corDescricao())
                .tipo(filamento.filamentoTipo())
                .build();
    }

    /**
     * Copies the five data fields onto an existing entity and leaves its uuid as it was, so
     * updating cannot reassign its identity.
     */
    public static void copyToEntity(Filamento filamento, FilamentoEntity entity) {
        entity.setMarca(filamento.marca());
        entity.setValor(filamento.valor());
        entity.setCorHexadecimal(filamento.corHexadecimal());
        entity.setTipo(filamento.filamentoTipo());
        entity.setCorDescricao(filamento.corDescricao());
    }

    public static Filamento toDomain(FilamentoEntity entity) {
        return new Filamento(
                entity.getUuid(),
                entity.getMarca(),
                entity.getValor(),
                entity.getCorHexadecimal(),
                entity.getCorDescricao(),
                entity.getTipo()
        );
    }
}
