/*
 * Maps one line of a quote, holding its type, an optional product link, text, quantity and unit
 * price, and ties it to its OrcamentoEntity through orcamento_id.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.orcamento.TipoItemOrcamento;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "orcamento_item")
@Getter
@Setter
@NoArgsConstructor
public class OrcamentoItemEntity extends BaseEntity {

	/**
	 * This reference is loaded lazily and required, and this side writes orcamento_id, so it must
	 * be set before the item is saved.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "orcamento_id", nullable = false)
	private OrcamentoEntity orcamento;

	@Convert(converter = UuidStringConverter.class)
	@Column(nullable = false, unique = true, length = 36)
	private UUID uuid;

	/**
	 * Stored as the enum constant name, so every TipoItemOrcamento name must fit in 16 characters.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false, length = 16)
	private TipoItemOrcamento tipo;

	@Convert(converter = UuidStringConverter.class)
	@Column(name = "produto_uuid", length = 36)
	private UUID produtoUuid;

	@Column(nullable = false)
	private String descricao;

	@Column(nullable = false)
	private int quantidade;

	/**
	 * Precision 19 and scale 2 allow up to 17 digits before the decimal point and 2 after.
	 */
	@Column(name = "preco_unitario", nullable = false, precision = 19, scale = 2)
	private BigDecimal precoUnitario;

	@Column(name = "imagem_referencia")
	private String imagemReferencia;
}
