/*
 * Maps a named contact of a client to the cliente_contato table, linked to its ClienteEntity
 * through cliente_id with a named foreign key. The table declares a unique index on uuid and a
 * plain index on cliente_id, so a client's contacts can be looked up by that column.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.BooleanToIntegerConverter;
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

/**
 * Contato nominal de um cliente (pessoa com e-mail, telefone e marcação whatsapp).
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(
    name = "cliente_contato",
    indexes = {
      @Index(name = "ix_cliente_contato_uuid", columnList = "uuid", unique = true),
      @Index(name = "ix_cliente_contato_cliente_id", columnList = "cliente_id")
    })
public class ContatoClienteEntity extends BaseEntity {

  @Convert(converter = UuidStringConverter.class)
  @Column(name = "uuid", nullable = false, unique = true, length = 36, updatable = false)
  private UUID uuid;

  // Lazy and required: the client row is fetched only on first access, and saving a contact
  // without a client breaks the not-null cliente_id.
  @ManyToOne(fetch = FetchType.LAZY, optional = false)
  @JoinColumn(name = "cliente_id", nullable = false,
      foreignKey = @ForeignKey(name = "fk_cliente_contato_cliente"))
  private ClienteEntity cliente;

  @Column(name = "nome", nullable = false, length = 160)
  private String nome;

  @Column(name = "email", length = 254)
  private String email;

  @Column(name = "telefone", length = 40)
  private String telefone;

  // A boxed Boolean, so a new instance holds null until it is set. The column is not null, so
  // whatsapp must be assigned before saving, and the same holds for principal.
  @Convert(converter = BooleanToIntegerConverter.class)
  @Column(name = "whatsapp", nullable = false)
  private Boolean whatsapp;

  /** Marca se este é o contato principal do cliente. */
  @Convert(converter = BooleanToIntegerConverter.class)
  @Column(name = "principal", nullable = false)
  private Boolean principal;

  @Column(name = "observacao", length = 1000)
  private String observacao;
}
