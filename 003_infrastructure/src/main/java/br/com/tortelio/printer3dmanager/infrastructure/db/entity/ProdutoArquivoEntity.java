/*
 * Records metadata for a file attached to a product: its original name, the name and relative path
 * it is stored under, its MIME type and its size, keyed by a unique uuid. Many rows may point at
 * the same product.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The produto_id index serves lookups of one product's files.
 */
@Entity
@Table(name = "produto_arquivo", indexes = {
		@Index(name = "ix_produto_arquivo_uuid", columnList = "uuid", unique = true),
		@Index(name = "ix_produto_arquivo_produto_id", columnList = "produto_id") })
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProdutoArquivoEntity extends BaseEntity {

	// Because of updatable=false, the uuid stays out of UPDATE statements after insert.
	@Convert(converter = UuidStringConverter.class)
	@Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
	private UUID uuid;

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "produto_id", nullable = false, foreignKey = @ForeignKey(name = "fk_produto_arquivo_produto"))
	private ProdutoEntity produto;

	@Column(name = "nome_original", nullable = false, length = 255)
	private String nomeOriginal;

	@Column(name = "nome_armazenado", nullable = false, length = 255)
	private String nomeArmazenado;

	@Column(name = "mime_type", length = 120)
	private String mimeType;

	// A Java long stored in a column declared INTEGER, so the range of sizes it keeps depends on
	// the database's INTEGER type.
	@Column(name = "tamanho_bytes", nullable = false, columnDefinition = "INTEGER")
	private long tamanhoBytes;

	@Column(name = "caminho_relativo", nullable = false, length = 500)
	private String caminhoRelativo;
}
