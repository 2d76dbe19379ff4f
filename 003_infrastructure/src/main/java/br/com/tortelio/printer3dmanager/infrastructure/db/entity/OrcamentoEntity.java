/*
 * Maps one quote row in the orcamento table. Each row holds its identifier and number, the client
 * and issuer details copied onto it, delivery terms, payment data including a stored QR image, and
 * its items. The items are OrcamentoItemEntity rows that point back here, and saving or deleting
 * the quote carries through to them.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.LocalDateStringConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "orcamento")
@Getter
@Setter
@NoArgsConstructor
public class OrcamentoEntity extends BaseEntity {

	/**
	 * The uuid column is unique and marked updatable=false, so Hibernate leaves it out of UPDATE
	 * statements; it must be set before the first save.
	 */
	@Convert(converter = UuidStringConverter.class)
	@Column(nullable = false, unique = true, length = 36, updatable = false)
	private UUID uuid;

	@Column(nullable = false, unique = true, length = 24)
	private String numero;

	@Convert(converter = LocalDateStringConverter.class)
	@Column(name = "data_criacao", nullable = false)
	private LocalDate dataCriacao;

	/**
	 * clienteUuid may be null while clienteNome is required, so a quote can name a client without
	 * a linked id.
	 */
	@Convert(converter = UuidStringConverter.class)
	@Column(name = "cliente_uuid", length = 36)
	private UUID clienteUuid;

	@Column(name = "cliente_nome", nullable = false)
	private String clienteNome;

	@Column(name = "cliente_contato")
	private String clienteContato;

	@Column(name = "cliente_documento")
	private String clienteDocumento;

	@Column(name = "emitente_nome")
	private String emitenteNome;

	@Column(name = "emitente_contato")
	private String emitenteContato;

	@Column(name = "emitente_logo")
	private String emitenteLogo;

	private String descricao;

	@Column(name = "prazo_entrega", nullable = false)
	private String prazoEntrega;

	@Column(name = "condicoes_observacoes")
	private String condicoesObservacoes;

	@Column(name = "pagamento_favorecido")
	private String pagamentoFavorecido;

	@Column(name = "pagamento_meio")
	private String pagamentoMeio;

	@Column(name = "pagamento_identificador")
	private String pagamentoIdentificador;

	/**
	 * Holds up to 4096 characters, well above the default length of the other text columns.
	 */
	@Column(name = "pagamento_payload", length = 4096)
	private String pagamentoPayload;

	/**
	 * The bytes go to a BLOB column through the VARBINARY JDBC type and are paired with
	 * pagamentoQrMime.
	 */
	@JdbcTypeCode(Types.VARBINARY)
	@Column(name = "pagamento_qr", columnDefinition = "BLOB")
	private byte[] pagamentoQr;

	@Column(name = "pagamento_qr_mime")
	private String pagamentoQrMime;

	@Column(name = "pagamento_favorecido_confirmado", nullable = false)
	private boolean pagamentoFavorecidoConfirmado;

	/**
	 * The item side owns orcamento_id, so an item added here also needs setOrcamento(this), or its
	 * non-null column fails on insert. orphanRemoval deletes an item's row once it leaves this
	 * list, and loading sorts items by ascending id.
	 */
	@OneToMany(mappedBy = "orcamento", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id ASC")
	private List<OrcamentoItemEntity> itens = new ArrayList<>();
}
