/*
 * Maps a filament record, with brand, price, colour and material type, to the filamento table
 * under a unique UUID index; Lombok provides accessors, a builder, an all-arguments constructor
 * and a protected no-argument constructor for the persistence provider.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.configuracao.FilamentoTipo;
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
        name = "filamento",
        indexes = {
                @Index(name = "ix_filamento_uuid", columnList = "uuid", unique = true)
        }
)
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Builder
@AllArgsConstructor
public class FilamentoEntity extends BaseEntity {

    @Convert(converter = UuidStringConverter.class)
    @Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
    private UUID uuid;

    @Column(nullable = false, length = 120)
    private String marca;

    // Same range as the other prices: up to 13 integer digits and 2 decimals.
    @Column(nullable = false, precision = 15, scale = 2)
    private BigDecimal valor;

    // Seven characters hold a '#' and six hex digits, e.g. "#1A2B3C".
    @Column(name = "cor_hexadecimal", nullable = false, length = 7)
    private String corHexadecimal;

    @Column(name = "cor_descricao", length = 60)
    private String corDescricao;

    // Stored by constant name in at most 40 characters and may be null; renaming a FilamentoTipo
    // constant leaves existing rows unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "tipo", length = 40)
    private FilamentoTipo tipo;

}
