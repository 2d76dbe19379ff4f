/*
 * JPA mapping of consignacao: a unique uuid and a unique numero of at most 24 characters, both
 * fixed at insert. Neither column names itself, so the naming strategy turns each field name into
 * a column name.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "consignacao")
@Getter
@Setter
@NoArgsConstructor
public class ConsignacaoEntity extends BaseEntity {

    @Convert(converter = UuidStringConverter.class)
    @Column(unique = true, nullable = false, length = 36, updatable = false)
    private UUID uuid;

    @Column(unique = true, nullable = false, length = 24, updatable = false)
    private String numero;

}
