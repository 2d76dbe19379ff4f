/*
 * Writes and reads products by translating the domain Produto into a ProdutoEntity whose device,
 * packaging, filaments, accessories and calculation parameters are all referenced by UUID and
 * resolved through their own repositories. A save loads or creates the row, copies the scalar
 * fields, and resolves the device and the optional packaging. It then reconciles the three
 * association collections in place, so links that are unchanged keep their rows. Any UUID that
 * cannot be resolved raises IllegalArgumentException inside the write transaction, which Spring
 * rolls back on unchecked exceptions. Reads map entities back through ProdutoMapper.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.produto;

import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.AcessorioEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.DispositivoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.EmbalagemEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.FilamentoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ParametroCalculoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoAcessorioEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoFilamentoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoParametroEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.AcessorioRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.DispositivoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.EmbalagemRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.FilamentoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ParametroCalculoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ProdutoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.CategoriaProdutoMapper;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.ProdutoMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProdutoGatewayImpl implements ProdutoGateway {

  private final ProdutoRepository produtoRepository;
  private final DispositivoRepository dispositivoRepository;
  private final FilamentoRepository filamentoRepository;
  private final AcessorioRepository acessorioRepository;
  private final ParametroCalculoRepository parametroCalculoRepository;
  private final EmbalagemRepository embalagemRepository;

  public ProdutoGatewayImpl(
      ProdutoRepository produtoRepository,
      DispositivoRepository dispositivoRepository,
      FilamentoRepository filamentoRepository,
      AcessorioRepository acessorioRepository,
      ParametroCalculoRepository parametroCalculoRepository,
      EmbalagemRepository embalagemRepository) {
    this.produtoRepository = produtoRepository;
    this.dispositivoRepository = dispositivoRepository;
    this.filamentoRepository = filamentoRepository;
    this.acessorioRepository = acessorioRepository;
    this.parametroCalculoRepository = parametroCalculoRepository;
    this.embalagemRepository = embalagemRepository;
  }

  @Transactional
  @Override
  public Produto save(Produto p) {
    Objects.requireNonNull(p, "produto é obrigatório");
    Objects.requireNonNull(p.id(), "produto.id é obrigatório");

    // Only the numeric id is fetched first. For an existing product, getReferenceById returns a
    // proxy that the setters below load and modify, so its association collections are reconciled
    // rather than replaced.
    Integer id = produtoRepository.findIdByUuid(p.id()).orElse(null);
    ProdutoEntity entity;

    if (id == null) {
      // A new entity takes the domain UUID, so later saves and lookups find it by that UUID.
      entity = new ProdutoEntity();
      entity.setUuid(p.id());
    } else {
      entity = produtoRepository.getReferenceById(id);
    }

    entity.setModelo(p.modelo());
    entity.setQuantidadePorBandeja(p.quantidadePorBandeja());
    // The duration is stored as milliseconds; for example, 1h30m becomes 5400000.
    entity.setTempoImpressao(p.tempoImpressao().toMillis());
    entity.setPesoGramas(p.pesoGramas());
    entity.setMarkup(p.markup());
    entity.setMarkupAtacado(p.markupAtacado());
    // A missing suggested price is stored as null, not as zero.
    entity.setPrecoSugeridoVenda(
        p.precoSugeridoVenda() != null ? p.precoSugeridoVenda().valor() : null);
    // Category UUIDs are stored as one string built by the mapper. The category gateway counts
    // products by splitting that string on commas.
    entity.setCategorias(CategoriaProdutoMapper.format(p.categoriaIds()));

    // The device is mandatory, and an unknown device UUID aborts the save before any association
    // is touched. Only a reference is attached, so the device row itself is not loaded here.
    Integer dispId =
        dispositivoRepository
            .findIdByUuid(p.dispositivoId())
            .orElseThrow(
                () -> new IllegalArgumentException("Dispositivo não encontrado: " + p.dispositivoId()));
    entity.setDispositivoEntity(dispositivoRepository.getReferenceById(dispId));

    // Without packaging, the link is cleared and its quantity reset to 0, so a product that drops
    // its packaging keeps no stale count.
    if (Objects.nonNull(p.embalagem())) {
      EmbalagemEntity embalagemEntity =
          embalagemRepository
              .findByUuid(p.embalagem().id())
              .orElseThrow(
                  () -> new IllegalArgumentException("Embalagem não encontrada: " + p.embalagem().id()));
      entity.setEmbalagemEntity(embalagemEntity);
      entity.setEmbalagemQuantidade(p.quantidadeEmbalagem());
    } else {
      entity.setEmbalagemEntity(null);
      entity.setEmbalagemQuantidade(0);
    }

    // The sync steps run after the scalar fields and before the repository save, so the saved
    // entity carries the reconciled collections. Each step may throw and roll back the whole save.
    syncFilamentos(entity, p.filamentoIds());
    syncAcessorios(entity, p.acessorioQuantidade());
    syncParametros(entity, p.parametrosSelecionadosValor());

    ProdutoEntity saved = produtoRepository.save(entity);
    return ProdutoMapper.toDomain(saved);
  }

  @Transactional(readOnly = true)
  @Override
  public Optional<Produto> findById(UUID id) {
    Objects.requireNonNull(id, "id é obrigatório");
    // An absent product gives an empty Optional rather than an exception.
    return produtoRepository
        .findByUuidBase(id)
        .map(
            entity -> {
              // Touch the lazy collections so they load inside the transaction
              entity.getFilamentos().isEmpty();
              entity.getAcessorios().isEmpty();
              entity.getParametros().isEmpty();
              return ProdutoMapper.toDomain(entity);
            });
  }

  @Transactional(readOnly = true)
  @Override
  public List<Produto> findAll() {
    return produtoRepository.findAll().stream().map(ProdutoMapper::toDomain).toList();
  }

  @Transactional
  @Override
  public void deleteById(UUID id) {
    Objects.requireNonNull(id, "id é obrigatório");
    // Unlike findById, a missing UUID here is an error, so callers learn that nothing was deleted.
    ProdutoEntity entity =
        produtoRepository
            .findByUuid(id)
            .orElseThrow(() -> new IllegalArgumentException("Produto não encontrado: " + id));
    produtoRepository.delete(entity);
  }

  private Map<UUID, FilamentoEntity> getMapFilamentos(List<UUID> uuidList) {
    List<FilamentoEntity> filamentoEntityList = filamentoRepository.findAllByUuid(uuidList);
    return filamentoEntityList.stream()
        .collect(Collectors.toMap(FilamentoEntity::getUuid, Function.identity()));
  }

  private Map<UUID, AcessorioEntity> getMapAcessorios(Map<UUID, Integer> acessorioQuantidade) {
    if (acessorioQuantidade == null || acessorioQuantidade.isEmpty()) {
      return Map.of();
    }
    List<UUID> uuidList =
        acessorioQuantidade.keySet().stream().filter(Objects::nonNull).distinct().toList();
    List<AcessorioEntity> entities = acessorioRepository.findAllByUuidIn(uuidList);
    return entities.stream()
        .collect(Collectors.toMap(AcessorioEntity::getUuid, Function.identity(), (a, b) -> a));
  }

  private Map<UUID, ParametroCalculoEntity> getMapParametros(
      Map<UUID, BigDecimal> selecionadosValor) {
    if (selecionadosValor == null || selecionadosValor.isEmpty()) {
      return Map.of();
    }
    List<UUID> uuids = selecionadosValor.keySet().stream().filter(Objects::nonNull).distinct().toList();
    List<ParametroCalculoEntity> list = parametroCalculoRepository.findAllByUuidIn(uuids);
    return list.stream()
        .collect(Collectors.toMap(ParametroCalculoEntity::getUuid, Function.identity(), (a, b) -> a));
  }

  private record DependenciasProdutoImpressao(
      Map<UUID, FilamentoEntity> filamentos,
      Map<UUID, AcessorioEntity> acessorios,
      Map<UUID, ParametroCalculoEntity> parametros) {}

  private DependenciasProdutoImpressao carregarDependencias(Produto produto) {
    Map<UUID, FilamentoEntity> filamentos = getMapFilamentos(nullSafeList(produto.filamentoIds()));
    Map<UUID, AcessorioEntity> acessorios = getMapAcessorios(nullSafeMap(produto.acessorioQuantidade()));
    Map<UUID, ParametroCalculoEntity> parametros = getMapParametros(produto.parametrosSelecionadosValor());
    return new DependenciasProdutoImpressao(filamentos, acessorios, parametros);
  }

  private ProdutoEntity updateExisting(
      ProdutoEntity existing,
      Produto produto,
      DispositivoEntity dispositivo,
      DependenciasProdutoImpressao deps) {
    ProdutoMapper.copyToEntity(
        produto, existing, dispositivo, deps.filamentos(), deps.acessorios(), deps.parametros());
    return existing;
  }

  private static <T> List<T> nullSafeList(List<T> list) {
    return list == null ? List.of() : list;
  }

  private static <K, V> Map<K, V> nullSafeMap(Map<K, V> map) {
    return map == null ? Map.of() : map;
  }

  /**
   * Reconciles filament links with the requested UUIDs. Links to filaments that were not requested
   * are removed, requested filaments already linked are left alone, and only missing ones are
   * added. For example, existing {A,B} with request [B,C] ends as {B,C}, with B's row untouched.
   */
  private void syncFilamentos(ProdutoEntity produto, List<UUID> filamentoUuids) {
    // The LinkedHashSet drops duplicate UUIDs while keeping request order, so [A,A] asks for one
    // link. A null list means every link is removed.
    Set<UUID> ids = filamentoUuids == null ? Set.of() : new LinkedHashSet<>(filamentoUuids);
    // The snapshot is taken before the removal. When links repeat a filament, the first one is
    // kept as the map value.
    Map<UUID, ProdutoFilamentoEntity> existentes =
        produto.getFilamentos().stream()
            .collect(
                Collectors.toMap(
                    item -> item.getFilamento().getUuid(),
                    Function.identity(),
                    (primeiro, ignorado) -> primeiro));

    produto.getFilamentos().removeIf(item -> !ids.contains(item.getFilamento().getUuid()));

    // With nothing requested, the removal above has already cleared every link, so no lookup is
    // needed.
    if (ids.isEmpty()) {
      return;
    }

    List<FilamentoEntity> filamentos = filamentoRepository.findAllByUuid(new ArrayList<>(ids));
    // Getting fewer rows than distinct requested UUIDs is treated as an unknown filament.
    // Comparing against the de-duplicated set keeps repeated ids in the request from causing a
    // failure.
    if (filamentos.size() != ids.size()) {
      throw new IllegalArgumentException("Um ou mais filamentos não encontrados.");
    }
    Map<UUID, FilamentoEntity> byUuid =
        filamentos.stream().collect(Collectors.toMap(FilamentoEntity::getUuid, f -> f));

    for (UUID uuid : ids) {
      // Filaments that are already linked keep their existing row. They are still in the snapshot
      // because they survived the removal.
      if (existentes.containsKey(uuid)) {
        continue;
      }
      FilamentoEntity filamentoEntity = byUuid.get(uuid);
      ProdutoFilamentoEntity produtoFilamentoEntity = new ProdutoFilamentoEntity();
      produtoFilamentoEntity.setProduto(produto);
      produtoFilamentoEntity.setFilamento(filamentoEntity);
      produto.getFilamentos().add(produtoFilamentoEntity);
    }
  }

  /**
   * Works like the filament sync, but keyed by accessory UUID with a quantity. Entries with a null
   * key, a null quantity or a quantity of 0 or less are dropped, which removes that link. For
   * example, existing {A:1,B:2} with request {A:3,B:0,C:1} ends with A updated to 3, B removed and
   * C added with 1.
   */
  private void syncAcessorios(ProdutoEntity produto, Map<UUID, Integer> acessorioQtd) {
    Map<UUID, Integer> map = acessorioQtd == null ? Map.of() : acessorioQtd;
    // Keys come from a map and values are non-null after filtering, so toMap meets neither
    // duplicate keys nor null values.
    Map<UUID, Integer> efetivos =
        map.entrySet().stream()
            .filter(e -> e.getKey() != null)
            .filter(e -> e.getValue() != null && e.getValue() > 0)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    Map<UUID, ProdutoAcessorioEntity> existentes =
        produto.getAcessorios().stream()
            .collect(
                Collectors.toMap(
                    item -> item.getAcessorio().getUuid(),
                    Function.identity(),
                    (primeiro, ignorado) -> primeiro));

    produto.getAcessorios().removeIf(item -> !efetivos.containsKey(item.getAcessorio().getUuid()));

    if (efetivos.isEmpty()) {
      return;
    }

    List<UUID> uuids = new ArrayList<>(efetivos.keySet());
    List<AcessorioEntity> acessorios = acessorioRepository.findAllByUuidIn(uuids);
    // The count is checked against the filtered entries, so accessories dropped for a zero
    // quantity are never looked up.
    if (acessorios.size() != efetivos.size()) {
      throw new IllegalArgumentException("Um ou mais acessórios não encontrados.");
    }
    Map<UUID, AcessorioEntity> byUuid =
        acessorios.stream().collect(Collectors.toMap(AcessorioEntity::getUuid, a -> a));

    for (Map.Entry<UUID, Integer> e : efetivos.entrySet()) {
      ProdutoAcessorioEntity existente = existentes.get(e.getKey());
      // An existing link is updated in place rather than recreated, so it keeps its row.
      if (existente != null) {
        existente.setQuantidade(e.getValue());
        continue;
      }
      AcessorioEntity acessorioEntity = byUuid.get(e.getKey());
      ProdutoAcessorioEntity produtoAcessorioEntity = new ProdutoAcessorioEntity();
      produtoAcessorioEntity.setProduto(produto);
      produtoAcessorioEntity.setAcessorio(acessorioEntity);
      produtoAcessorioEntity.setQuantidade(e.getValue());
      produto.getAcessorios().add(produtoAcessorioEntity);
    }
  }

  /**
   * Follows the same flow as the accessory sync, keyed by calculation parameter with the value
   * used. Only strictly positive values survive; the check uses signum, so 0.00 counts as zero.
   * Any other value removes the link.
   */
  private void syncParametros(ProdutoEntity produto, Map<UUID, BigDecimal> parametrosSelecionadosValor) {
    Map<UUID, BigDecimal> map =
        parametrosSelecionadosValor == null ? Map.of() : parametrosSelecionadosValor;
    Map<UUID, BigDecimal> efetivos =
        map.entrySet().stream()
            .filter(e -> e.getKey() != null)
            .filter(e -> e.getValue() != null && e.getValue().signum() > 0)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    Map<UUID, ProdutoParametroEntity> existentes =
        produto.getParametros().stream()
            .collect(
                Collectors.toMap(
                    item -> item.getParametro().getUuid(),
                    Function.identity(),
                    (primeiro, ignorado) -> primeiro));

    produto.getParametros().removeIf(item -> !efetivos.containsKey(item.getParametro().getUuid()));

    if (efetivos.isEmpty()) {
      return;
    }

    List<UUID> uuids = new ArrayList<>(efetivos.keySet());
    List<ParametroCalculoEntity> params = parametroCalculoRepository.findAllByUuidIn(uuids);
    // A parameter UUID that resolves to no row aborts the save.
    if (params.size() != efetivos.size()) {
      throw new IllegalArgumentException("Um ou mais parâmetros não encontrados.");
    }
    Map<UUID, ParametroCalculoEntity> byUuid =
        params.stream().collect(Collectors.toMap(ParametroCalculoEntity::getUuid, x -> x));

    for (Map.Entry<UUID, BigDecimal> e : efetivos.entrySet()) {
      ProdutoParametroEntity existente = existentes.get(e.getKey());
      if (existente != null) {
        // Updates the stored value on the kept link, for example from 1.5 to 2.0, without creating
        // a new row.
        existente.setValorUtilizado(e.getValue());
        continue;
      }
      ParametroCalculoEntity param = byUuid.get(e.getKey());
      ProdutoParametroEntity produtoParametroEntity = new ProdutoParametroEntity();
      produtoParametroEntity.setProduto(produto);
      produtoParametroEntity.setParametro(param);
      produtoParametroEntity.setValorUtilizado(e.getValue());
      produto.getParametros().add(produtoParametroEntity);
    }
  }
}
