/*
 * Quote aggregate whose canonical constructor enforces every business rule, throwing
 * ValidacaoDominioException with a message key such as erro.orcamento.totalInvalido. Items are
 * checked for nulls and copied into an immutable list. The list must then include a product, have
 * unique ids, carry a price on every line and reach a positive total, and the timestamps must be
 * in order. Export readiness is a separate check in validarExportacao, so a quote with an
 * incomplete issuer can still be built.
 */
package br.com.tortelio.printer3dmanager.domain.orcamento;

import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record Orcamento(
        UUID id,
        String numero,
        LocalDate dataCriacao,
        ClienteOrcamento cliente,
        EmitenteOrcamento emitente,
        String descricao,
        String prazoEntrega,
        String condicoesObservacoes,
        DadosPagamentoDocumento pagamento,
        List<ItemOrcamento> itens,
        Instant criadoEm,
        Instant atualizadoEm) {

    public Orcamento(
            UUID id,
            String numero,
            LocalDate dataCriacao,
            ClienteOrcamento cliente,
            EmitenteOrcamento emitente,
            String descricao,
            String prazoEntrega,
            String condicoesObservacoes,
            DadosPagamentoDocumento pagamento,
            List<ItemOrcamento> itens,
            Instant criadoEm,
            Instant atualizadoEm) {
        this.id = obrigatorio(id, "erro.orcamento.idObrigatorio");
        this.numero = obrigatorio(numero, "erro.orcamento.numeroObrigatorio");
        this.dataCriacao = obrigatorio(dataCriacao, "erro.orcamento.dataCriacaoObrigatoria");
        this.cliente = obrigatorio(cliente, "erro.orcamento.clienteObrigatorio");
        // A missing issuer becomes one with all fields null, so emitente is never null and
        // validarExportacao can call it directly.
        this.emitente = emitente == null ? new EmitenteOrcamento(null, null, null) : emitente;
        this.descricao = opcional(descricao);
        this.prazoEntrega = obrigatorio(prazoEntrega, "erro.orcamento.prazoEntregaObrigatorio");
        this.condicoesObservacoes = opcional(condicoesObservacoes);
        this.pagamento = pagamento == null ? DadosPagamentoDocumento.vazio() : pagamento;
        // The parameter itself is reassigned so the null check and copy below work on an empty
        // list instead of null; an empty list then fails the product rule.
        itens = itens == null ? List.of() : itens;
        // Itens nulos são verificados antes da cópia, que não aceita elementos nulos
        if (itens.stream().anyMatch(Objects::isNull)) {
            throw validacao("erro.orcamento.itemInvalido");
        }
        this.itens = List.copyOf(itens);
        // At least one PRODUTO line is required; a quote made only of accessories or packaging is
        // rejected.
        if (this.itens.stream().noneMatch(item -> item.tipo() == TipoItemOrcamento.PRODUTO)) {
            throw validacao("erro.orcamento.produtoObrigatorio");
        }
        // Set.add returns false for an id already seen, so the first repeated item id stops the
        // scan with itensDuplicados.
        Set<UUID> ids = new HashSet<>();
        if (this.itens.stream().anyMatch(item -> !ids.add(item.id()))) {
            throw validacao("erro.orcamento.itensDuplicados");
        }
        // Prices are optional on ItemOrcamento but mandatory here, so within a valid quote
        // calcularTotal never drops a line from the total.
        if (this.itens.stream().anyMatch(item -> item.precoUnitario() == null)) {
            throw validacao("erro.orcamento.precoItensObrigatorio");
        }
        this.criadoEm = obrigatorio(criadoEm, "erro.orcamento.criadoEmObrigatorio");
        this.atualizadoEm = obrigatorio(atualizadoEm, "erro.orcamento.atualizadoEmObrigatorio");
        // Equal timestamps are allowed; only an update instant earlier than creation fails.
        if (this.atualizadoEm.isBefore(this.criadoEm)) {
            throw validacao("erro.orcamento.atualizacaoInvalida");
        }
        // Prices are never negative, so this rejects only quotes whose lines are all priced at
        // zero.
        if (calcularTotal(this.itens).signum() <= 0) {
            throw validacao("erro.orcamento.totalInvalido");
        }
    }

    /**
     * Convenience constructor with no payment data; it passes DadosPagamentoDocumento.vazio(), the
     * same default the canonical constructor uses for null.
     */
    public Orcamento(UUID id, String numero, LocalDate dataCriacao, ClienteOrcamento cliente,
                     EmitenteOrcamento emitente, String descricao, String prazoEntrega,
                     String condicoesObservacoes, List<ItemOrcamento> itens, Instant criadoEm,
                     Instant atualizadoEm) {
        this(id, numero, dataCriacao, cliente, emitente, descricao, prazoEntrega,
                condicoesObservacoes, DadosPagamentoDocumento.vazio(), itens, criadoEm, atualizadoEm);
    }

    /**
     * Recomputed from the items on each call rather than stored.
     */
    public BigDecimal total() {
        return calcularTotal(itens);
    }

    public List<ItemOrcamento> produtos() {
        return itens.stream().filter(item -> item.tipo() == TipoItemOrcamento.PRODUTO).toList();
    }

    /**
     * Every non-PRODUTO line, so produtos and adicionais split itens between them with no overlap.
     */
    public List<ItemOrcamento> adicionais() {
        return itens.stream().filter(ItemOrcamento::adicional).toList();
    }

    /**
     * Only this check requires the issuer name and contact, raising
     * erro.orcamento.emitenteIncompleto when either is missing.
     */
    public void validarExportacao() {
        if (!emitente.validoParaExportacao()) {
            throw validacao("erro.orcamento.emitenteIncompleto");
        }
    }

    /**
     * Sums subtotals at scale 2 and skips unpriced items; lines of 20.02 and 5.00 give 25.02, and
     * an empty list gives 0.00.
     */
    private static BigDecimal calcularTotal(List<ItemOrcamento> itens) {
        if (itens == null) {
            return BigDecimal.ZERO.setScale(ItemOrcamento.ESCALA_MONETARIA);
        }
        return itens.stream()
                .map(ItemOrcamento::subtotal)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO.setScale(ItemOrcamento.ESCALA_MONETARIA), BigDecimal::add)
                .setScale(ItemOrcamento.ESCALA_MONETARIA, ItemOrcamento.ARREDONDAMENTO);
    }

    /**
     * Chosen over the generic overload for String arguments: it rejects blank text as well as null
     * and returns the value trimmed.
     */
    private static String obrigatorio(String valor, String codigo) {
        if (valor == null || valor.isBlank()) {
            throw validacao(codigo);
        }
        return valor.trim();
    }

    /**
     * Rejects only null; used for ids, dates, timestamps and the client record.
     */
    private static <T> T obrigatorio(T valor, String codigo) {
        if (valor == null) {
            throw validacao(codigo);
        }
        return valor;
    }

    private static ValidacaoDominioException validacao(String codigo) {
        return new ValidacaoDominioException(codigo);
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
