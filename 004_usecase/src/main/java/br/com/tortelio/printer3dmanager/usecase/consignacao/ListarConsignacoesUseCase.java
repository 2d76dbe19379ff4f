/*
 * Returns the gateway's list of consignments as is, with no filtering, sorting or copying here.
 * Any order comes from ConsignacaoGateway.listar.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ConsignacaoGateway;

import java.util.List;
import java.util.Objects;

public class ListarConsignacoesUseCase {
    private final ConsignacaoGateway gateway;

    public ListarConsignacoesUseCase(final ConsignacaoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public List<Consignacao> listar() {
        return gateway.listar();
    }
}
