/*
 * Maps a packaging record with price, optional dimensions in millimetres, material and an active
 * flag to the embalagem table; Lombok adds only accessors, so instances are built with the
 * implicit public constructor and setters.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.BooleanToIntegerConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "embalagem")
@Getter
@Setter
public class EmbalagemEntity extends BaseEntity {

    @Convert(converter = UuidStringConverter.class)
    @Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
    private UUID uuid;

    @Column(nullable = false)
    private String descricao;

    /**
     * The column type is written verbatim as REAL in the DDL, so precision and scale settings do
     * not apply here.
     */
    @Column(name = "valor", columnDefinition = "REAL", nullable = false)
    private BigDecimal valor;

    @Column(name = "largura_milimetros")
    private Integer larguraMilimetros;

    @Column(name = "altura_milimetros")
    private Integer alturaMilimetros;

    @Column(name = "comprimento_milimetros")
    private Integer comprimentoMilimetros;

    private String material;

    /**
     * A new instance starts as true, so the flag must be set to false explicitly before saving an
     * inactive package.
     */
    @Convert(converter = BooleanToIntegerConverter.class)
    @Column(nullable = false)
    private boolean situacao = true;
}
