/*
 * Consignment jobs through the use cases of the Spring context, with the input built as
 * ConsignacaoFormPane builds it (maker, point of sale from a saved client, Pix payment from a
 * validated QR, numbered items): a draft is saved and previewed, issued into a stored PDF whose
 * size and SHA-256 match the file on disk, and revised into a new draft. Issue is refused without
 * the payee or price confirmation and leaves no file, an issued revision cannot be saved over and
 * issuing it again keeps its document, and only an issued revision can be revised.
 */
package br.com.tortelio.printer3dmanager.aplicacao.consignacao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.aplicacao.pagamento.QrPixTeste;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosMakerDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPontoVendaDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.EstadoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.ItemConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;
import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;
import br.com.tortelio.printer3dmanager.usecase.cliente.CadastrarClienteUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.CriarRevisaoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.EmitirConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ObterDocumentoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.SalvarRascunhoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ValidarQrPagamentoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.VisualizarPreviaConsignacaoUseCase;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Drives the consignment use cases from the Spring context. Helpers build the draft input and read
 * the PDFs back. Drafts are saved with a null id, or with an existing id to save over them, then
 * passed to preview, issue, document lookup and revision, which take the revision id.
 */
class ConsignacaoTest extends ContextoAplicacaoTeste {

    /**
     * Maker block shared by every draft saved here: workshop name, contact person and phone, with
     * the last three fields left null.
     */
    private static final DadosMakerDocumento MAKER =
            new DadosMakerDocumento("Oficina Teste", "Rita", "(11) 95555-0000", null, null, null);

    @Autowired
    CadastrarClienteUseCase cadastrarCliente;

    @Autowired
    ValidarQrPagamentoUseCase validarQr;

    @Autowired
    SalvarRascunhoConsignacaoUseCase salvar;

    @Autowired
    VisualizarPreviaConsignacaoUseCase previa;

    @Autowired
    EmitirConsignacaoUseCase emitir;

    @Autowired
    ObterDocumentoConsignacaoUseCase obterDocumento;

    @Autowired
    CriarRevisaoConsignacaoUseCase criarRevisao;

    /**
     * A fresh folder for each test; pagamento writes qr.png into it, and each later call
     * overwrites that same file.
     */
    @TempDir
    Path pasta;

    /**
     * Random eight-character tag added to client names and item descriptions, so the text searched
     * for in the PDFs belongs only to records made here and not to others in the shared data
     * folder.
     */
    private final String marca = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Each call registers a new legal-entity client. It copies the client's generated id and name
     * into the point of sale, so the issued PDF shows a name that comes from a saved client.
     */
    private DadosPontoVendaDocumento pontoVenda() {
        Cliente loja = cadastrarCliente.cadastrar(Cliente.novo(TipoPessoa.PESSOA_JURIDICA, "Loja Centro " + marca,
                List.of(Contato.novo("Joana", null, "(11) 94444-0000", false, true, null))));
        return new DadosPontoVendaDocumento(loja.id(), loja.nome(), "Joana", "(11) 94444-0000", "Rua C, 5", null);
    }

    /**
     * Writes a Pix QR PNG with no fixed amount, validates it through the use case and copies its
     * payload, image bytes and MIME type. The flag fills the payee confirmation: false makes issue
     * fail with pagamentoIncompleto.
     */
    private DadosPagamentoDocumento pagamento(boolean favorecidoConfirmado) {
        QrPagamentoValidado qr = validarQr.validar(
                QrPixTeste.png(pasta.resolve("qr.png"), QrPixTeste.payload("pix@exemplo.com", null)));
        return new DadosPagamentoDocumento("Oficina Teste", "Pix", "pix@exemplo.com", qr.payload(), qr.imagem(),
                qr.mimeType(), favorecidoConfirmado);
    }

    /**
     * Two items numbered 1 and 2, in that order; the revision must keep this order. The first has
     * 3 units at 20.00 and the given suggested sale price, so "15.00" puts that price below 20.00.
     * The second has 10 units at 4.00 with a suggested price of 9.90.
     */
    private List<ItemConsignacao> itens(String vendaSugerida) {
        return List.of(new ItemConsignacao(UUID.randomUUID(), UUID.randomUUID(), "VAS-01", "Vaso facetado " + marca,
                        "Azul", 3, new BigDecimal("20.00"), new BigDecimal(vendaSugerida), 1),
                new ItemConsignacao(UUID.randomUUID(), UUID.randomUUID(), "CHA-02", "Chaveiro " + marca, null, 10,
                        new BigDecimal("4.00"), new BigDecimal("9.90"), 2));
    }

    /**
     * A null id creates a new draft and numbers it; an existing id saves over that revision.
     * Validity runs 30 days from today. The last flag is the price confirmation that a sale price
     * below the item value needs before issue.
     */
    private Consignacao rascunho(UUID id, DadosPagamentoDocumento pagamento, String vendaSugerida, boolean alerta) {
        return salvar.salvar(id, LocalDate.now(), LocalDate.now().plusDays(30), MAKER, pontoVenda(), pagamento,
                itens(vendaSugerida), "Acerto mensal", alerta);
    }

    /**
     * Loads the PDF with PDFBox and extracts its text; try-with-resources closes the document even
     * if extraction throws.
     */
    private static String texto(Path pdf) throws Exception {
        try (var documento = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(documento);
        }
    }

    /**
     * Passes only if the call throws ErroLocalizavel carrying this exact code; any other exception
     * type fails the assertion.
     */
    private static void recusadoCom(ThrowingCallable chamada, String codigo) {
        assertThatThrownBy(chamada).isInstanceOfSatisfying(ErroLocalizavel.class,
                e -> assertThat(e.codigo()).isEqualTo(codigo));
    }

    @Test
    void rascunhoEmitidoComDocumentoIntegroERevisado() throws Exception {
        // Draft with the payee confirmed and a sale price of 35.00, above the 20.00 item value, so
        // no price confirmation is needed.
        Consignacao rascunho = rascunho(null, pagamento(true), "35.00", false);
        Path arquivoPrevia = previa.gerar(rascunho);

        Consignacao emitida = emitir.emitir(rascunho.id());
        Path arquivo = obterDocumento.obter(emitida.id());
        byte[] bytes = Files.readAllBytes(arquivo);

        assertThat(rascunho.estado()).isEqualTo(EstadoConsignacao.RASCUNHO);
        assertThat(rascunho.numero()).matches("CONS-\\d{4}-\\d{6}");
        assertThat(texto(arquivoPrevia)).contains("RASCUNHO", "Loja Centro " + marca);
        assertThat(emitida.estado()).isEqualTo(EstadoConsignacao.EMITIDA);
        assertThat(emitida.emitidaEm()).isNotNull();
        // The issued file sits under the data folder's consignacoes/<consignacaoId>; that id is
        // shared by every revision of the consignment.
        assertThat(arquivo).startsWith(PASTA_DADOS.resolve("consignacoes").resolve(rascunho.consignacaoId().toString()));
        assertThat(emitida.documento().tamanhoBytes()).isEqualTo(bytes.length);
        // The stored hash must be lowercase hex, which is what HexFormat.of() gives, taken over
        // exactly the bytes on disk.
        assertThat(emitida.documento().sha256())
                .isEqualTo(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        // The watermark the preview carries is absent from the issued document, while the number
        // and names are printed.
        assertThat(texto(arquivo)).contains(rascunho.numero(), "Loja Centro " + marca, "Vaso facetado " + marca)
                .doesNotContain("RASCUNHO");

        // Revising an issued revision gives a new id under the same consignacaoId and number, with
        // revision 2, back in draft state, with no document and the items copied in order.
        Consignacao revisao = criarRevisao.criar(emitida.id());

        assertThat(revisao.id()).isNotEqualTo(emitida.id());
        assertThat(revisao.consignacaoId()).isEqualTo(emitida.consignacaoId());
        assertThat(revisao.numero()).isEqualTo(emitida.numero());
        assertThat(revisao.revisao()).isEqualTo(2);
        assertThat(revisao.estado()).isEqualTo(EstadoConsignacao.RASCUNHO);
        assertThat(revisao.documento()).isNull();
        assertThat(revisao.itens()).extracting(ItemConsignacao::descricao)
                .containsExactly("Vaso facetado " + marca, "Chaveiro " + marca);
        // Creating the revision leaves the issued revision's document where it was.
        assertThat(obterDocumento.obter(emitida.id())).isEqualTo(arquivo);
    }

    @Test
    void previaComQuebraDeLinhaETextoForaDaFonteGerada() throws Exception {
        DadosPontoVendaDocumento loja = pontoVenda();
        // The address has a line break and the note an emoji, neither of which the PDF font draws.
        Consignacao rascunho = salvar.salvar(null, LocalDate.now(), LocalDate.now().plusDays(30), MAKER,
                new DadosPontoVendaDocumento(loja.clienteId(), loja.nome(), "Joana", "(11) 94444-0000", "Rua C, 5\nFundos",
                        null), pagamento(true), itens("35.00"), "Acerto 🌵 mensal", false);

        // The preview turns the line break into a space and the emoji into "?" rather than
        // failing.
        assertThat(texto(previa.gerar(rascunho))).contains("Rua C, 5 Fundos", "Acerto ? mensal");
    }

    @Test
    void emissaoRecusadaSemConfirmacoesEEmitidaImutavel() {
        Consignacao semFavorecido = rascunho(null, pagamento(false), "35.00", false);
        // A sale price of 15.00 falls below the 20.00 item value while the confirmation flag is
        // false.
        Consignacao precoAbaixoDoRepasse = rascunho(null, pagamento(true), "15.00", false);

        recusadoCom(() -> emitir.emitir(semFavorecido.id()), "erro.consignacao.pagamentoIncompleto");
        recusadoCom(() -> emitir.emitir(precoAbaixoDoRepasse.id()), "erro.consignacao.confirmacaoPrecoObrigatoria");
        recusadoCom(() -> criarRevisao.criar(semFavorecido.id()), "erro.consignacao.revisaoOrigemNaoEmitida");
        // A draft has no document, so lookup fails with IllegalStateException rather than a
        // localized error.
        assertThatThrownBy(() -> obterDocumento.obter(semFavorecido.id())).isInstanceOf(IllegalStateException.class);
        // Refused issue creates no folder for that consignment in the data folder.
        assertThat(PASTA_DADOS.resolve("consignacoes").resolve(semFavorecido.consignacaoId().toString())).doesNotExist();

        // Saves over the same draft id with the price confirmation set; the number stays the same
        // (checked below).
        Consignacao confirmada = rascunho(precoAbaixoDoRepasse.id(), pagamento(true), "15.00", true);
        Consignacao emitida = emitir.emitir(confirmada.id());

        assertThat(confirmada.numero()).isEqualTo(precoAbaixoDoRepasse.numero());
        assertThat(emitida.estado()).isEqualTo(EstadoConsignacao.EMITIDA);
        // Issuing an already issued revision again returns its existing document rather than
        // making a new one.
        assertThat(emitir.emitir(emitida.id()).documento()).isEqualTo(emitida.documento());
        // Saving over an issued revision is refused, even with valid data.
        recusadoCom(() -> rascunho(emitida.id(), pagamento(true), "35.00", true), "erro.consignacao.emitidaImutavel");
    }
}
