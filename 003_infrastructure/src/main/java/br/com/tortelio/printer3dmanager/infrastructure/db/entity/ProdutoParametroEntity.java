/*
 * Links one product to one calculation parameter and stores the value the product uses for it.
 * Both references are required and lazily loaded, and produto holds the foreign key that
 * ProdutoEntity.parametros maps to. The unique constraint allows one row per product and parameter
 * pair.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.math.BigDecimal;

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
@Table(name = "produto_parametro", uniqueConstraints = {
        @UniqueConstraint(name = "uk_produto_parametro", columnNames = {"produto_id", "parametro_id"})
})
public class ProdutoParametroEntity extends BaseEntity {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "produto_id", nullable = false)
    private ProdutoEntity produto;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "parametro_id", nullable = false)
    private ParametroCalculoEntity parametro;

    // Kept with six decimal places, for example 0.123456, unlike the two-place suggested price.
    @Column(nullable = false, precision = 19, scale = 6)
    private BigDecimal valorUtilizado;
}
