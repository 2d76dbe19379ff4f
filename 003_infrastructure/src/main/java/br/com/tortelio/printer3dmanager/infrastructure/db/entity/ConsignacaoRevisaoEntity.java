/*
 * Stores one revision of a consignment as a self-contained snapshot: its state and dates, copies
 * of the maker, point-of-sale and payment data, the generated document's metadata and the product
 * lines. Each revision belongs to one ConsignacaoEntity through consignacao_id and owns its items
 * via the itens list. That list cascades every operation and deletes an item row once the item is
 * removed from it. Items are read back sorted by ordem, and the list starts empty, never null, on
 * a new instance. Each added item needs its revisao set to this entity, because the item side
 * writes the foreign key.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.consignacao.EstadoConsignacao;
import br.com.tortelio.printer3dmanager.infrastructure.db.BooleanToIntegerConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.InstantStringConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.LocalDateStringConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * <strong>Revisão</strong> de uma consignação: a foto do documento com seus itens, quantidades,
 * repasses, alerta e pagamento.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "consignacao_revisao")
public class ConsignacaoRevisaoEntity extends BaseEntity {

    /**
     * Lazy many-to-one: the parent consignment is loaded only when first accessed, so reading it
     * after the persistence context closes can fail under Hibernate.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "consignacao_id", nullable = false)
    private ConsignacaoEntity consignacao;

    /**
     * Marked not updatable, so once the row is inserted a changed value is left out of UPDATE
     * statements and lives only in memory.
     */
    @Convert(converter = UuidStringConverter.class)
    @Column(nullable = false, unique = true, length = 36, updatable = false)
    private UUID uuid;

    /** Número da revisão. */
    @Column(nullable = false)
    private int revisao;

    /**
     * Stored as the enum constant's name in a 16-character column, so renaming a constant leaves
     * existing rows unreadable and longer names do not fit.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private EstadoConsignacao estado;

    @Convert(converter = LocalDateStringConverter.class)
    @Column(name = "data_entrega")
    private LocalDate dataEntrega;

    @Convert(converter = LocalDateStringConverter.class)
    @Column(name = "data_prevista_acerto")
    private LocalDate dataPrevistaAcerto;

    /** Instante em que o documento desta revisão foi emitido. */
    @Convert(converter = InstantStringConverter.class)
    @Column(name = "emitida_em")
    private Instant emitidaEm;

    // --- A maker: snapshot. ---
    @Column(name = "maker_nome")
    private String makerNome;

    @Column(name = "maker_responsavel")
    private String makerResponsavel;

    @Column(name = "maker_contato")
    private String makerContato;

    @Column(name = "maker_endereco")
    private String makerEndereco;

    @Column(name = "maker_rede_social")
    private String makerRedeSocial;

    /** Logomarca da maker. */
    @Column(name = "maker_logo")
    private String makerLogo;

    // --- O ponto de venda (parceiro): snapshot incluindo a referência ao parceiro. ---
    /** Qual cliente (parceiro) é este ponto. */
    @Convert(converter = UuidStringConverter.class)
    @Column(name = "ponto_cliente_uuid")
    private UUID pontoClienteUuid;

    @Column(name = "ponto_nome")
    private String pontoNome;

    @Column(name = "ponto_responsavel")
    private String pontoResponsavel;

    @Column(name = "ponto_contato")
    private String pontoContato;

    @Column(name = "ponto_endereco")
    private String pontoEndereco;

    @Column(name = "ponto_referencia")
    private String pontoReferencia;

    // --- Bloco de pagamento do momento da emissão. ---
    @Column(name = "pagamento_favorecido")
    private String pagamentoFavorecido;

    @Column(name = "pagamento_meio")
    private String pagamentoMeio;

    @Column(name = "pagamento_identificador")
    private String pagamentoIdentificador;

    /** Payload de pagamento do momento da emissão. */
    @Column(name = "pagamento_payload", columnDefinition = "TEXT")
    private String pagamentoPayload;

    /**
     * The raw bytes are bound as VARBINARY, while the column itself is declared BLOB in the
     * generated schema.
     */
    @JdbcTypeCode(Types.VARBINARY)
    @Column(name = "pagamento_qr", columnDefinition = "BLOB")
    private byte[] pagamentoQr;

    @Column(name = "pagamento_qr_mime")
    private String pagamentoQrMime;

    /** Se o pagamento desta revisão foi confirmado. */
    @Convert(converter = BooleanToIntegerConverter.class)
    @Column(name = "pagamento_confirmado", nullable = false)
    private boolean pagamentoConfirmado;

    @Column(length = 2000)
    private String observacoes;

    /**
     * Primitive boolean, so a new instance starts as false, which satisfies the not-null column
     * without an explicit set; pagamentoConfirmado follows the same pattern.
     */
    @Convert(converter = BooleanToIntegerConverter.class)
    @Column(name = "alerta_preco_confirmado", nullable = false)
    private boolean alertaPrecoConfirmado;

    // --- Documento gerado para esta revisão. ---
    @Column(name = "documento_caminho")
    private String documentoCaminho;

    @Column(name = "documento_layout")
    private String documentoLayout;

    @Convert(converter = InstantStringConverter.class)
    @Column(name = "documento_gerado_em")
    private Instant documentoGeradoEm;

    /**
     * A Long wrapper mapped to a column declared INTEGER, so unlike the primitive fields it can
     * hold null.
     */
    @Column(name = "documento_tamanho", columnDefinition = "INTEGER")
    private Long documentoTamanho;

    /**
     * Sized at 64 characters, the length of a SHA-256 digest written as hexadecimal.
     */
    @Column(name = "documento_sha256", length = 64)
    private String documentoSha256;

    /** Itens da revisão, ordenados pelo campo {@code ordem}. */
    @OneToMany(mappedBy = "revisao", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("ordem ASC")
    private List<ConsignacaoItemEntity> itens = new ArrayList<>();
}
