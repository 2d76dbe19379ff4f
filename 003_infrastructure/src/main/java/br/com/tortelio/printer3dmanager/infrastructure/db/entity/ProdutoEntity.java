/*
 * Maps a product row for JPA, keyed by a UUID, with its print figures, markups, a required device,
 * an optional package and four child lists. Each list is the inverse side of the child's produto
 * field. A child row gets its foreign key only when that child's produto points back to this
 * entity. Cascading and orphan removal make saving or deleting the product carry its children
 * along.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "produto", indexes = {
        @Index(name = "ix_produto_uuid", columnList = "uuid", unique = true)
})
public class ProdutoEntity extends BaseEntity {

    // Stored in a 36-character column through UuidStringConverter and never updated after insert;
    // the unique index on the table also allows only one row per value.
    @Convert(converter = UuidStringConverter.class)
    @Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
    private UUID uuid;

    @Column(nullable = false, length = 160)
    private String modelo;

    // Defaults to an empty string so that a product built with the no-argument constructor still
    // fits the non-null column.
    @Column(name = "categorias", nullable = false, length = 400)
    private String categorias = "";

    @Column(nullable = false)
    private int quantidadePorBandeja;

    @Column(nullable = false, columnDefinition = "INTEGER")
    private Long tempoImpressao;

    @Column(nullable = false)
    private int pesoGramas;

    @Column(nullable = false)
    private float markup;

    @Column(nullable = false)
    private float markupAtacado;

    // Required and lazily loaded, so the device row is fetched only when first accessed.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "dispositivo_id", nullable = false, foreignKey = @ForeignKey(name = "fk_produto_dispositivo"))
    private DispositivoEntity dispositivoEntity;

    // Optional, so embalagem_id may be null; embalagemQuantidade keeps whatever value it was
    // given, 0 by default.
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "embalagem_id", foreignKey = @ForeignKey(name = "fk_produto_embalagem"))
    private EmbalagemEntity embalagemEntity;

    @Column(name = "embalagem_quantidade")
    private int embalagemQuantidade;

    // Holds up to 19 digits with 2 after the decimal point, and the column allows null.
    @Column(name = "preco_sugerido_venda", precision = 19, scale = 2)
    private BigDecimal precoSugeridoVenda;

    // Because of orphan removal, removing an item from this list deletes its row on flush; the
    // same holds for the three lists below.
    @OneToMany(mappedBy = "produto", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProdutoFilamentoEntity> filamentos = new ArrayList<>();

    @OneToMany(mappedBy = "produto", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProdutoParametroEntity> parametros = new ArrayList<>();

    @OneToMany(mappedBy = "produto", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProdutoAcessorioEntity> acessorios = new ArrayList<>();

    @OneToMany(mappedBy = "produto", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProdutoArquivoEntity> arquivos = new ArrayList<>();

    public ProdutoEntity(
            final UUID uuid,
            final String modelo,
            final String categorias,
            final int quantidadePorBandeja,
            final Long tempoImpressao,
            final int pesoGramas,
            final float markup,
            final float markupAtacado,
            final DispositivoEntity dispositivo,
            final EmbalagemEntity embalagem,
            final int embalagemQuantidade,
            final BigDecimal precoSugeridoVenda
    ) {
        // A null uuid, modelo or dispositivo throws a NullPointerException with the given message.
        // A null categorias becomes "", while the other arguments, including a null embalagem, are
        // stored as given.
        this.uuid = Objects.requireNonNull(uuid, "uuid é obrigatório");
        this.modelo = Objects.requireNonNull(modelo, "modelo é obrigatório");
        this.categorias = Objects.requireNonNullElse(categorias, "");
        this.quantidadePorBandeja = quantidadePorBandeja;
        this.tempoImpressao = tempoImpressao;
        this.pesoGramas = pesoGramas;
        this.markup = markup;
        this.markupAtacado = markupAtacado;
        this.dispositivoEntity = Objects.requireNonNull(dispositivo, "dispositivo é obrigatório");
        this.embalagemEntity = embalagem;
        this.embalagemQuantidade = embalagemQuantidade;
        this.precoSugeridoVenda = precoSugeridoVenda;
    }

}
