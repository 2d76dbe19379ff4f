/*
 * JPA mapping of cadastro_instalacao_trial, one row per event, identified by a unique eventoUuid
 * and tied to a required DecisaoTermosInstalacaoEntity. The columns that describe the event are
 * updatable=false, so only the insert writes them. Later changes to those fields on a managed
 * entity never reach the database. The mutable columns hold the status, an attempt counter, last
 * and next attempt times and the last error code. Other mutable columns hold confirmation data and
 * the trial window, and every Instant passes through InstantStringConverter.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.entity;

import br.com.tortelio.printer3dmanager.domain.instalacao.StatusCadastroInstalacao;
import br.com.tortelio.printer3dmanager.infrastructure.db.InstantStringConverter;
import br.com.tortelio.printer3dmanager.infrastructure.db.UuidStringConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "cadastro_instalacao_trial")
@Getter
@Setter
@NoArgsConstructor
public class CadastroInstalacaoTrialEntity extends BaseEntity {

    @Convert(converter = UuidStringConverter.class)
    @Column(name = "evento_uuid", nullable = false, unique = true, updatable = false, length = 36)
    private UUID eventoUuid;

    /**
     * Loaded lazily, so reading it after the persistence context closes can fail to initialize in
     * Hibernate. optional=false plus nullable=false means a row cannot be saved without a
     * decision.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "decisao_id", nullable = false, updatable = false)
    private DecisaoTermosInstalacaoEntity decisao;

    @Column(name = "instalacao_id", nullable = false, updatable = false, length = 39)
    private String instalacaoId;

    @Column(name = "destino", nullable = false, updatable = false, length = 256)
    private String destino;

    @Column(name = "plataforma", nullable = false, updatable = false, length = 64)
    private String plataforma;

    /**
     * Stored as the enum constant name, so renaming a StatusCadastroInstalacao constant breaks
     * reading existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 16)
    private StatusCadastroInstalacao status;

    @Convert(converter = InstantStringConverter.class)
    @Column(name = "criado_em", nullable = false, updatable = false)
    private Instant criadoEm;

    /**
     * Primitive int, so it is never null and starts at 0 on a new instance.
     */
    @Column(name = "quantidade_tentativas", nullable = false)
    private int quantidadeTentativas;

    /**
     * Nullable, and stays null until the code sets an attempt time.
     */
    @Convert(converter = InstantStringConverter.class)
    @Column(name = "ultima_tentativa_em")
    private Instant ultimaTentativaEm;

    @Convert(converter = InstantStringConverter.class)
    @Column(name = "proxima_tentativa_em")
    private Instant proximaTentativaEm;

    /**
     * Values longer than 128 characters exceed the column length and may be rejected by the
     * database.
     */
    @Column(name = "ultimo_codigo_erro", length = 128)
    private String ultimoCodigoErro;

    /**
     * This and the confirmacao* and registradaEmServidor columns below are all nullable, so they
     * can stay empty until a confirmation is stored.
     */
    @Convert(converter = InstantStringConverter.class)
    @Column(name = "confirmado_em_local")
    private Instant confirmadoEmLocal;

    @Column(name = "confirmacao_produto", length = 64)
    private String confirmacaoProduto;

    @Column(name = "confirmacao_instalacao_id", length = 39)
    private String confirmacaoInstalacaoId;

    @Column(name = "confirmacao_plataforma", length = 64)
    private String confirmacaoPlataforma;

    @Column(name = "confirmacao_versao_aplicacao", length = 64)
    private String confirmacaoVersaoAplicacao;

    @Convert(converter = InstantStringConverter.class)
    @Column(name = "registrada_em_servidor")
    private Instant registradaEmServidor;

    @Column(name = "confirmacao_versao_termos", length = 64)
    private String confirmacaoVersaoTermos;

    @Column(name = "confirmacao_hash_termos", length = 64)
    private String confirmacaoHashTermos;

    @Column(name = "confirmacao_referencia_termos", length = 512)
    private String confirmacaoReferenciaTermos;

    /**
     * trialInicio, trialFim and trialDuracaoDias are nullable, and nothing here ties them
     * together. The boxed Integer can be null, unlike quantidadeTentativas.
     */
    @Convert(converter = InstantStringConverter.class)
    @Column(name = "trial_inicio")
    private Instant trialInicio;

    @Convert(converter = InstantStringConverter.class)
    @Column(name = "trial_fim")
    private Instant trialFim;

    @Column(name = "trial_duracao_dias")
    private Integer trialDuracaoDias;

    @Column(name = "trial_versao_politica", length = 64)
    private String trialVersaoPolitica;

}
