/*
 * Client registration rule (job W15): the CPF/CNPJ is stored as digits only and must be valid for
 * the person type; a document already held by another client is refused.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.domain.cliente.gateway.ClienteGateway;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteDuplicadoException;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteInvalidoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Runs the real use case against an in-memory gateway. JUnit creates a new instance for each test
 * method, so salvos starts empty in each test.
 */
class CadastrarClienteUseCaseTest {

    private final List<Cliente> salvos = new ArrayList<>();
    /**
     * The fake gateway adds every saved client to salvos. findByCpfCnpj matches the stored
     * document by exact string, so duplicates are found against the stored digits.
     */
    private final CadastrarClienteUseCase cadastrar = new CadastrarClienteUseCase(new ClienteGateway() {
        public Cliente save(Cliente cliente) { salvos.add(cliente); return cliente; }
        public Optional<Cliente> findById(UUID id) { return salvos.stream().filter(c -> c.id().equals(id)).findFirst(); }
        public List<Cliente> findAll() { return salvos; }
        public List<Cliente> search(String termo) { return salvos; }
        public Optional<Cliente> findByCpfCnpj(String documento) {
            return salvos.stream().filter(c -> documento.equals(c.cpfCnpj())).findFirst();
        }
    });

    /**
     * Builds a client with one contact and no address; only the person type and the document
     * change between cases.
     */
    private static Cliente cliente(TipoPessoa tipo, String documento) {
        return Cliente.novo(tipo, "Ana", null, documento, null, null,
                List.of(Contato.novo("Ana", "ana@exemplo.com", null, false, true, null)), List.of());
    }

    @Test
    void cpfMascaradoValidoSalvoSoComDigitosEDuplicadoRecusado() {
        // The masked CPF passes both check digits and is stored with the mask stripped.
        Cliente salvo = cadastrar.cadastrar(cliente(TipoPessoa.PESSOA_FISICA, "529.982.247-25"));

        assertThat(salvo.cpfCnpj()).isEqualTo("52998224725");
        assertThat(salvos).containsExactly(salvo);
        // The same digits without the mask are refused as a duplicate and are not saved again.
        assertThatThrownBy(() -> cadastrar.cadastrar(cliente(TipoPessoa.PESSOA_FISICA, "52998224725")))
                .isInstanceOf(DocumentoClienteDuplicadoException.class);
    }

    @Test
    void documentoInvalidoParaOTipoDePessoaRecusado() {
        // For the second check digit, the weighted sum is 347, and 347 mod 11 = 6, so 11 − 6 = 5.
        // A final 4 is therefore refused.
        assertThatThrownBy(() -> cadastrar.cadastrar(cliente(TipoPessoa.PESSOA_FISICA, "529.982.247-24")))
                .isInstanceOf(DocumentoClienteInvalidoException.class);
        // A valid CNPJ given for PESSOA_FISICA fails on length: it has 14 digits, where a CPF
        // needs 11.
        assertThatThrownBy(() -> cadastrar.cadastrar(cliente(TipoPessoa.PESSOA_FISICA, "11.222.333/0001-81")))
                .isInstanceOf(DocumentoClienteInvalidoException.class);
        // The second check digit works out as 1 (120 mod 11 = 10, 11 − 10 = 1), so a final 0 is
        // refused.
        assertThatThrownBy(() -> cadastrar.cadastrar(cliente(TipoPessoa.PESSOA_JURIDICA, "11.222.333/0001-80")))
                .isInstanceOf(DocumentoClienteInvalidoException.class);
        // The first check digit is 8 (102 mod 11 = 3, 11 − 3 = 8) and the second is 1. Both match,
        // so the 14 digits are stored.
        assertThat(cadastrar.cadastrar(cliente(TipoPessoa.PESSOA_JURIDICA, "11.222.333/0001-81")).cpfCnpj())
                .isEqualTo("11222333000181");
        // Only the valid CNPJ reached the gateway; each refused document threw before the save.
        assertThat(salvos).hasSize(1);
    }
}
