/*
 * Links one product to one filament and records, as a whole number, how many grams of that
 * filament the product uses. Both references are required and lazily loaded. The unique constraint
 * allows one row per product and filament pair, so adding the same filament twice to a product's
 * list fails on flush.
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

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "produto_filamento", uniqueConstraints = {
        @UniqueConstraint(name = "uk_produto_filamento", columnNames = {"produto_id", "filamento_id"})
})
public class ProdutoFilamentoEntity extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "produto_id", nullable = false)
    private ProdutoEntity produto;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "filamento_id", nullable = false)
    private FilamentoEntity filamento;

    @Column(nullable = false)
    private int gramasUtilizadas;
}
