/*
 * Records one installation's decision on a product's terms of use in decisao_termos_instalacao. It
 * stores the terms version, language, content hash and reference, and the application version in
 * force at that moment. Every mapped column is marked not updatable, so after the insert Hibernate
 * leaves these fields out of UPDATE statements. A setter called on a managed instance therefore
 * changes only the in-memory copy.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.instalacao.StatusDecisaoTermos;
import br.com.tortelio.printer3dmanager.infrastructure.db.InstantStringConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Decisão de uma instalação específica sobre os termos de uso de um produto. As colunas não são
 * atualizadas depois da inserção.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "decisao_termos_instalacao")
public class DecisaoTermosInstalacaoEntity extends BaseEntity {

  /**
   * Unique across the table and fixed at insert, like every other column here.
   */
  @Convert(converter = UuidStringConverter.class)
  @Column(nullable = false, unique = true, length = 36, updatable = false)
  private UUID uuid;

  @Column(name = "instalacao_id", nullable = false, length = 39, updatable = false)
  private String instalacaoId;

  /**
   * Persisted as the enum constant's name in a 16-character column, so renaming a constant would
   * stop existing rows from mapping.
   */
  @Enumerated(EnumType.STRING)
  @Column(nullable = false, length = 16, updatable = false)
  private StatusDecisaoTermos status;

  @Convert(converter = InstantStringConverter.class)
  @Column(name = "decidido_em_local", nullable = false, updatable = false)
  private Instant decididoEmLocal;

  @Column(nullable = false, length = 64, updatable = false)
  private String produto;

  @Column(name = "versao_termos", nullable = false, length = 64, updatable = false)
  private String versaoTermos;

  @Column(name = "idioma_termos", nullable = false, length = 32, updatable = false)
  private String idiomaTermos;

  /**
   * 64 characters fits a SHA-256 digest in hexadecimal form.
   */
  @Column(name = "hash_conteudo_sha256", nullable = false, length = 64, updatable = false)
  private String hashConteudoSha256;

  @Column(name = "referencia_conteudo", nullable = false, length = 512, updatable = false)
  private String referenciaConteudo;

  @Column(name = "versao_aplicacao", nullable = false, length = 64, updatable = false)
  private String versaoAplicacao;
}
