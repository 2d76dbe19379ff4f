/*
 * Links a product to an accessory together with the quantity it uses, one row per pair.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * uk_produto_acessorio allows each product and accessory pair only once, so changing the amount
 * means updating quantidade rather than adding a row.
 */
@Entity
@Table(name = "produto_acessorio", uniqueConstraints = @UniqueConstraint(name = "uk_produto_acessorio", columnNames = {
		"produto_id", "acessorio_id" }))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProdutoAcessorioEntity extends BaseEntity {

	// Both references load lazily and are required.
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "produto_id", nullable = false)
	private ProdutoEntity produto;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "acessorio_id", nullable = false)
	private AcessorioEntity acessorio;

	@Column(nullable = false)
	private int quantidade;
}
