/*
 * JPA mapping of the acessorio table, with a unique uuid, a description, a monetary value and a
 * unit. Lombok gives a builder and a public all-args constructor for code, and a protected no-arg
 * constructor for JPA. The builder covers only the fields declared here, not those inherited from
 * BaseEntity.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "acessorio", indexes = {
        @Index(name = "ix_acessorio_uuid", columnList = "uuid", unique = true)
})
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class AcessorioEntity extends BaseEntity {

    // Set once at insert; updatable=false keeps later changes to this field out of UPDATE
    // statements.
    @Convert(converter = UuidStringConverter.class)
    @Column(name = "uuid", nullable = false, unique = true, updatable = false, length = 36)
    private UUID uuid;

    @Column(name = "descricao", nullable = false, length = 120)
    private String descricao;

    // Precision 15 with scale 2 allows at most 13 digits before the decimal point and 2 after.
    @Column(name = "valor", nullable = false, precision = 15, scale = 2)
    private BigDecimal valor;

    // Stored by constant name, so renaming a Unidade constant leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "unidade", nullable = false, length = 20)
    private Unidade unidade;

}
