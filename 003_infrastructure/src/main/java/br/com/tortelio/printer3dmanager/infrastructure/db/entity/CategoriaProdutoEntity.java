/*
 * JPA mapping of categoria_produto: a unique, immutable uuid and a required name.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "categoria_produto", indexes = {
        @Index(name = "ix_categoria_produto_uuid", columnList = "uuid", unique = true)
})
@NoArgsConstructor
@Getter
@Setter
public class CategoriaProdutoEntity extends BaseEntity {

    @Convert(converter = UuidStringConverter.class)
    @Column(name = "uuid", nullable = false, unique = true, updatable = false, length = 36)
    private UUID uuid;

    @Column(name = "nome", nullable = false, length = 120)
    private String nome;

    // Constructor for code that rejects null arguments with a NullPointerException naming the
    // field. The public no-arg constructor and the setters skip this check. A null then only fails
    // when the NOT NULL columns are flushed.
    public CategoriaProdutoEntity(UUID uuid, String nome) {
        this.uuid = Objects.requireNonNull(uuid, "uuid é obrigatório");
        this.nome = Objects.requireNonNull(nome, "nome é obrigatório");
    }

}
