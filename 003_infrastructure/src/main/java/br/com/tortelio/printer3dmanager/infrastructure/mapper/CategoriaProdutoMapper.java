/*
 * Maps product categories between domain and entity, and turns a list of category UUIDs into one
 * comma-separated string and back. A null entity or domain object maps to null rather than
 * failing.
 */
package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.CategoriaProdutoEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class CategoriaProdutoMapper {

    private CategoriaProdutoMapper() {
    }

    public static CategoriaProdutoEntity toEntity(CategoriaProduto categoriaProduto) {
        if (categoriaProduto == null) {
            return null;
        }
        CategoriaProdutoEntity entity = new CategoriaProdutoEntity();
        entity.setUuid(categoriaProduto.id());
        entity.setNome(categoriaProduto.nome());
        return entity;
    }

    public static CategoriaProduto toDomain(CategoriaProdutoEntity entity) {
        if (entity == null) {
            return null;
        }
        return new CategoriaProduto(
                entity.getUuid(),
                entity.getNome()
        );
    }

    /**
     * Null or empty input gives an immutable empty list; null elements are dropped before mapping,
     * so the result can be shorter than the input.
     */
    public static List<CategoriaProduto> toDomainList(List<CategoriaProdutoEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return List.of();
        }
        return entities.stream()
                .filter(Objects::nonNull)
                .map(CategoriaProdutoMapper::toDomain)
                .collect(Collectors.toList());
    }

    /**
     * Splits on commas, trims each piece and skips blank ones, so a string of two UUIDs with an
     * empty piece between them yields two entries; a non-blank piece that is not a UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public static List<UUID> parse(String categorias) {
        if (categorias == null || categorias.isBlank()) {
            return List.of();
        }
        return Arrays.stream(categorias.split(","))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .map(UUID::fromString)
                .toList();
    }

    /**
     * Inverse of parse, with no spaces; null or empty gives the empty string, which parse turns
     * back into an empty list.
     */
    public static String format(List<UUID> categorias) {
        if (categorias == null || categorias.isEmpty()) {
            return "";
        }
        return categorias.stream()
                .map(UUID::toString)
                .collect(Collectors.joining(","));
    }
}
