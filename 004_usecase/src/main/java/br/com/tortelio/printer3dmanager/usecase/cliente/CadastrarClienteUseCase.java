/*
 * Registers a new client by normalizing the input with ClienteUseCaseSupport.normalizarDocumento
 * and checking existing records for the same CPF/CNPJ. The normalized form, not the raw input, is
 * what gets saved. This way the duplicate lookup sees exactly the document value that will be
 * stored.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteDuplicadoException;

import java.util.Objects;

/**
 * Cadastra clientes impedindo o mesmo documento em registros distintos.
 */
public class CadastrarClienteUseCase {

    private final ClienteGateway gateway;

    /**
     * Cria o caso de uso.
     *
     * @param clienteGateway gateway de clientes
     * @throws NullPointerException se dependência for nula
     */
    public CadastrarClienteUseCase(final ClienteGateway clienteGateway) {
        this.gateway = Objects.requireNonNull(clienteGateway, "clienteGateway é obrigatório");
    }

    /**
     * Cadastra um cliente novo.
     *
     * @param cliente cadastro informado
     * @return cliente persistido
     * @throws NullPointerException se cliente for nulo
     * @throws br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteDuplicadoException se documento existir
     */
    public Cliente cadastrar(final Cliente cliente) {
        Objects.requireNonNull(cliente, "cliente é obrigatório");
        // Normaliza o documento antes de verificar duplicidade.
        final Cliente normalizado = ClienteUseCaseSupport.normalizarDocumento(cliente);
        validarDocumentoDuplicado(normalizado);
        // Returns what the gateway's save returns, so any value the gateway sets on persistence
        // reaches the caller.
        return gateway.save(normalizado);
    }

    /**
     * Unlike the update flow, any existing match is a conflict, because a record that is not yet
     * saved cannot own a stored document. A null document skips the check, so clients without
     * CPF/CNPJ are never rejected as duplicates.
     */
    private void validarDocumentoDuplicado(final Cliente cliente) {
        if (cliente.cpfCnpj() == null) {
            return;
        }
        if (gateway.findByCpfCnpj(cliente.cpfCnpj()).isPresent()) {
            throw new DocumentoClienteDuplicadoException();
        }
    }
}
