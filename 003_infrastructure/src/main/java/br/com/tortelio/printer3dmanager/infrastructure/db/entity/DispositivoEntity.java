/*
 * Maps a priced device record to the dispositivo table for JPA, with a unique index on its public
 * UUID; Lombok supplies accessors, a builder and an all-arguments constructor, while the protected
 * no-argument constructor is left for the persistence provider.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.configuracao.DispositivoTipo;
import br.com.tortelio.printer3dmanager.infrastructure.db.BooleanToIntegerConverter;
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
@Table(
        name = "dispositivo",
        indexes = {
                @Index(name = "ix_dispositivo_uuid", columnList = "uuid", unique = true)
        }
)
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Builder
@AllArgsConstructor
public class DispositivoEntity extends BaseEntity {

    // The UUID passes through UuidStringConverter into a 36-character column, the length of its
    // hyphenated text form, and cannot change after insert.
    @Convert(converter = UuidStringConverter.class)
    @Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
    private UUID uuid;

    @Column(nullable = false, length = 120)
    private String nome;

    @Column(nullable = false, length = 120)
    private String marca;

    @Column(nullable = false, length = 120)
    private String modelo;

    // Stored by constant name, so renaming a DispositivoTipo constant leaves existing rows
    // unreadable; with no @Column this column takes provider defaults and accepts null.
    @Enumerated(EnumType.STRING)
    private DispositivoTipo tipo;

    // Allows 13 integer digits and 2 decimal places, e.g. 1234567890123.45.
    @Column(nullable = false, precision = 15, scale = 2)
    private BigDecimal valor;

    @Column(name = "vida_util", nullable = false)
    private Integer vidaUtil;

    @Column(name = "potencia_w")
    private Integer potenciaW;

    @Column(name = "habilitado_para_calculo", nullable = false)
    @Convert(converter = BooleanToIntegerConverter.class)
    private Boolean habilitadoParaCalculo;

}
