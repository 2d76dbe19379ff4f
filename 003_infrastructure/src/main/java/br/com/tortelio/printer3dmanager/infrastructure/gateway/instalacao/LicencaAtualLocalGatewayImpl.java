/*
 * Reads and writes an installation's locally stored current licence through two JPA repositories.
 * carregar maps the stored snapshot to a LicencaAtual. When no snapshot exists, it builds an
 * active TRIAL licence from the most recent confirmed trial registration. salvar upserts the
 * snapshot keyed by installation id and flushes at once. Both mappings pass null for the last two
 * LicencaAtual constructor arguments.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.StatusCadastroInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.EstadoLicenca;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.TipoLicenca;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.CadastroInstalacaoTrialEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.LicencaAtualEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.CadastroInstalacaoTrialRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.LicencaAtualRepository;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.LicencaAtualLocalGateway;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LicencaAtualLocalGatewayImpl implements LicencaAtualLocalGateway {

    private final LicencaAtualRepository licencas;
    private final CadastroInstalacaoTrialRepository cadastrosTrial;

    public LicencaAtualLocalGatewayImpl(LicencaAtualRepository licencas,
        CadastroInstalacaoTrialRepository cadastrosTrial) {
        this.licencas = Objects.requireNonNull(licencas, "licencas e obrigatorio");
        this.cadastrosTrial = Objects.requireNonNull(cadastrosTrial, "cadastrosTrial e obrigatorio");
    }

    private static LicencaAtual paraDominio(LicencaAtualEntity entidade) {
        return new LicencaAtual(entidade.getReferencia(), entidade.getProduto(), entidade.getTipo(),
            entidade.getEstado(), IdentificadorInstalacao.de(entidade.getInstalacaoId()),
            entidade.getInicio(), entidade.getTermino(), entidade.getVerificadaEm(), null, null);
    }

    /**
     * The reference is "trial:" plus the installation id, for example "trial:42" for id 42. The
     * trial start and end become inicio and termino, and the local confirmation time fills
     * verificadaEm.
     */
    private static LicencaAtual trialConfirmado(CadastroInstalacaoTrialEntity entidade) {
        return new LicencaAtual("trial:" + entidade.getInstalacaoId(),
            entidade.getConfirmacaoProduto(), TipoLicenca.TRIAL, EstadoLicenca.ATIVA,
            IdentificadorInstalacao.de(entidade.getInstalacaoId()),
            entidade.getTrialInicio(), entidade.getTrialFim(), entidade.getConfirmadoEmLocal(),
            null, null);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<LicencaAtual> carregar(IdentificadorInstalacao instalacaoId) {
        Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
        // A stored snapshot always wins over a trial registration. Once salvar has stored a
        // licence, the trial fallback is no longer consulted for that installation.
        Optional<LicencaAtual> snapshot = licencas.findByInstalacaoId(instalacaoId.valor())
            .map(LicencaAtualLocalGatewayImpl::paraDominio);
        // When several registrations exist, the confirmed one with the highest id is picked.
        // Registrations in any other status are never used.
        return snapshot.isPresent() ? snapshot : cadastrosTrial
            .findFirstByInstalacaoIdAndStatusOrderByIdDesc(instalacaoId.valor(),
                StatusCadastroInstalacao.CONFIRMADO)
            .map(LicencaAtualLocalGatewayImpl::trialConfirmado);
    }

    @Override
    @Transactional
    public void salvar(LicencaAtual licenca) {
        Objects.requireNonNull(licenca, "licenca e obrigatoria");
        // Looking up by installation id before writing keeps a single row per installation. A new
        // entity gets its installation id only here, and an existing row keeps its own.
        LicencaAtualEntity entidade = licencas.findByInstalacaoId(licenca.instalacaoId().valor())
            .orElseGet(LicencaAtualEntity::new);
        if (entidade.getInstalacaoId() == null) {
            entidade.setInstalacaoId(licenca.instalacaoId().valor());
        }
        entidade.setReferencia(licenca.referencia());
        entidade.setProduto(licenca.produto());
        entidade.setTipo(licenca.tipo());
        entidade.setEstado(licenca.estado());
        entidade.setInicio(licenca.inicio());
        entidade.setTermino(licenca.termino());
        entidade.setVerificadaEm(licenca.verificadaEm());
        // saveAndFlush writes inside this transaction, so constraint failures surface from this
        // call rather than at commit.
        licencas.saveAndFlush(entidade);
    }
}
