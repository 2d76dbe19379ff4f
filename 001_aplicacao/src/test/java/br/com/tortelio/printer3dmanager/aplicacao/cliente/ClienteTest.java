/*
 * Client jobs through the use cases of the Spring context, with the input built as ClienteFormPane
 * builds it (ClienteFormData): a client is saved, edited (contact replaced, address kept by id),
 * inactivated and reactivated, and found by the list's search; a CPF already held by another
 * client is refused on saving and on editing, while a client keeps its own CPF on editing.
 */
package br.com.tortelio.printer3dmanager.aplicacao.cliente;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.aplicacao.ui.cliente.ClienteFormData;
import br.com.tortelio.printer3dmanager.aplicacao.ui.cliente.ClienteFormData.ContatoData;
import br.com.tortelio.printer3dmanager.aplicacao.ui.cliente.ClienteFormData.EnderecoData;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.usecase.cliente.AlterarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.AtivarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.CadastrarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.InativarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.ListarClientesUseCase;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteDuplicadoException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The database is shared across test classes, so every name and e-mail carries a random mark and
 * every CPF is freshly generated. Searches and duplicate checks then see only this test's own
 * clients.
 */
class ClienteTest extends ContextoAplicacaoTeste {

    @Autowired
    CadastrarClienteUseCase cadastrar;

    @Autowired
    AlterarClienteUseCase alterar;

    @Autowired
    InativarClienteUseCase inativar;

    @Autowired
    AtivarClienteUseCase ativar;

    @Autowired
    ListarClientesUseCase listar;

    private static String marca() {
        // The first eight hex characters of a random UUID, for example "3f2a9c01", enough to tell
        // this run's clients apart in searches.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** CPF aleatório válido, só dígitos: os dois verificadores por módulo 11. */
    private static String novoCpf() {
        int[] d = new int[11];
        // Nine random base digits; positions 9 and 10 are filled by the verifier loop below.
        for (int i = 0; i < 9; i++) {
            d[i] = ThreadLocalRandom.current().nextInt(10);
        }
        // Ties the first digit to the second, for example d[1]=9 gives d[0]=0, so the base can
        // never be one repeated digit.
        d[0] = (d[1] + 1) % 10; // nunca todos iguais
        // For the first verifier, digits 0..8 are weighted 10 down to 2; for the second, digits
        // 0..9 are weighted 11 down to 2. A remainder below 2 gives 0, otherwise 11 minus the
        // remainder. For base 123456789 the sum is 210, remainder 1, so the verifier is 0. The
        // next sum is 255, remainder 2, so the verifier is 9, giving 12345678909.
        for (int verificador = 9; verificador < 11; verificador++) {
            int soma = 0;
            for (int i = 0; i < verificador; i++) {
                soma += d[i] * (verificador + 1 - i);
            }
            d[verificador] = soma % 11 < 2 ? 0 : 11 - soma % 11;
        }
        StringBuilder cpf = new StringBuilder();
        for (int digito : d) {
            cpf.append(digito);
        }
        return cpf.toString();
    }

    private static String mascarado(String cpf) {
        // Masks 11 digits into groups of three with dots and a hyphen before the last two, for
        // example "12345678909" becomes "123.456.789-09".
        return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9);
    }

    /**
     * Builds a client directly with one contact and no addresses. The CPF is passed as given,
     * masked or bare, so the tests exercise both forms.
     */
    private static Cliente cliente(String nome, String cpf) {
        return Cliente.novo(TipoPessoa.PESSOA_FISICA, nome, null, cpf, null, null,
                List.of(Contato.novo(nome, null, "(11) 90000-0000", false, true, null)), List.of());
    }

    @Test
    void clienteSalvoAlteradoInativadoEEncontradoNaPesquisa() {
        String marca = marca();
        String cpf = novoCpf();
        var novo = new ClienteFormData(TipoPessoa.PESSOA_FISICA, "Ana " + marca, null, mascarado(cpf), null, null,
                List.of(new ContatoData(null, "Ana", "(11) 90000-0000", "ana." + marca + "@exemplo.com", true, true, null)),
                new EnderecoData(null, "01000-000", "Rua A", "10", null, "Centro", "São Paulo", "SP", "Brasil"),
                List.of());
        // An empty list means the form would accept this data, the same check the form pane makes
        // before saving.
        assertThat(novo.validate()).isEmpty();

        Cliente salvo = cadastrar.cadastrar(novo.toNewCliente());

        // Saved with the mask but read back as the bare digits, so the CPF is stored digits-only.
        assertThat(salvo.cpfCnpj()).isEqualTo(cpf);
        // An upper-cased e-mail prefix still finds exactly this client, so the search matches
        // contact e-mail ignoring case.
        assertThat(listar.pesquisar("ANA." + marca)).extracting(Cliente::id).containsExactly(salvo.id());

        // The edit replaces the only contact with one that has no e-mail and is not marked
        // principal. It reuses the stored address id so that address is changed rather than added.
        var edicao = new ClienteFormData(TipoPessoa.PESSOA_FISICA, "Ana Souza " + marca, null, salvo.cpfCnpj(), null,
                "Prefere retirar", List.of(new ContatoData(null, "Bruno " + marca, "(11) 91111-1111", null, false, false, null)),
                new EnderecoData(salvo.enderecos().get(0).id(), "02000-000", "Rua B", "20", "Sala 3", "Centro",
                        "São Paulo", "SP", "Brasil"), List.of());
        alterar.alterar(salvo.id(), edicao.toUpdatedCliente(salvo));

        // The old e-mail no longer matches, showing the contact list was replaced, not merged.
        assertThat(listar.pesquisar("ana." + marca + "@")).isEmpty();
        Cliente alterado = listar.pesquisar("Bruno " + marca).getFirst();
        assertThat(alterado.id()).isEqualTo(salvo.id());
        assertThat(alterado.nome()).isEqualTo("Ana Souza " + marca);
        assertThat(alterado.observacao()).isEqualTo("Prefere retirar");
        assertThat(alterado.criadoEm()).isEqualTo(salvo.criadoEm());
        // The single contact comes back principal although it was sent as false, so saving marks a
        // sole contact principal.
        assertThat(alterado.contatos()).singleElement()
                .satisfies(c -> assertThat(c.nome()).isEqualTo("Bruno " + marca))
                .satisfies(c -> assertThat(c.principal()).isTrue());
        // The address keeps its id and carries the new CEP, so it was updated in place.
        assertThat(alterado.enderecos()).singleElement().satisfies(e -> {
            assertThat(e.id()).isEqualTo(salvo.enderecos().get(0).id());
            assertThat(e.cep()).isEqualTo("02000-000");
        });

        inativar.inativar(salvo.id());
        // The bare CPF still finds the client after inactivation, so the search does not hide
        // inactive clients.
        assertThat(listar.pesquisar(cpf)).singleElement().satisfies(c -> assertThat(c.ativo()).isFalse());
        ativar.ativar(salvo.id());
        assertThat(listar.pesquisar(cpf)).singleElement().satisfies(c -> assertThat(c.ativo()).isTrue());
    }

    @Test
    void cpfDeOutroClienteRecusadoNoCadastroENaAlteracao() {
        String marca = marca();
        String cpf = novoCpf();
        Cliente dono = cadastrar.cadastrar(cliente("Dono " + marca, mascarado(cpf)));
        Cliente semDocumento = cadastrar.cadastrar(cliente("Sem documento " + marca, null));
        Cliente outroSemDocumento = cadastrar.cadastrar(cliente("Outro sem documento " + marca, null));

        // The owner was saved masked and the copy uses bare digits, yet they collide, so the
        // duplicate check compares normalised digits.
        assertThatThrownBy(() -> cadastrar.cadastrar(cliente("Copia " + marca, cpf)))
                .isInstanceOf(DocumentoClienteDuplicadoException.class);
        // Giving a client without a document the owner's CPF is refused on editing as well.
        assertThatThrownBy(() -> alterar.alterar(semDocumento.id(), cliente(semDocumento.nome(), mascarado(cpf))))
                .isInstanceOf(DocumentoClienteDuplicadoException.class);
        // The owner editing itself with its own CPF passes, so the check leaves out the client
        // being edited.
        assertThat(alterar.alterar(dono.id(), cliente("Dono alterado " + marca, cpf)).cpfCnpj()).isEqualTo(cpf);

        // The two clients without a document coexist, so a null CPF never counts as a duplicate,
        // and the refused attempts left no extra rows under the mark.
        assertThat(listar.pesquisar(marca)).extracting(Cliente::nome, Cliente::cpfCnpj).containsExactlyInAnyOrder(
                tuple("Dono alterado " + marca, cpf),
                tuple(semDocumento.nome(), null),
                tuple(outroSemDocumento.nome(), null));
    }
}
