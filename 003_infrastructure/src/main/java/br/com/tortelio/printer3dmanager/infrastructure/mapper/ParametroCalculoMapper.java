/*
 * Converts ParametroCalculo between the domain record and its entity, returning null for a null
 * input, or doing nothing when either side of a copy is null.
 */
package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ParametroCalculoEntity;

public final class ParametroCalculoMapper {

    private ParametroCalculoMapper() {
        // construtor privado para impedir instanciação
    }

    /**
     * Builds a new entity that takes the domain id as its uuid.
     */
    public static ParametroCalculoEntity toEntity(ParametroCalculo d) {
      if (d == null) return null;
      return ParametroCalculoEntity.builder()
          .uuid(d.id())
          .codigo(d.codigo())
          .descricao(d.descricao())
          .tipo(d.tipo())
          .valor(d.valor())
          .isDefault(d.isDefault())
          .grupo(d.grupo())
          .build();
    }

    /**
     * Updates an existing entity in place; the uuid stays as stored, and only the descriptive and
     * value columns change.
     */
    public static void copyToEntity(ParametroCalculo d, ParametroCalculoEntity e) {
        if (d == null || e == null) return;
        e.setCodigo(d.codigo());
        e.setDescricao(d.descricao());
        e.setTipo(d.tipo());
        e.setValor(d.valor());
        e.setDefault(d.isDefault());
        e.setGrupo(d.grupo());
    }

    public static ParametroCalculo toDomain(ParametroCalculoEntity e) {
      if (e == null) return null;
      return new ParametroCalculo(
          e.getUuid(),
          e.getCodigo(),
          e.getDescricao(),
          e.getTipo(),
          e.getValor(),
          e.isDefault(),
          e.getGrupo()
      );
    }
}
