/*
 * Maps a consignment revision between its persistence entity and the domain Consignacao. This
 * covers the maker, point-of-sale and payment snapshots stored as flat columns, the optional
 * generated document and the item list. Reading takes the consignment id and number from the root
 * entity the revision points to. Writing copies every field onto a revision entity, attaches it to
 * the given root and rebuilds its items, reusing the existing item entities whose ids still
 * appear.
 */
package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosMakerDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPontoVendaDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DocumentoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.ItemConsignacao;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ConsignacaoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ConsignacaoItemEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ConsignacaoRevisaoEntity;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class ConsignacaoMapper {

    private ConsignacaoMapper() {
    }

    public static Consignacao toDomain(ConsignacaoRevisaoEntity entity) {
        // A document exists only when its path is set, and then the size column must also be
        // non-null, because it is unboxed with longValue.
        DocumentoConsignacao documento = entity.getDocumentoCaminho() == null ? null
                : new DocumentoConsignacao(
                entity.getDocumentoCaminho(),
                entity.getDocumentoLayout(),
                entity.getDocumentoGeradoEm(),
                entity.getDocumentoTamanho().longValue(),
                entity.getDocumentoSha256()
        );
        // The second and third arguments come from the root consignment, so the revision must be
        // able to reach its root.
        return new Consignacao(
                entity.getUuid(),
                entity.getConsignacao().getUuid(),
                entity.getConsignacao().getNumero(),
                entity.getRevisao(),
                entity.getEstado(),
                entity.getDataEntrega(),
                entity.getDataPrevistaAcerto(),
                entity.getEmitidaEm(),
                new DadosMakerDocumento(
                        entity.getMakerNome(),
                        entity.getMakerResponsavel(),
                        entity.getMakerContato(),
                        entity.getMakerEndereco(),
                        entity.getMakerRedeSocial(),
                        entity.getMakerLogo()),
                new DadosPontoVendaDocumento(
                        entity.getPontoClienteUuid(),
                        entity.getPontoNome(),
                        entity.getPontoResponsavel(),
                        entity.getPontoContato(),
                        entity.getPontoEndereco(),
                        entity.getPontoReferencia()),
                new DadosPagamentoDocumento(
                        entity.getPagamentoFavorecido(),
                        entity.getPagamentoMeio(),
                        entity.getPagamentoIdentificador(),
                        entity.getPagamentoPayload(),
                        entity.getPagamentoQr(),
                        entity.getPagamentoQrMime(),
                        entity.isPagamentoConfirmado()),
                entity.getItens().stream().map(ConsignacaoMapper::toDomain).toList(),
                entity.getObservacoes(),
                entity.isAlertaPrecoConfirmado(),
                documento,
                entity.getCreatedAt(),
                entity.getUpdatedAt()
        );
    }

    private static ItemConsignacao toDomain(ConsignacaoItemEntity item) {
        return new ItemConsignacao(
                item.getUuid(),
                item.getProdutoUuid(),
                item.getCodigoProduto(),
                item.getDescricao(),
                item.getVariante(),
                item.getQuantidade(),
                item.getRepasseUnitario(),
                item.getVendaSugerida(),
                item.getOrdem()
        );
    }

    /**
     * The root is passed in by the caller, and both new and already-stored revisions are written
     * through here.
     */
    public static void copyToEntity(
            Consignacao source,
            ConsignacaoRevisaoEntity target,
            ConsignacaoEntity raiz) {
        // An existing uuid is kept, so rewriting a stored revision never changes its id; only an
        // entity without one takes the domain id.
        if (target.getUuid() == null) {
            target.setUuid(source.id());
        }
        target.setConsignacao(raiz);
        target.setRevisao(source.revisao());
        target.setEstado(source.estado());
        target.setDataEntrega(source.dataEntrega());
        target.setDataPrevistaAcerto(source.dataPrevistaAcerto());
        target.setEmitidaEm(source.emitidaEm());
        target.setMakerNome(source.maker().nome());
        target.setMakerResponsavel(source.maker().responsavel());
        target.setMakerContato(source.maker().contato());
        target.setMakerEndereco(source.maker().endereco());
        target.setMakerRedeSocial(source.maker().redeSocial());
        target.setMakerLogo(source.maker().logoReferencia());
        target.setPontoClienteUuid(source.pontoVenda().clienteId());
        target.setPontoNome(source.pontoVenda().nome());
        target.setPontoResponsavel(source.pontoVenda().responsavel());
        target.setPontoContato(source.pontoVenda().contato());
        target.setPontoEndereco(source.pontoVenda().endereco());
        target.setPontoReferencia(source.pontoVenda().referencia());
        target.setPagamentoFavorecido(source.pagamento().favorecido());
        target.setPagamentoMeio(source.pagamento().meio());
        target.setPagamentoIdentificador(source.pagamento().identificador());
        target.setPagamentoPayload(source.pagamento().payload());
        target.setPagamentoQr(source.pagamento().imagemQr());
        target.setPagamentoQrMime(source.pagamento().mimeType());
        target.setPagamentoConfirmado(source.pagamento().favorecidoConfirmado());
        target.setObservacoes(source.observacoes());
        target.setAlertaPrecoConfirmado(source.alertaPrecoConfirmado());
        DocumentoConsignacao documento = source.documento();
        target.setDocumentoCaminho(documento == null ? null : documento.caminho());
        target.setDocumentoLayout(documento == null ? null : documento.versaoLayout());
        target.setDocumentoGeradoEm(documento == null ? null : documento.geradoEm());
        target.setDocumentoTamanho(documento == null ? null : documento.tamanhoBytes());
        target.setDocumentoSha256(documento == null ? null : documento.sha256());

        // Collectors.toMap throws IllegalStateException if two stored items share a uuid, so the
        // stored items must have distinct ids.
        Map<UUID, ConsignacaoItemEntity> existentes = target.getItens()
                .stream()
                .collect(Collectors.toMap(ConsignacaoItemEntity::getUuid, Function.identity()));
        ArrayList<ConsignacaoItemEntity> itens = new ArrayList<>();
        // Items are rebuilt in source order. Example: stored X and Y with source Y and Z gives [Y
        // reused, Z new], and X drops out.
        source.itens().forEach(item -> {
            ConsignacaoItemEntity entity = existentes.getOrDefault(item.id(), new ConsignacaoItemEntity());
            // Every item, reused or new, is pointed at this revision and given the domain item's
            // id, which is how a new entity gets its id.
            entity.setRevisao(target);
            entity.setUuid(item.id());
            entity.setProdutoUuid(item.produtoId());
            entity.setCodigoProduto(item.codigoProduto());
            entity.setDescricao(item.descricao());
            entity.setVariante(item.variante());
            entity.setQuantidade(item.quantidade());
            entity.setRepasseUnitario(item.repasseUnitario());
            entity.setVendaSugerida(item.vendaSugerida());
            entity.setOrdem(item.ordem());
            itens.add(entity);
        });
        // The new list is built first, and the collection is then cleared and refilled, so the
        // same collection instance is kept and the lookups above still saw the old items.
        target.getItens().clear();
        target.getItens().addAll(itens);
    }
}
