/*
 * JPA mapping of the cliente table, with a unique uuid, a person type, a name, an optional unique
 * tax id and an active flag. The entity also owns its contact and address lists. The children hold
 * the foreign key through their cliente field. Cascade ALL and orphanRemoval make saving or
 * deleting a client do the same for its children. An entry removed from either list is deleted on
 * flush.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.infrastructure.db.BooleanToIntegerConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Index;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;

    @Entity
    @Table(name = "cliente", indexes = {
            @Index(name = "ix_cliente_uuid", columnList = "uuid", unique = true),
            @Index(name = "ux_cliente_cpf_cnpj", columnList = "cpf_cnpj", unique = true),
            @Index(name = "ix_cliente_nome", columnList = "nome")
    })
    @Getter
    @Setter
    @NoArgsConstructor
    public class ClienteEntity extends BaseEntity {

        @Convert(converter = UuidStringConverter.class)
        @Column(name = "uuid", nullable = false, unique = true, updatable = false, length = 36)
        private UUID uuid;

        @Enumerated(EnumType.STRING)
        @Column(name = "tipo_pessoa", nullable = false, length = 20)
        private TipoPessoa tipoPessoa;

        @Column(name = "nome", nullable = false, length = 160)
        private String nome;

        @Column(name = "razao_social", length = 200)
        private String razaoSocial;

        // Nullable, so a client may have no document. When present, the unique index
        // ux_cliente_cpf_cnpj rejects a second client with the same value.
        @Column(name = "cpf_cnpj", unique = true, length = 14)
        private String cpfCnpj;

        @Column(name = "inscricao_estadual", length = 30)
        private String inscricaoEstadual;

        @Column(name = "observacao", length = 2000)
        private String observacao;

        // Boolean field passed through BooleanToIntegerConverter before storage. The wrapper type
        // can hold null in memory, but the column is NOT NULL.
        @Convert(converter = BooleanToIntegerConverter.class)
        @Column(name = "ativo", nullable = false)
        private Boolean ativo;

        // With batch size 50, initializing contatos for one loaded client lets Hibernate fetch the
        // lists of up to 50 pending clients in a single query. Starting with an empty list means a
        // new entity never has a null collection.
        @BatchSize(size = 50)
        @OneToMany(
                mappedBy = "cliente",
                cascade = CascadeType.ALL,
                orphanRemoval = true
        )
        private List<ContatoClienteEntity> contatos = new ArrayList<>();

        // Same ownership and batching rules as contatos. The child's cliente field must point to
        // this entity, or the foreign key is not written.
        @BatchSize(size = 50)
        @OneToMany(
                mappedBy = "cliente",
                cascade = CascadeType.ALL,
                orphanRemoval = true
        )
        private List<EnderecoClienteEntity> enderecos = new ArrayList<>();

    }
