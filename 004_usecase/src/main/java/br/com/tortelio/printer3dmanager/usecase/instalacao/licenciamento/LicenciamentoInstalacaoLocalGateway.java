/*
 * Local persistence port for terms decisions and installation registrations. It includes a
 * transactional wrapper so a use case can group several reads or writes.
 * ConsultarSituacaoAceiteInstalacaoUseCase performs both its lookups inside executarEmTransacao.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.DecisaoTermosInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;

import java.util.Optional;

/**
 * Acesso local às decisões de termos e aos cadastros da instalação, com execução transacional.
 */
public interface LicenciamentoInstalacaoLocalGateway {

    <T> T executarEmTransacao(OperacaoTransacional<T> operacao);

    Optional<DecisaoTermosInstalacao> consultarUltimaDecisao(
            IdentificadorInstalacao instalacaoId);

    /**
     * Registrations are keyed by installation and destination; callers in this package pass the
     * destination already trimmed.
     */
    Optional<CadastroInstalacaoPendente> consultarCadastro(
            IdentificadorInstalacao instalacaoId,
            String destino);

    void salvarDecisao(DecisaoTermosInstalacao decisao);

    void criarCadastro(CadastroInstalacaoPendente cadastro);

    void atualizarCadastro(CadastroInstalacaoPendente cadastro);

    /**
     * Work run inside the transaction; its return value becomes the result of executarEmTransacao.
     */
    @FunctionalInterface
    interface OperacaoTransacional<T> {
        T executar();
    }
}
