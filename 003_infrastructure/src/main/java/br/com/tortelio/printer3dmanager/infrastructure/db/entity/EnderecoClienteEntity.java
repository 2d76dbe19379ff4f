/*
 * Maps a client's postal address to cliente_endereco, each row tied to exactly one ClienteEntity
 * through cliente_id and identified externally by a unique UUID. Lombok provides accessors and a
 * public no-argument constructor, and callers fill the fields with setters before persisting.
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

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(
        name = "cliente_endereco",
        indexes = {
                @Index(name = "ix_cliente_endereco_uuid", columnList = "uuid", unique = true),
                @Index(name = "ix_cliente_endereco_cliente_id", columnList = "cliente_id")
        }
)
@Getter
@Setter
@NoArgsConstructor
public class EnderecoClienteEntity extends BaseEntity {

    // Converted into a 36-character column, the length of the hyphenated UUID text, and fixed once
    // inserted.
    @Convert(converter = UuidStringConverter.class)
    @Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
    private UUID uuid;

    // optional=false and nullable=false require cliente to be set before persist; LAZY loads the
    // client on first access, which needs an open persistence context, and the cliente_id index
    // serves lookups of one client's addresses.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "cliente_id", nullable = false, foreignKey = @ForeignKey(name = "fk_cliente_endereco_cliente"))
    private ClienteEntity cliente;

    @Column(name = "cep", nullable = false, length = 12)
    private String cep;

    @Column(name = "logradouro", nullable = false, length = 200)
    private String logradouro;

    @Column(name = "numero", nullable = false, length = 30)
    private String numero;

    // The only address field that may be left null.
    @Column(name = "complemento", length = 120)
    private String complemento;

    @Column(name = "bairro", nullable = false, length = 120)
    private String bairro;

    @Column(name = "cidade", nullable = false, length = 120)
    private String cidade;

    @Column(name = "uf", nullable = false, length = 60)
    private String uf;

    @Column(name = "pais", nullable = false, length = 100)
    private String pais;

}
