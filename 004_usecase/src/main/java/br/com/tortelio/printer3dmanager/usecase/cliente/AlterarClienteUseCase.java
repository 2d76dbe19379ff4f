/*
 * Updates an existing client by loading the stored record by id and passing the submitted data
 * through ClienteUseCaseSupport.normalizarDocumento. A document already held by a different client
 * is rejected. The client is then saved as a new Cliente that merges the submitted fields with the
 * stored id, active flag and creation time. The lookup comes first, so an unknown id fails with
 * ClienteNaoEncontradoException before any document check runs.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteDuplicadoException;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Altera cadastro de cliente preservando auditoria de criação e status.
 *
 * <p>A mesma regra de duplicidade de documento usada no cadastro é
 * aplicada: documento alterado deve pertencer ao próprio cliente.</p>
 */
public class AlterarClienteUseCase {

    private final ClienteGateway gateway;

    /**
     * Cria o caso de uso.
     *
     * @param clienteGateway gateway de clientes
     * @throws NullPointerException se dependência for nula
     */
    public AlterarClienteUseCase(final ClienteGateway clienteGateway) {
        this.gateway = Objects.requireNonNull(clienteGateway, "clienteGateway é obrigatório");
    }

    /**
     * Altera o cliente informado.
     *
     * @param clienteId identificador do cliente
     * @param dados dados atualizados
     * @return cliente alterado
     * @throws NullPointerException se argumento for nulo
     * @throws br.com.tortelio.printer3dmanager.usecase.cliente.exception.ClienteNaoEncontradoException se não existir
     * @throws br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteDuplicadoException se documento pertencer a outro cadastro
     */
    public Cliente alterar(final UUID clienteId, final Cliente dados) {
        Objects.requireNonNull(clienteId, "clienteId é obrigatório");
        Objects.requireNonNull(dados, "dados do cliente são obrigatórios");
        // Loading the stored record supplies the id, ativo and criadoEm that the caller's data can
        // never overwrite.
        final Cliente existente = gateway.findById(clienteId)
            .orElseThrow(() -> new ClienteNaoEncontradoException(clienteId));
        // Canonicaliza antes de consultar, cadastrar ou alterar.
        final Cliente normalizado = ClienteUseCaseSupport.normalizarDocumento(dados);
        // Passing clienteId lets the check accept the client's own document, so resubmitting
        // unchanged data does not count as a duplicate.
        validarDocumentoDuplicado(clienteId, normalizado.cpfCnpj());

        // Only id, ativo and criadoEm come from the stored record. Every other field, including
        // the contatos and enderecos collections, is replaced by the normalized input, and the
        // update time is read from the system clock at this call.
        final Cliente alterado = new Cliente(
            existente.id(),
            normalizado.tipoPessoa(),
            normalizado.nome(),
            normalizado.razaoSocial(),
            normalizado.cpfCnpj(),
            normalizado.inscricaoEstadual(),
            normalizado.observacao(),
            existente.ativo(),
            normalizado.contatos(),
            normalizado.enderecos(),
            existente.criadoEm(),
            Instant.now()
        );
        return gateway.save(alterado);
    }

    /**
     * A null document skips the lookup, so any number of clients may have no CPF/CNPJ. Otherwise
     * the exception is thrown only when the match belongs to another id: a document stored on
     * client A and submitted for client B fails, while client A resubmitting it passes.
     */
    private void validarDocumentoDuplicado(final UUID clienteId, final String cpfCnpj) {
        if (cpfCnpj == null) {
            return;
        }
        gateway.findByCpfCnpj(cpfCnpj).ifPresent(cliente -> {
            if (!cliente.id().equals(clienteId)) {
                throw new DocumentoClienteDuplicadoException();
            }
        });
    }
}
