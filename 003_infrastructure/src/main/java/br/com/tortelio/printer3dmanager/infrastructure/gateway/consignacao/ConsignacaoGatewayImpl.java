/*
 * Stores each consignment as a root row plus one row per revision, using two Spring Data
 * repositories, and hands out sequential numbers per year. salvar finds or creates the root row
 * for consignacaoId, then updates or inserts the revision row keyed by the revision's own id. It
 * then reloads that row through findCompletaByUuid, so callers get the stored state. Reads go only
 * through the revision repository.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ConsignacaoGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ConsignacaoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ConsignacaoRevisaoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ConsignacaoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ConsignacaoRevisaoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.ConsignacaoMapper;

import java.time.Year;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConsignacaoGatewayImpl implements ConsignacaoGateway {

    private final ConsignacaoRepository consignacoes;
    private final ConsignacaoRevisaoRepository revisoes;

    public ConsignacaoGatewayImpl(ConsignacaoRepository consignacoes,
                                  ConsignacaoRevisaoRepository revisoes) {
        this.consignacoes = Objects.requireNonNull(consignacoes);
        this.revisoes = Objects.requireNonNull(revisoes);
    }

    @Override
    @Transactional
    public Consignacao salvar(Consignacao consignacao) {
        // The root is flushed right away so it exists before the revision is linked to it. numero
        // is set only on creation, so later revisions never change the root's number.
        ConsignacaoEntity raiz = consignacoes.findByUuid(consignacao.consignacaoId())
                .orElseGet(() -> {
                    ConsignacaoEntity nova = new ConsignacaoEntity();
                    nova.setUuid(consignacao.consignacaoId());
                    nova.setNumero(consignacao.numero());
                    return consignacoes.saveAndFlush(nova);
                });

        // A known revision id updates that row, and an unknown id yields a fresh entity that the
        // mapper fills in.
        ConsignacaoRevisaoEntity revisao = revisoes.findByUuid(consignacao.id())
                .orElseGet(ConsignacaoRevisaoEntity::new);
        ConsignacaoMapper.copyToEntity(consignacao, revisao, raiz);
        ConsignacaoRevisaoEntity salva = revisoes.saveAndFlush(revisao);

        // orElseThrow relies on the row flushed just above being visible within this same
        // transaction.
        return revisoes.findCompletaByUuid(salva.getUuid()).map(ConsignacaoMapper::toDomain)
                .orElseThrow();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Consignacao> buscarPorId(UUID id) {
        return revisoes.findCompletaByUuid(id).map(ConsignacaoMapper::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Consignacao> listar() {
        return revisoes.findAllCompletas().stream().map(ConsignacaoMapper::toDomain).toList();
    }

    @Override
    @Transactional(readOnly = true)
    public String proximoNumero() {
        String prefixo = "CONS-" + Year.now().getValue() + "-";
        // The highest number is picked by string order, which matches numeric order because the
        // suffix is zero-padded to six digits. For example, a latest number of prefixo + "000041"
        // yields 41, so the next is prefixo + "000042". With no number yet this year, the result
        // is prefixo + "000001".
        int ultimo = consignacoes.findTopByNumeroStartingWithOrderByNumeroDesc(prefixo)
                .map(ConsignacaoEntity::getNumero)
                .map(numero -> numero.substring(prefixo.length()))
                .map(Integer::parseInt)
                .orElse(0);
        return prefixo + String.format("%06d", ultimo + 1);
    }
}
