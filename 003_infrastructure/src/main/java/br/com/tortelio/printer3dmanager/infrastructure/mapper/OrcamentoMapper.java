package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.orcamento.ClienteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.EmitenteOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.ItemOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.Orcamento;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.OrcamentoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.OrcamentoItemEntity;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class OrcamentoMapper {

    private OrcamentoMapper() {
    }

    /**
     * Expects a non-null entity whose item list is non-null. Each item goes through the private
     * overload below, and the item list built by Stream.toList is unmodifiable. The audit
     * timestamps are read straight from the entity.
     */
    public static Orcamento toDomain(OrcamentoEntity entity) {
        return new Orcamento(
                entity.getUuid(),
                entity.getNumero(),
                entity.getDataCriacao(),
                new ClienteOrcamento(
                        entity.getClienteUuid(),
                        entity.getClienteNome(),
                        entity.getClienteContato(),
                        entity.getClienteDocumento()
                ),
                new EmitenteOrcamento(
                        entity.getEmitenteNome(),
                        entity.getEmitenteContato(),
                        entity.getEmitenteLogo()
                ),
                entity.getDescricao(),
                entity.getPrazoEntrega(),
                entity.getCondicoesObservacoes(),
                new DadosPagamentoDocumento(
                        entity.getPagamentoFavorecido(),
                        entity.getPagamentoMeio(),
                        entity.getPagamentoIdentificador(),
                        entity.getPagamentoPayload(),
                        entity.getPagamentoQr(),
                        entity.getPagamentoQrMime(),
                        entity.isPagamentoFavorecidoConfirmado()
                ),
                entity.getItens().stream()
                        .map(OrcamentoMapper::toDomain)
                        .toList(),
                entity.getCreatedAt(),
                entity.getUpdatedAt()
        );
    }

    /**
     * Maps one item row field for field; the owning entity reference is not carried into the
     * domain item.
     */
    private static ItemOrcamento toDomain(OrcamentoItemEntity item) {
        return new ItemOrcamento(
                item.getUuid(),
                item.getTipo(),
                item.getProdutoUuid(),
                item.getDescricao(),
                item.getQuantidade(),
                item.getPrecoUnitario(),
                item.getImagemReferencia()
        );
    }

    /**
     * Writes every scalar field of source onto target and then rebuilds target's item list. The
     * entity's createdAt and updatedAt are not set here.
     */
    public static void copyToEntity(Orcamento source, OrcamentoEntity target) {
        // The identifier is assigned only when target has none, so an already persisted entity
        // keeps its stored UUID even if source.id() differs.
        if (target.getUuid() == null) {
            target.setUuid(source.id());
        }
        target.setNumero(source.numero());
        target.setDataCriacao(source.dataCriacao());
        target.setClienteUuid(source.cliente().clienteId());
        target.setClienteNome(source.cliente().nome());
        target.setClienteContato(source.cliente().contato());
        target.setClienteDocumento(source.cliente().documento());
        target.setEmitenteNome(source.emitente().nome());
        target.setEmitenteContato(source.emitente().contato());
        target.setEmitenteLogo(source.emitente().logoReferencia());
        target.setDescricao(source.descricao());
        target.setPrazoEntrega(source.prazoEntrega());
        target.setCondicoesObservacoes(source.condicoesObservacoes());
        target.setPagamentoFavorecido(source.pagamento().favorecido());
        target.setPagamentoMeio(source.pagamento().meio());
        target.setPagamentoIdentificador(source.pagamento().identificador());
        target.setPagamentoPayload(source.pagamento().payload());
        target.setPagamentoQr(source.pagamento().imagemQr());
        target.setPagamentoQrMime(source.pagamento().mimeType());
        target.setPagamentoFavorecidoConfirmado(source.pagamento().favorecidoConfirmado());

        // update filhos (sem quebrar referências)
        Map<UUID, OrcamentoItemEntity> existentes = target.getItens().stream()
                .collect(Collectors.toMap(OrcamentoItemEntity::getUuid, Function.identity()));

        var atualizados = new ArrayList<OrcamentoItemEntity>();

        source.itens().forEach(item -> {
            // Items with an unknown id get a new entity. For example, with existing ids {A, B} and
            // source items [B, C], B's entity is reused and refreshed, C is created, and A is left
            // out of the result.
            var entity = existentes.getOrDefault(item.id(), new OrcamentoItemEntity());
            // The back-reference is set on every item, reused ones included, so each child points
            // at this target.
            entity.setOrcamento(target);
            entity.setUuid(item.id());
            entity.setTipo(item.tipo());
            entity.setProdutoUuid(item.produtoId());
            entity.setDescricao(item.descricao());
            entity.setQuantidade(item.quantidade());
            entity.setPrecoUnitario(item.precoUnitario());
            entity.setImagemReferencia(item.imagemReferencia());
            atualizados.add(entity);
        });

        // Clearing and refilling the same list object keeps the collection instance the entity
        // already holds, rather than assigning a new one. The final order follows source.itens(),
        // and children absent from source are no longer in the list.
        target.getItens().clear();
        target.getItens().addAll(atualizados);
    }
}
