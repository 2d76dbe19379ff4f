/*
 * Holds the license state for an installation in licenca_atual: product, type, state, reference
 * and validity window, with every Instant stored through InstantStringConverter. The unique,
 * non-updatable instalacaoId allows only one row per installation, so inserting a second row for
 * the same installation violates the constraint.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.licenciamento.EstadoLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.TipoLicenca;
import br.com.tortelio.printer3dmanager.infrastructure.db.InstantStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "licenca_atual")
@Getter
@Setter
@NoArgsConstructor
public class LicencaAtualEntity extends BaseEntity {

    @Column(nullable = false, unique = true, length = 39, updatable = false)
    private String instalacaoId;

    @Column(nullable = false, length = 128)
    private String referencia;

    @Column(nullable = false, length = 64)
    private String produto;

    /**
     * Enum names are stored as text, so TipoLicenca constants must fit in 16 characters and
     * EstadoLicenca constants in 24.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private TipoLicenca tipo;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 24)
    private EstadoLicenca estado;

    @Convert(converter = InstantStringConverter.class)
    @Column(nullable = false)
    private Instant inicio;

    /**
     * The only timestamp that may be null, so a license row can have no end.
     */
    @Convert(converter = InstantStringConverter.class)
    private Instant termino;

    // Momento da ultima verificacao da licenca.
    @Convert(converter = InstantStringConverter.class)
    @Column(name = "verificada_em", nullable = false)
    private Instant verificadaEm;

}
