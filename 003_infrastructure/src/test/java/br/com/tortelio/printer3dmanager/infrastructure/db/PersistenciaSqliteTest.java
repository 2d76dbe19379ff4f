/*
 * The entities round-trip through the real repositories on a SQLite file (every job that saves):
 * a client with its contacts and address comes back with the same UUID, texts and active flag,
 * with its creation and update instants stamped, the update instant moving on each update.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.Endereco;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.infrastructure.gateway.cliente.ClienteGatewayImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Import(ClienteGatewayImpl.class)
class PersistenciaSqliteTest {

    /**
     * This runs before the context starts. Each run points the URL at a new file in a fresh
     * temporary directory, and ddl-auto update creates the tables in that empty file.
     */
    @DynamicPropertySource
    static void sqlite(DynamicPropertyRegistry registro) throws Exception {
        Path banco = Files.createTempDirectory("printer3d-db").resolve("teste.db");
        registro.add("spring.datasource.url", () -> "jdbc:sqlite:" + banco);
        registro.add("spring.jpa.database-platform", () -> "org.hibernate.community.dialect.SQLiteDialect");
        registro.add("spring.jpa.hibernate.ddl-auto", () -> "update");
    }

    @Autowired
    ClienteGatewayImpl clientes;

    @Test
    void clienteComContatosEEnderecoVoltaIgualComInstantesCarimbados() throws Exception {
        // One client with two contacts and one address, built through the domain factory. The
        // factory already gives it the UUID used for the lookup below.
        Cliente novo = Cliente.novo(TipoPessoa.PESSOA_FISICA, "Ana Souza", null, "52998224725", null, "obs",
                List.of(Contato.novo("Ana", "ana@exemplo.com", "11999990000", true, true, null),
                        Contato.novo("Loja", null, "1133334444", false, false, null)),
                List.of(Endereco.novo("01001000", "Praça da Sé", "1", null, "Sé", "São Paulo", "SP", "Brasil")));

        Cliente salvo = clientes.save(novo);
        // The lookup uses the id the factory assigned. So it also checks that saving kept that
        // UUID and did not replace it.
        Cliente lido = clientes.findById(novo.id()).orElseThrow();

        assertThat(lido.id()).isEqualTo(novo.id());
        assertThat(lido.ativo()).isTrue();
        // The order is ignored, so the check does not depend on how the contacts are read back.
        assertThat(lido.contatos()).extracting(Contato::nome).containsExactlyInAnyOrder("Ana", "Loja");
        assertThat(lido.enderecos()).singleElement().extracting(Endereco::cidade).isEqualTo("São Paulo");
        // The first save stamps both instants with the same value, so the creation instant equals
        // the update instant.
        assertThat(lido.criadoEm()).isNotNull().isEqualTo(salvo.criadoEm()).isEqualTo(lido.atualizadoEm());

        // The pause lets the clock move past the creation instant. Otherwise a coarse clock could
        // stamp the same value on update, and the isAfter check would fail.
        Thread.sleep(5);
        Cliente inativo = clientes.save(lido.inativar());

        assertThat(inativo.ativo()).isFalse();
        // Updating keeps the creation instant and moves only the update instant.
        assertThat(inativo.criadoEm()).isEqualTo(lido.criadoEm());
        assertThat(inativo.atualizadoEm()).isAfter(inativo.criadoEm());
        // An inactive client is still found by its document, with active false.
        assertThat(clientes.findByCpfCnpj("52998224725")).map(Cliente::ativo).contains(false);
    }
}
