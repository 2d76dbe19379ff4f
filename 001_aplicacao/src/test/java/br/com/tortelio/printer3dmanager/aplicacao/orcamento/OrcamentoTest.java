/*
 * Quote jobs through the use cases of the Spring context, with the input built as
 * OrcamentoFormPane builds it (client snapshot, issuer, product and extra lines): a quote is saved,
 * listed and exported to a PDF holding the client, the items and the total; saving it again keeps
 * its number while a new quote takes the next one; export without the issuer contact is refused
 * before any file is written.
 */
package br.com.tortelio.printer3dmanager.aplicacao.orcamento;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;
import br.com.tortelio.printer3dmanager.domain.orcamento.ClienteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.EmitenteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.ItemOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.TipoItemOrcamento;
import br.com.tortelio.printer3dmanager.usecase.cliente.CadastrarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ExportarOrcamentoPdfUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.ListarOrcamentosUseCase;
import br.com.tortelio.printer3dmanager.usecase.orcamento.SalvarOrcamentoUseCase;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Drives the quote use cases from the Spring context. Quotes are saved with a null id to create
 * them, or with an existing id to save over them, then listed and exported to a chosen path.
 */
class OrcamentoTest extends ContextoAplicacaoTeste {

    /**
     * Issuer with an email contact; exporting it succeeds. The test with a blank contact builds
     * its own issuer instead.
     */
    private static final EmitenteOrcamento EMITENTE = new EmitenteOrcamento("Oficina Teste", "oficina@exemplo.com", null);

    @Autowired
    CadastrarClienteUseCase cadastrarCliente;

    @Autowired
    SalvarOrcamentoUseCase salvar;

    @Autowired
    ListarOrcamentosUseCase listar;

    @Autowired
    ExportarOrcamentoPdfUseCase exportar;

    /** Instantâneo do cliente escolhido no formulário: id, nome, contato e documento. */
    private ClienteOrcamento clienteSalvo(String nome) {
        // Each call registers a new legal-entity client with one contact named like the client and
        // holding the purchase email.
        Cliente cliente = cadastrarCliente.cadastrar(Cliente.novo(TipoPessoa.PESSOA_JURIDICA, nome,
                List.of(Contato.novo(nome, "compras@exemplo.com", null, false, true, null))));
        // The snapshot reuses the saved client's id, name and document. The listed quote must
        // equal this record field by field.
        return new ClienteOrcamento(cliente.id(), cliente.nome(), "compras@exemplo.com", cliente.cpfCnpj());
    }

    /**
     * A product line with a new random id and the given unit price; the last argument stays null.
     */
    private static ItemOrcamento produto(String descricao, String preco) {
        return ItemOrcamento.produto(UUID.randomUUID(), descricao, new BigDecimal(preco), null);
    }

    private static String texto(Path pdf) throws Exception {
        try (var documento = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(documento);
        }
    }

    @Test
    void orcamentoSalvoListadoEExportadoEmPdf(@TempDir Path pasta) throws Exception {
        String marca = UUID.randomUUID().toString().substring(0, 8);
        ClienteOrcamento cliente = clienteSalvo("Loja Aurora " + marca);
        // 45.90 for the product plus 2 packaging boxes at 3.50 (7.00) gives the 52.90 total
        // checked below.
        var itens = List.of(produto("Vaso facetado " + marca, "45.90"),
                new ItemOrcamento(UUID.randomUUID(), TipoItemOrcamento.EMBALAGEM, null, "Caixa presente", 2,
                        new BigDecimal("3.50"), null));

        // A null id creates the quote and gives it a number; the arguments follow the form:
        // client, issuer, notes, delivery time, one null field, lines.
        Orcamento salvo = salvar.salvar(null, cliente, EMITENTE, "Peças decorativas", "7 dias úteis", null, itens);
        Path pdf = exportar.exportar(salvo, pasta.resolve("orcamento.pdf"));

        // The listing holds quotes from other tests too, so it is filtered to this id and must
        // hold exactly one match.
        assertThat(listar.listar()).filteredOn(o -> o.id().equals(salvo.id())).singleElement().satisfies(o -> {
            assertThat(o.numero()).matches("\\d{4}-\\d{6}");
            assertThat(o.cliente()).isEqualTo(cliente);
            assertThat(o.itens()).hasSize(2);
            assertThat(o.total()).isEqualByComparingTo("52.90");
        });
        // The PDF prints the total as "52,90", with a comma as decimal separator, while the domain
        // value is 52.90.
        assertThat(texto(pdf)).contains("Loja Aurora " + marca, "Vaso facetado " + marca, "Caixa presente",
                salvo.numero(), "52,90");
    }

    @Test
    void textoForaDaFonteDoPdfExportadoComoInterrogacao(@TempDir Path pasta) throws Exception {
        // Emoji in the client name and the item, and a tab in the notes, none of which the PDF
        // font can draw.
        Orcamento salvo = salvar.salvar(null, clienteSalvo("Loja Cacto 🌵"), EMITENTE, "Entrega\tcombinada", "5 dias",
                null, List.of(produto("Vaso 🌵 facetado", "10.00")));

        // Each emoji comes out as "?" and the tab as a space.
        assertThat(texto(exportar.exportar(salvo, pasta.resolve("emoji.pdf"))))
                .contains("Loja Cacto ?", "Vaso ? facetado", "Entrega combinada");
    }

    @Test
    void orcamentoReeditadoMantemNumeroENovoRecebeOSeguinteExportacaoSemEmitenteRecusada(@TempDir Path pasta) {
        String marca = UUID.randomUUID().toString().substring(0, 8);
        ClienteOrcamento cliente = clienteSalvo("Loja Brisa " + marca);
        // The contact is only a space; saving accepts it, and only export checks the issuer.
        var semContato = new EmitenteOrcamento("Oficina Teste", " ", null);
        Orcamento primeiro = salvar.salvar(null, cliente, semContato, null, "5 dias", null,
                List.of(produto("Luminária " + marca, "80.00")));

        // Saving with the first quote's id replaces its delivery time and lines while keeping its
        // id and number.
        Orcamento reeditado = salvar.salvar(primeiro.id(), cliente, semContato, null, "10 dias", null,
                List.of(produto("Luminária grande " + marca, "120.00")));
        Orcamento segundo = salvar.salvar(null, cliente, EMITENTE, null, "5 dias", null,
                List.of(produto("Suporte " + marca, "15.00")));

        assertThat(reeditado.id()).isEqualTo(primeiro.id());
        assertThat(reeditado.numero()).isEqualTo(primeiro.numero());
        assertThat(reeditado.prazoEntrega()).isEqualTo("10 dias");
        assertThat(reeditado.itens()).extracting(ItemOrcamento::descricao).containsExactly("Luminária grande " + marca);
        // Numbers are compared as strings; the fixed-width number format keeps string order equal
        // to issue order.
        assertThat(segundo.numero()).isGreaterThan(primeiro.numero());
        // The listing puts the newer quote first.
        assertThat(listar.listar()).filteredOn(o -> Set.of(primeiro.id(), segundo.id()).contains(o.id()))
                .extracting(Orcamento::id).containsExactly(segundo.id(), primeiro.id());

        Path destino = pasta.resolve("sem-emitente.pdf");
        // Export is refused for the blank issuer contact with a localized code, and no file
        // appears at the destination.
        assertThatThrownBy(() -> exportar.exportar(reeditado, destino)).isInstanceOfSatisfying(ErroLocalizavel.class,
                e -> assertThat(e.codigo()).isEqualTo("erro.orcamento.emitenteIncompleto"));
        assertThat(destino).doesNotExist();
    }
}
