package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.calculo.PrecoSugeridoVenda;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.AcessorioEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.DispositivoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.EmbalagemEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.FilamentoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ParametroCalculoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoAcessorioEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoFilamentoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoParametroEntity;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public final class ProdutoMapper {

    private ProdutoMapper() {
        // construtor privado para impedir instanciação
    }

    /**
     * Monta ProdutoEntity já com os filhos (join tables) montados.
     */
    public static ProdutoEntity toEntity(
            Produto produto,
            DispositivoEntity dispositivoEntity,
            Map<UUID, FilamentoEntity> filamentosById,
            Map<UUID, AcessorioEntity> acessoriosById,
            Map<UUID, ParametroCalculoEntity> paramsById,
            EmbalagemEntity embalagemEntity,
            int quantidadeEmbalagem
    ) {
        // Only the product and the device are mandatory. A null embalagemEntity is stored as it
        // is, and a null print time, weight or markup becomes zero through the helpers below.
        Objects.requireNonNull(produto, "produto domínio é obrigatório");
        Objects.requireNonNull(dispositivoEntity, "dispositivoEntity é obrigatório");

        // The domain id goes straight into the constructor. precoSugeridoVenda is unwrapped to its
        // raw value and stays null when absent.
        ProdutoEntity e = new ProdutoEntity(
                produto.id(),
                produto.modelo(),
                formatCategoriaIds(produto.categoriaIds()),
                produto.quantidadePorBandeja(),
                toMillis(produto.tempoImpressao()),
                safeInt(produto.pesoGramas()),
                safeFloat(produto.markup()),
                safeFloat(produto.markupAtacado()),
                dispositivoEntity,
                embalagemEntity,
                quantidadeEmbalagem,
                produto.precoSugeridoVenda() != null ? produto.precoSugeridoVenda().valor() : null
        );

        // Children are attached after construction because each join row needs a reference back to
        // the entity e.
        replaceChildren(e, produto, filamentosById, acessoriosById, paramsById);
        return e;
    }

    /**
     * Update em entidade existente.
     * Substitui filhos e atualiza colunas simples.
     */
    public static void copyToEntity(
            Produto d,
            ProdutoEntity e,
            DispositivoEntity dispositivoEntity,
            Map<UUID, FilamentoEntity> filamentosById,
            Map<UUID, AcessorioEntity> acessoriosById,
            Map<UUID, ParametroCalculoEntity> paramsById
    ) {
        // Unlike toEntity, this leaves the id, the packaging and the packaging quantity as they
        // are on e. Only the listed columns and the three child collections change.
        Objects.requireNonNull(d, "produto domínio é obrigatório");
        Objects.requireNonNull(e, "produtoEntity é obrigatório");
        Objects.requireNonNull(dispositivoEntity, "dispositivoEntity é obrigatório");

        e.setModelo(d.modelo());
        e.setCategorias(formatCategoriaIds(d.categoriaIds()));
        e.setQuantidadePorBandeja(d.quantidadePorBandeja());
        e.setTempoImpressao(toMillis(d.tempoImpressao()));
        e.setPesoGramas(safeInt(d.pesoGramas()));
        e.setMarkup(safeFloat(d.markup()));
        e.setMarkupAtacado(safeFloat(d.markupAtacado()));
        e.setDispositivoEntity(dispositivoEntity);
        e.setPrecoSugeridoVenda(d.precoSugeridoVenda() != null ? d.precoSugeridoVenda().valor() : null);

        replaceChildren(e, d, filamentosById, acessoriosById, paramsById);
    }

    /**
     * ensureCollections runs first so that the sync methods can clear and add without null checks.
     * Every sync discards the existing join rows and creates new ones, so no join entity survives
     * an update.
     */
    private static void replaceChildren(
            ProdutoEntity produto,
            Produto d,
            Map<UUID, FilamentoEntity> filamentosById,
            Map<UUID, AcessorioEntity> acessoriosById,
            Map<UUID, ParametroCalculoEntity> paramsById
    ) {
        ensureCollections(produto);

        // ----------------------------------------
        // FILAMENTOS
        // ----------------------------------------
        syncFilamentos(produto, d, filamentosById);

        // ----------------------------------------
        // ACESSORIOS
        // ----------------------------------------
        syncAcessorios(produto, d, acessoriosById);

        // ----------------------------------------
        // PARAMETROS
        // ----------------------------------------
        syncParametros(produto, d, paramsById);
    }

    private static void syncFilamentos(ProdutoEntity produto, Produto d, Map<UUID, FilamentoEntity> filamentosById) {
        produto.getFilamentos().clear();

        // A null or empty list leaves the product with no filaments after the clear above. Null
        // entries are skipped, and a repeated id produces one join row per occurrence.
        List<UUID> ids = d.filamentoIds();
        if (ids == null || ids.isEmpty()) return;

        for (UUID fid : ids) {
            if (fid == null) continue;

            // An id missing from the supplied map throws IllegalArgumentException.
            FilamentoEntity filEntity = requireFromMap(filamentosById, fid, "FilamentoEntity");
            ProdutoFilamentoEntity pf = new ProdutoFilamentoEntity();
            pf.setProduto(produto);
            pf.setFilamento(filEntity);
            produto.getFilamentos().add(pf);
        }
    }

    private static void syncAcessorios(ProdutoEntity produto, Produto d, Map<UUID, AcessorioEntity> acessoriosById) {
        produto.getAcessorios().clear();

        // Entries with a null id, or with a null, zero or negative quantity, are skipped silently.
        // For example, {A=2, B=0} yields a single row for A with quantidade 2.
        Map<UUID, Integer> qtdMap = d.acessorioQuantidade();
        if (qtdMap == null || qtdMap.isEmpty()) return;

        for (Map.Entry<UUID, Integer> entry : qtdMap.entrySet()) {
            UUID aid = entry.getKey();
            Integer qtd = entry.getValue();

            if (aid == null || qtd == null || qtd <= 0) continue;

            AcessorioEntity accEntity = requireFromMap(acessoriosById, aid, "AcessorioEntity");
            ProdutoAcessorioEntity pa = new ProdutoAcessorioEntity();
            pa.setProduto(produto);
            pa.setAcessorio(accEntity);
            pa.setQuantidade(qtd);
            produto.getAcessorios().add(pa);
        }
    }

    private static void syncParametros(
            ProdutoEntity produtoEntity,
            Produto produto,
            Map<UUID, ParametroCalculoEntity> paramsById) {

        produtoEntity.getParametros().clear();

        Map<UUID, BigDecimal> selecionados = produto.parametrosSelecionadosValor();
        if (selecionados == null || selecionados.isEmpty()) return;

        for (Map.Entry<UUID, BigDecimal> entry : selecionados.entrySet()) {
            UUID pid = entry.getKey();
            BigDecimal valor = entry.getValue();

            // Null ids are skipped, as with the other collections.
            if (pid == null) continue;

            // Unlike accessories, a bad value here is rejected instead of skipped: null or
            // non-positive throws IllegalArgumentException. This check runs before the map lookup,
            // so such an entry reports the value error even if its id is also unknown.
            if (valor == null) {
                throw new IllegalArgumentException("Parâmetro selecionado sem valorUtilizado (id=" + pid + ")");
            }
            if (valor.signum() <= 0) {
                throw new IllegalArgumentException("Parâmetro selecionado com valorUtilizado inválido (<=0) (id=" + pid + ")");
            }

            ParametroCalculoEntity pEntity = requireFromMap(paramsById, pid, "ParametroCalculoEntity");

            ProdutoParametroEntity pp = new ProdutoParametroEntity();
            pp.setProduto(produtoEntity);
            pp.setParametro(pEntity);
            pp.setValorUtilizado(valor);

            produtoEntity.getParametros().add(pp);
        }
    }

    public static Produto toDomain(ProdutoEntity entity) {
        if (entity == null) return null;

        // Category ids are read from one comma-separated column; see parseCategoriaIds.
        List<UUID> categoriaIds = parseCategoriaIds(entity.getCategorias());

        // Join rows whose filament reference is null are dropped. The order follows the stored
        // collection, and duplicates are kept.
        List<UUID> filamentoIds = entity.getFilamentos() == null
                ? List.of()
                : entity.getFilamentos().stream()
                .map(pf -> pf.getFilamento() != null ? pf.getFilamento().getUuid() : null)
                .filter(Objects::nonNull)
                .toList();

        // Rows for the same accessory are merged by summing their quantities, so two rows with 2
        // and 3 become 5. LinkedHashMap keeps first-seen order.
        Map<UUID, Integer> acessorioQuantidade = entity.getAcessorios() == null
                ? Map.of()
                : entity.getAcessorios().stream()
                .filter(pa -> pa.getAcessorio() != null && pa.getAcessorio().getUuid() != null)
                .collect(Collectors.toMap(
                        pa -> pa.getAcessorio().getUuid(),
                        ProdutoAcessorioEntity::getQuantidade,
                        Integer::sum,
                        LinkedHashMap::new
                ));

        // For a repeated parameter the later row wins. A row with a null valorUtilizado aborts the
        // whole conversion through requireValorUtilizado.
        Map<UUID, BigDecimal> parametrosSelecionados = entity.getParametros() == null
                ? Map.of()
                : entity.getParametros().stream()
                .filter(pp -> pp.getParametro() != null && pp.getParametro().getUuid() != null)
                .collect(Collectors.toMap(
                        pp -> pp.getParametro().getUuid(),
                        ProdutoMapper::requireValorUtilizado,
                        (a, b) -> b,
                        LinkedHashMap::new
                ));

        // A domain Embalagem is built from the packaging columns only when the entity has a
        // packaging.
        Embalagem embalagem = entity.getEmbalagemEntity() == null ? null : new Embalagem(
                entity.getEmbalagemEntity().getUuid(),
                entity.getEmbalagemEntity().getDescricao(),
                entity.getEmbalagemEntity().getValor(),
                entity.getEmbalagemEntity().getLarguraMilimetros(),
                entity.getEmbalagemEntity().getAlturaMilimetros(),
                entity.getEmbalagemEntity().getComprimentoMilimetros(),
                entity.getEmbalagemEntity().getMaterial(),
                entity.getEmbalagemEntity().isSituacao()
        );

        // fromMillis turns a stored 0 back into Duration.ZERO, so a product saved with no print
        // time reads back as zero rather than null.
        return new Produto(
                entity.getUuid(),
                entity.getModelo(),
                fromMillis(entity.getTempoImpressao()),
                entity.getPesoGramas(),
                entity.getCreatedAt(),
                categoriaIds,
                filamentoIds,
                acessorioQuantidade,
                parametrosSelecionados,
                entity.getMarkup(),
                entity.getMarkupAtacado(),
                entity.getDispositivoEntity() != null ? entity.getDispositivoEntity().getUuid() : null,
                entity.getQuantidadePorBandeja(),
                List.of(), // anexos não carregam
                embalagem,
                entity.getEmbalagemQuantidade(),
                entity.getPrecoSugeridoVenda() != null
                        ? PrecoSugeridoVenda.de(entity.getPrecoSugeridoVenda())
                        : null
        );
    }

    // ========= helpers =========

    private static void ensureCollections(ProdutoEntity e) {
        // Replaces any null collection with an empty list, including arquivos, which none of the
        // sync methods here modify.
        if (e.getFilamentos()   == null) e.setFilamentos(new ArrayList<>());
        if (e.getAcessorios()   == null) e.setAcessorios(new ArrayList<>());
        if (e.getParametros()   == null) e.setParametros(new ArrayList<>());
        if (e.getArquivos()     == null) e.setArquivos(new ArrayList<>());
    }

    private static BigDecimal requireValorUtilizado(ProdutoParametroEntity pp) {
        BigDecimal v = pp.getValorUtilizado();
        if (v == null) {
            throw new IllegalStateException(
                    "ProdutoParametroEntity.valorUtilizado está null para parametro=" +
                            String.valueOf(pp.getParametro() != null ? pp.getParametro().getUuid() : null)
            );
        }
        return v;
    }

    /**
     * A null Duration is stored as 0 milliseconds; Duration.toMillis throws ArithmeticException if
     * the value overflows a long.
     */
    private static Long toMillis(Duration d) {
        return (d == null) ? 0L : d.toMillis();
    }

    /**
     * Both null and non-positive values map to Duration.ZERO, so a negative stored value is not
     * reproduced.
     */
    private static Duration fromMillis(Long millis) {
        return (millis == null || millis <= 0L) ? Duration.ZERO : Duration.ofMillis(millis);
    }

    /**
     * safeInt and safeFloat turn a missing value into zero for the primitive entity columns.
     */
    private static int safeInt(Integer v) {
        return v == null ? 0 : v;
    }

    private static float safeFloat(Float v) {
        return v == null ? 0f : v;
    }

    /**
     * A missing map and a missing entry both throw IllegalArgumentException, with separate
     * messages that carry the label and the id.
     */
    private static <T> T requireFromMap(Map<UUID, T> map, UUID id, String label) {
        if (map == null) {
            throw new IllegalArgumentException(label + " map não pode ser null (id=" + id + ")");
        }
        T v = map.get(id);
        if (v == null) {
            throw new IllegalArgumentException(label + " não encontrado para id=" + id);
        }
        return v;
    }

    private static String formatCategoriaIds(List<UUID> categoriaIds) {
        // A null or empty list is stored as an empty string, which parseCategoriaIds reads back as
        // an empty list. Otherwise null ids are dropped and duplicates removed keeping the first
        // occurrence, so [A, null, B, A] is written as "A,B", with each UUID in its standard
        // string form.
        if (categoriaIds == null || categoriaIds.isEmpty()) return "";

        // serialização estável
        return categoriaIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .map(UUID::toString)
                .collect(Collectors.joining(","));
    }

    /**
     * Splits on commas, trims, skips blank pieces and removes duplicates, so " A , ,B" gives [A,
     * B]. A piece that is not a valid UUID makes UUID.fromString throw IllegalArgumentException.
     */
    private static List<UUID> parseCategoriaIds(String categorias) {
        if (categorias == null || categorias.isBlank()) return List.of();

        return Arrays.stream(categorias.split(","))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .map(UUID::fromString)
                .distinct()
                .toList();
    }
}
