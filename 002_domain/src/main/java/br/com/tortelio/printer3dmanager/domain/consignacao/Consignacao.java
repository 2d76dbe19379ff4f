/*
 * Immutable revision of a consignment that moves from RASCUNHO to EMITIDA and then into a new
 * RASCUNHO revision. The compact constructor replaces null nested data with empty placeholders,
 * copies the items and sorts them by ordem, and checks text, date and state invariants, so every
 * instance is consistent. validarParaEmissao applies the stricter rules for issuing. emitir runs
 * those checks and returns an EMITIDA copy with the document attached. novaRevisao turns an issued
 * revision into the next draft with the same consignacaoId and numero. Domain failures throw
 * ValidacaoDominioException carrying a message code.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Each instance is one revision: id identifies the revision, consignacaoId groups every revision
 * of the same consignment, and revisao starts at 1.
 */
public record Consignacao(
    UUID id,
    UUID consignacaoId,
    String numero,
    int revisao,
    EstadoConsignacao estado,
    LocalDate dataEntrega,
    LocalDate dataPrevistaAcerto,
    Instant emitidaEm,
    DadosMakerDocumento maker,
    DadosPontoVendaDocumento pontoVenda,
    DadosPagamentoDocumento pagamento,
    List<ItemConsignacao> itens,
    String observacoes,
    boolean alertaPrecoConfirmado,
    DocumentoConsignacao documento,
    Instant criadoEm,
    Instant atualizadoEm
) {

    /**
     * Maximum length of observacoes, measured after trimming; longer text is rejected with
     * observacoesLongas.
     */
    public static final int LIMITE_OBSERVACOES = 2000;

    /**
     * Rules are checked in the order written, so the first one that fails decides which error is
     * thrown. A null id, consignacaoId, estado or timestamp fails with NullPointerException rather
     * than a domain code.
     */
    public Consignacao {
        Objects.requireNonNull(id, "id da revisão é obrigatório");
        Objects.requireNonNull(consignacaoId, "id da consignação é obrigatório");
        numero = obrigatorio(numero, "erro.consignacao.numeroObrigatorio");
        if (revisao <= 0) {
            throw erro("erro.consignacao.revisaoInvalida");
        }
        Objects.requireNonNull(estado, "estado é obrigatório");
        // Null nested data becomes an all-null placeholder, so calls such as
        // maker.validoParaEmissao() never meet null; the placeholder just fails the emission
        // checks.
        maker = maker == null ? DadosMakerDocumento.vazio() : maker;
        pontoVenda = pontoVenda == null ? DadosPontoVendaDocumento.vazio() : pontoVenda;
        pagamento = pagamento == null ? DadosPagamentoDocumento.vazio() : pagamento;
        // Null becomes an empty list; otherwise the items are copied into an immutable list, so
        // later changes to the caller's list don't reach the record.
        itens = itens == null ? List.of() : List.copyOf(itens);
        if (itens.stream().anyMatch(Objects::isNull)) {
            throw erro("erro.consignacao.itemInvalido");
        }
        Set<UUID> ids = new HashSet<>();
        // Set.add returns false on the second occurrence of an id, so two items sharing one UUID
        // fail with itensDuplicados.
        if (itens.stream().anyMatch(item -> !ids.add(item.id()))) {
            throw erro("erro.consignacao.itensDuplicados");
        }
        // Items are stored in ascending ordem; the sort is stable, so items with equal ordem keep
        // their incoming order.
        itens = itens.stream().sorted(Comparator.comparingInt(ItemConsignacao::ordem)).toList();
        // Text is trimmed before the length check, so surrounding whitespace doesn't count toward
        // the limit; blank text becomes null.
        observacoes = opcional(observacoes);
        if (observacoes != null && observacoes.length() > LIMITE_OBSERVACOES) {
            throw erro("erro.consignacao.observacoesLongas");
        }
        // The settlement date may equal the delivery date but not come before it; the check is
        // skipped while either date is absent.
        if (dataEntrega != null && dataPrevistaAcerto != null && dataPrevistaAcerto.isBefore(dataEntrega)) {
            throw erro("erro.consignacao.dataAcertoInvalida");
        }
        Objects.requireNonNull(criadoEm, "data de criação é obrigatória");
        Objects.requireNonNull(atualizadoEm, "data de atualização é obrigatória");
        // Equal instants are accepted, which novaRevisao relies on when it sets both timestamps
        // from one instante.
        if (atualizadoEm.isBefore(criadoEm)) {
            throw erro("erro.consignacao.atualizacaoInvalida");
        }
        // An EMITIDA revision must carry both an emission instant and a document, and a RASCUNHO
        // must carry neither, so having a document always matches the state.
        if (estado == EstadoConsignacao.EMITIDA) {
            validarEmitida(emitidaEm, documento);
        }
        if (estado == EstadoConsignacao.RASCUNHO && (emitidaEm != null || documento != null)) {
            throw erro("erro.consignacao.rascunhoComDocumento");
        }
    }

    /**
     * Sum of item quantities; 0 when there are no items.
     */
    public int totalUnidades() {
        return itens.stream().mapToInt(ItemConsignacao::quantidade).sum();
    }

    /**
     * Adds each item's quantity times its repasse, starting from 0.00, so the result has scale 2
     * even with no items; items without a repasse add 0.00. Example: 3 units at 12.50 plus 2 units
     * at 4.00 gives 45.50.
     */
    public BigDecimal repassePotencial() {
        return itens.stream()
            .map(ItemConsignacao::subtotalRepasse)
            .reduce(BigDecimal.ZERO.setScale(ItemConsignacao.ESCALA_MONETARIA), BigDecimal::add);
    }

    /**
     * True when any item's suggested sale price is below its repasse; emission then requires
     * alertaPrecoConfirmado.
     */
    public boolean exigeConfirmacaoPreco() {
        return itens.stream().anyMatch(ItemConsignacao::vendaSugeridaInferiorAoRepasse);
    }

    /**
     * Throws on the first rule that fails, in this order: not a draft, no delivery date, maker
     * without nome or contato, point of sale without nome, incomplete payment, no items, an
     * invalid item, then an unconfirmed price alert.
     */
    public void validarParaEmissao() {
        if (estado != EstadoConsignacao.RASCUNHO) {
            throw erro("erro.consignacao.jaEmitida");
        }
        if (dataEntrega == null) {
            throw erro("erro.consignacao.dataEntregaObrigatoria");
        }
        if (!maker.validoParaEmissao()) {
            throw erro("erro.consignacao.makerIncompleto");
        }
        if (!pontoVenda.validoParaEmissao()) {
            throw erro("erro.consignacao.pontoVendaObrigatorio");
        }
        if (!pagamento.validoParaEmissao()) {
            throw erro("erro.consignacao.pagamentoIncompleto");
        }
        if (itens.isEmpty()) {
            throw erro("erro.consignacao.itensObrigatorios");
        }
        itens.forEach(ItemConsignacao::validarEmissao);
        // Confirmation is required only when some item sells below its repasse; otherwise
        // alertaPrecoConfirmado has no effect.
        if (exigeConfirmacaoPreco() && !alertaPrecoConfirmado) {
            throw erro("erro.consignacao.confirmacaoPrecoObrigatoria");
        }
    }

    /**
     * Validation runs before the null checks, so an invalid draft reports its domain error even
     * when the arguments are null. The returned copy uses instante as both emission time and
     * atualizadoEm and keeps criadoEm; the receiver is unchanged.
     */
    public Consignacao emitir(DocumentoConsignacao novoDocumento, Instant instante) {
        validarParaEmissao();
        Objects.requireNonNull(novoDocumento, "documento é obrigatório");
        Objects.requireNonNull(instante, "data de emissão é obrigatória");
        return new Consignacao(id, consignacaoId, numero, revisao, EstadoConsignacao.EMITIDA,
            dataEntrega, dataPrevistaAcerto, instante, maker, pontoVenda, pagamento, itens,
            observacoes, alertaPrecoConfirmado, novoDocumento, criadoEm, instante);
    }

    /**
     * Builds the next draft from an issued revision. It gets a fresh revision id and revisao plus
     * one, for example 2 becomes 3. Emission data and the document are cleared, price confirmation
     * resets to false, and both timestamps are set to instante.
     */
    public Consignacao novaRevisao(Instant instante) {
        if (estado != EstadoConsignacao.EMITIDA) {
            throw erro("erro.consignacao.revisaoOrigemNaoEmitida");
        }
        return new Consignacao(UUID.randomUUID(), consignacaoId, numero, revisao + 1,
            EstadoConsignacao.RASCUNHO, dataEntrega, dataPrevistaAcerto, null, maker, pontoVenda, pagamento,
            itens.stream()
                .map(i -> new ItemConsignacao(UUID.randomUUID(), i.produtoId(), i.codigoProduto(),
                    i.descricao(), i.variante(), i.quantidade(), i.repasseUnitario(),
                    i.vendaSugerida(), i.ordem()))
                .toList(),
            observacoes, false, null, instante, instante);
    }

    private static void validarEmitida(Instant emitidaEm, DocumentoConsignacao documento) {
        if (emitidaEm == null || documento == null) {
            throw erro("erro.consignacao.emitidaSemDocumento");
        }
    }

    /**
     * Returns the trimmed value, or throws with the given code when the value is null or blank.
     */
    private static String obrigatorio(String valor, String codigo) {
        if (valor == null || valor.isBlank()) {
            throw erro(codigo);
        }
        return valor.trim();
    }

    /**
     * Trims the value and maps null or whitespace-only text to null.
     */
    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    private static ValidacaoDominioException erro(String codigo) {
        return new ValidacaoDominioException(codigo);
    }
}
