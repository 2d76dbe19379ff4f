/*
 * Persists the licensing state of an installation in the local database and converts between
 * domain records and JPA entities. A terms decision is saved first. A trial registration
 * (cadastro) then refers to that decision by its uuid and is later updated in place by its event
 * uuid. Reading a registration rebuilds its decision, reloads its technical credential from a
 * separate store and rebuilds its confirmation only when the status is confirmed.
 * executarEmTransacao lets the use case group several of these calls under one Spring transaction.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConcessaoTrial;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConfirmacaoCadastroInstalacaoTrial;
import br.com.tortelio.printer3dmanager.domain.instalacao.CredencialTecnicaInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.DecisaoTermosInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.ReferenciaTermos;
import br.com.tortelio.printer3dmanager.domain.instalacao.StatusCadastroInstalacao;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.CadastroInstalacaoTrialEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.DecisaoTermosInstalacaoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.CadastroInstalacaoTrialRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.DecisaoTermosInstalacaoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.CredencialTecnicaInstalacaoStore;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.FalhaArmazenamentoInstalacaoException;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.LicenciamentoInstalacaoLocalGateway;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LicenciamentoInstalacaoLocalGatewayImpl implements LicenciamentoInstalacaoLocalGateway {

    /**
     * Terms decisions, looked up by their domain uuid and by installation.
     */
    private final DecisaoTermosInstalacaoRepository decisoes;
    /**
     * Trial registration rows, keyed by event uuid or by installation plus destino.
     */
    private final CadastroInstalacaoTrialRepository cadastros;
    /**
     * Holds the technical credential, which is never written to the registration row and is read
     * back by installation and destino.
     */
    private final CredencialTecnicaInstalacaoStore credenciais;

    public LicenciamentoInstalacaoLocalGatewayImpl(
            DecisaoTermosInstalacaoRepository decisoes,
            CadastroInstalacaoTrialRepository cadastros,
            CredencialTecnicaInstalacaoStore credenciais) {
        this.decisoes = Objects.requireNonNull(decisoes, "decisoes e obrigatorio");
        this.cadastros = Objects.requireNonNull(cadastros, "cadastros e obrigatorio");
        this.credenciais = Objects.requireNonNull(credenciais, "credenciais e obrigatorio");
    }

    /**
     * Rebuilds a decision from its flat columns, grouping product, terms version, content hash and
     * content reference into one ReferenciaTermos.
     */
    private static DecisaoTermosInstalacao paraDominio(
            DecisaoTermosInstalacaoEntity entidade) {
        final var termos = new ReferenciaTermos(
                entidade.getProduto(),
                entidade.getVersaoTermos(),
                entidade.getHashConteudoSha256(),
                entidade.getReferenciaConteudo());
        return new DecisaoTermosInstalacao(
                entidade.getUuid(),
                IdentificadorInstalacao.de(entidade.getInstalacaoId()),
                entidade.getStatus(),
                entidade.getDecididoEmLocal(),
                termos,
                entidade.getIdiomaTermos(),
                entidade.getVersaoAplicacao());
    }

    /**
     * Flattens a decision into a new entity. The domain id becomes the uuid column, which
     * salvarDecisao and criarCadastro later search by.
     */
    private static DecisaoTermosInstalacaoEntity paraEntidade(
            DecisaoTermosInstalacao decisao) {
        final var entidade = new DecisaoTermosInstalacaoEntity();
        entidade.setUuid(decisao.id());
        entidade.setInstalacaoId(decisao.instalacaoId().valor());
        entidade.setStatus(decisao.status());
        entidade.setDecididoEmLocal(decisao.decididoEmLocal());
        entidade.setProduto(decisao.termos().produto());
        entidade.setVersaoTermos(decisao.termos().versao());
        entidade.setIdiomaTermos(decisao.idiomaTermos());
        entidade.setHashConteudoSha256(decisao.termos().hashConteudoSha256());
        entidade.setReferenciaConteudo(decisao.termos().referenciaConteudo());
        entidade.setVersaoAplicacao(decisao.versaoAplicacao());
        return entidade;
    }

    /**
     * Copies only the mutable state shared by create and update. Identity fields (event uuid,
     * decision, installation, destino, platform) are set once in criarCadastro and never touched
     * here.
     */
    private static void copiarEstado(
            CadastroInstalacaoPendente cadastro,
            CadastroInstalacaoTrialEntity entidade) {
        entidade.setStatus(cadastro.status());
        entidade.setCriadoEm(cadastro.criadoEm());
        entidade.setQuantidadeTentativas(cadastro.quantidadeTentativas());
        entidade.setUltimaTentativaEm(cadastro.ultimaTentativaEm());
        entidade.setProximaTentativaEm(cadastro.proximaTentativaEm());
        entidade.setUltimoCodigoErro(cadastro.ultimoCodigoErro());
        entidade.setConfirmadoEmLocal(cadastro.confirmadoEmLocal());

        final var confirmacao = cadastro.confirmacao();
        // With no confirmation, every confirmation column is nulled, so a row moving out of a
        // confirmed state keeps no stale trial or terms data.
        if (confirmacao == null) {
            limparConfirmacao(entidade);
            return;
        }
        entidade.setConfirmacaoProduto(confirmacao.termosAceitos().produto());
        entidade.setConfirmacaoInstalacaoId(confirmacao.instalacaoId().valor());
        entidade.setConfirmacaoPlataforma(confirmacao.plataforma());
        entidade.setConfirmacaoVersaoAplicacao(confirmacao.versaoAplicacao());
        entidade.setRegistradaEmServidor(confirmacao.registradaEm());
        entidade.setConfirmacaoVersaoTermos(confirmacao.termosAceitos().versao());
        entidade.setConfirmacaoHashTermos(confirmacao.termosAceitos().hashConteudoSha256());
        entidade.setConfirmacaoReferenciaTermos(confirmacao.termosAceitos().referenciaConteudo());
        entidade.setTrialInicio(confirmacao.concessaoTrial().inicio());
        entidade.setTrialFim(confirmacao.concessaoTrial().fim());
        entidade.setTrialDuracaoDias(confirmacao.concessaoTrial().duracaoDiasConcedida());
        entidade.setTrialVersaoPolitica(confirmacao.concessaoTrial().versaoPolitica());
    }

    /**
     * Rebuilds the confirmation, with its accepted terms and trial grant, from the confirmation
     * columns. It is only called for rows whose status is CONFIRMADO.
     */
    private static ConfirmacaoCadastroInstalacaoTrial confirmacao(
            CadastroInstalacaoTrialEntity entidade) {
        final var termos = new ReferenciaTermos(
                entidade.getConfirmacaoProduto(),
                entidade.getConfirmacaoVersaoTermos(),
                entidade.getConfirmacaoHashTermos(),
                entidade.getConfirmacaoReferenciaTermos());
        final var concessao = new ConcessaoTrial(
                entidade.getTrialInicio(),
                entidade.getTrialFim(),
                entidade.getTrialDuracaoDias(),
                entidade.getTrialVersaoPolitica());
        return new ConfirmacaoCadastroInstalacaoTrial(
                IdentificadorInstalacao.de(entidade.getConfirmacaoInstalacaoId()),
                entidade.getConfirmacaoPlataforma(),
                entidade.getConfirmacaoVersaoAplicacao(),
                entidade.getRegistradaEmServidor(),
                termos,
                concessao);
    }

    /**
     * Nulls exactly the twelve columns that copiarEstado writes from a confirmation.
     */
    private static void limparConfirmacao(CadastroInstalacaoTrialEntity entidade) {
        entidade.setConfirmacaoProduto(null);
        entidade.setConfirmacaoInstalacaoId(null);
        entidade.setConfirmacaoPlataforma(null);
        entidade.setConfirmacaoVersaoAplicacao(null);
        entidade.setRegistradaEmServidor(null);
        entidade.setConfirmacaoVersaoTermos(null);
        entidade.setConfirmacaoHashTermos(null);
        entidade.setConfirmacaoReferenciaTermos(null);
        entidade.setTrialInicio(null);
        entidade.setTrialFim(null);
        entidade.setTrialDuracaoDias(null);
        entidade.setTrialVersaoPolitica(null);
    }

    /**
     * Runs the whole operation inside one transaction. Under Spring's default REQUIRED
     * propagation, other transactional methods of this bean called through its proxy from inside
     * the operation join it rather than committing on their own.
     */
    @Transactional
    @Override
    public <T> T executarEmTransacao(OperacaoTransacional<T> operacao) {
        return Objects.requireNonNull(operacao, "operacao e obrigatoria").executar();
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<DecisaoTermosInstalacao> consultarUltimaDecisao(
            IdentificadorInstalacao instalacaoId) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // Picks the latest decision by decididoEmLocal, with ties broken by the highest id. The
        // result is an empty Optional when the installation has none.
        return decisoes
                .findTopByInstalacaoIdOrderByDecididoEmLocalDescIdDesc(instalacaoId.valor())
                .map(LicenciamentoInstalacaoLocalGatewayImpl::paraDominio);
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<CadastroInstalacaoPendente> consultarCadastro(
            IdentificadorInstalacao instalacaoId, String destino) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // Only instalacaoId is checked for null, and destino is passed to the query as given.
        // Mapping uses the instance paraDominio because it needs the credential store.
        return cadastros.findByInstalacaoIdAndDestino(instalacaoId.valor(), destino)
                .map(this::paraDominio);
    }

    @Transactional
    @Override
    public void salvarDecisao(DecisaoTermosInstalacao decisao) {
        Objects.requireNonNull(decisao, "decisao e obrigatoria");
        // A second save of the same decision id is refused before any insert is tried.
        if (decisoes.findByUuid(decisao.id()).isPresent()) {
            throw new IllegalStateException("LIC-INST-007: decisao ja persistida");
        }
        // Flushing forces the insert now, so database errors surface inside this call and not at
        // commit.
        decisoes.saveAndFlush(paraEntidade(decisao));
    }

    @Transactional
    @Override
    public void criarCadastro(CadastroInstalacaoPendente cadastro) {
        Objects.requireNonNull(cadastro, "cadastro e obrigatorio");
        // The decision must already be stored, so salvarDecisao has to run first. The row links to
        // that managed entity, not to a new copy.
        final var decisao = decisoes.findByUuid(cadastro.decisaoAceite().id())
                .orElseThrow(() -> new IllegalStateException(
                        "LIC-INST-008: decisao do cadastro nao persistida"));
        final var entidade = new CadastroInstalacaoTrialEntity();
        entidade.setEventoUuid(cadastro.eventoId());
        entidade.setDecisao(decisao);
        // The installation id is taken from the accepted decision, which ties the registration to
        // the installation that accepted the terms.
        entidade.setInstalacaoId(cadastro.decisaoAceite().instalacaoId().valor());
        entidade.setDestino(cadastro.destino());
        entidade.setPlataforma(cadastro.plataforma());
        copiarEstado(cadastro, entidade);
        cadastros.saveAndFlush(entidade);
    }

    @Transactional
    @Override
    public void atualizarCadastro(CadastroInstalacaoPendente cadastro) {
        Objects.requireNonNull(cadastro, "cadastro e obrigatorio");
        // Updates find the row by event uuid, the same value that criarCadastro stored.
        final var entidade = cadastros.findByEventoUuid(cadastro.eventoId())
                .orElseThrow(() -> new IllegalStateException(
                        "LIC-INST-009: cadastro nao encontrado"));
        // Installation and destino must match the stored row, so an update cannot move a
        // registration to another identity. Only state is copied afterwards.
        if (!entidade.getInstalacaoId().equals(cadastro.decisaoAceite().instalacaoId().valor())
                || !entidade.getDestino().equals(cadastro.destino())) {
            throw new IllegalStateException(
                    "LIC-INST-010: identidade do cadastro divergente");
        }
        copiarEstado(cadastro, entidade);
        cadastros.saveAndFlush(entidade);
    }

    /**
     * Maps a registration row back to the domain, including its decision loaded through the entity
     * relation.
     */
    private CadastroInstalacaoPendente paraDominio(CadastroInstalacaoTrialEntity entidade) {
        final var decisao = paraDominio(entidade.getDecisao());
        // A row without a matching stored credential is treated as corrupted storage and fails
        // with LIC-INST-011. No partial registration is returned.
        final var credencial = credenciais
                .consultar(decisao.instalacaoId(), entidade.getDestino())
                .orElseThrow(() -> new FalhaArmazenamentoInstalacaoException(
                        FalhaArmazenamentoInstalacaoException.Motivo.CORROMPIDO,
                        "LIC-INST-011"));
        // Other statuses get a null confirmation even when confirmation columns still hold values.
        final var confirmacao = entidade.getStatus() == StatusCadastroInstalacao.CONFIRMADO
                ? confirmacao(entidade)
                : null;
        return new CadastroInstalacaoPendente(
                entidade.getEventoUuid(),
                decisao,
                credencial,
                entidade.getPlataforma(),
                entidade.getDestino(),
                entidade.getStatus(),
                entidade.getCriadoEm(),
                entidade.getQuantidadeTentativas(),
                entidade.getUltimaTentativaEm(),
                entidade.getProximaTentativaEm(),
                entidade.getUltimoCodigoErro(),
                entidade.getConfirmadoEmLocal(),
                confirmacao);
    }
}
