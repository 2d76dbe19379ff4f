/*
 * Maps one product line of a consignment revision to the consignacao_item table. Each line is tied
 * to its ConsignacaoRevisaoEntity through revisao_id and holds the description, quantity and unit
 * amounts as they stood in that revision.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Linha de produto de uma revisão da consignação.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "consignacao_item")
public class ConsignacaoItemEntity extends BaseEntity {

    /**
     * This is the owning side of the link, since the revision's itens list is mapped by this
     * field. It must point at the parent before saving, or the not-null revisao_id is violated.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "revisao_id", nullable = false)
    private ConsignacaoRevisaoEntity revisao;

    @Convert(converter = UuidStringConverter.class)
    @Column(nullable = false, unique = true, length = 36)
    private UUID uuid;

    /** Vínculo com o produto do catálogo. */
    @Convert(converter = UuidStringConverter.class)
    @Column(name = "produto_uuid")
    private UUID produtoUuid;

    @Column(name = "codigo_produto")
    private String codigoProduto;

    @Column(nullable = false, length = 500)
    private String descricao;

    private String variante;

    @Column(nullable = false)
    private int quantidade;

    /**
     * Precision 19 and scale 2 shape the generated column: up to 17 digits before the decimal
     * point and 2 after.
     */
    @Column(name = "repasse_unitario", precision = 19, scale = 2)
    private BigDecimal repasseUnitario;

    @Column(name = "venda_sugerida", precision = 19, scale = 2)
    private BigDecimal vendaSugerida;

    /**
     * Position of the line within the revision; the revision's itens list is loaded sorted
     * ascending by this value.
     */
    @Column(nullable = false)
    private int ordem;
}
