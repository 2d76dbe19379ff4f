/*
 * Maps one calculation parameter: a coded, typed decimal value with a description, its group and a
 * flag marking it as a default, with each row found by a unique uuid. Instances come from the
 * Lombok builder or the all-args constructor, while the no-args constructor is protected for JPA.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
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
@Table(name = "parametro_calculo", indexes = {
		@Index(name = "ix_parametro_calculo_uuid", columnList = "uuid", unique = true) })
@Getter
@Setter
@Builder
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
public class ParametroCalculoEntity extends BaseEntity {

	@Convert(converter = UuidStringConverter.class)
	@Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
	private UUID uuid;

	// Kept as the enum constant name, so renaming a ParametroCodigo constant stops rows already
	// stored from mapping.
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private ParametroCodigo codigo;

	@Column(nullable = false, length = 160)
	private String descricao;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false, length = 40)
	private ParametroTipo tipo;

	// Precision 15 and scale 4 keep up to 11 integer digits and 4 decimals.
	@Column(nullable = false, precision = 15, scale = 4)
	private BigDecimal valor;

	// Lombok names the accessors isDefault() and setDefault(boolean) because the field already
	// starts with is. The value passes through BooleanToIntegerConverter to the is_default column.
	@Convert(converter = BooleanToIntegerConverter.class)
	@Column(name = "is_default", nullable = false)
	private boolean isDefault;

	@Enumerated(EnumType.STRING)
	@Column(name = "grupo_parametro", nullable = false, length = 40)
	private GrupoParametroCalculo grupo;
}
