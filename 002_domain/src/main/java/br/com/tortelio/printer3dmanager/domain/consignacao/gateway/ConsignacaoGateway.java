/*
 * Declares persistence for consignments: save one and get it back, look one up by UUID with an
 * empty Optional when it is absent, list all of them, and obtain the next number as text.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao.gateway;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ConsignacaoGateway {

    Consignacao salvar(Consignacao consignacao);

    Optional<Consignacao> buscarPorId(UUID id);

    List<Consignacao> listar();

    String proximoNumero();
}
