/*
 * Sends a pending installation registration and returns the trial confirmation issued for it.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConfirmacaoCadastroInstalacaoTrial;

@FunctionalInterface
public interface CadastroInstalacaoRemotoGateway {

    ConfirmacaoCadastroInstalacaoTrial cadastrar(CadastroInstalacaoPendente cadastro);
}
