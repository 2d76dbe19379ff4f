/*
 * Persists and queries product categories by translating between the domain CategoriaProduto and
 * its JPA entity, keyed by UUID rather than the numeric database id. Every method runs in a
 * transaction from the class-level annotation, and reads narrow it to read-only. A save updates an
 * existing row in place or builds a new one, and name lookups trim the input and ignore case. It
 * also counts the products that reference a category by scanning the comma-separated category ids
 * stored on each product.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.produto;

import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.CategoriaProdutoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.CategoriaProdutoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ProdutoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.CategoriaProdutoMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class CategoriaProdutoGatewayImpl implements CategoriaProdutoGateway {

  private final CategoriaProdutoRepository repository;
  private final ProdutoRepository produtoRepository;

  public CategoriaProdutoGatewayImpl(
      CategoriaProdutoRepository repository, ProdutoRepository produtoRepository) {
    this.repository = Objects.requireNonNull(repository);
    this.produtoRepository = produtoRepository;
  }

  @Override
  public CategoriaProduto save(CategoriaProduto categoria) {
    Objects.requireNonNull(categoria, "categoria é obrigatória");
    Objects.requireNonNull(categoria.id(), "categoria.id é obrigatório");

    // Looking up by UUID first means a second save of the same id updates the loaded row instead
    // of inserting a duplicate. The mapper builds a fresh entity only when no row exists.
    CategoriaProdutoEntity entity =
        repository
            .findByUuid(categoria.id())
            .map(existing -> updateExisting(existing, categoria))
            .orElseGet(() -> createNew(categoria));

    CategoriaProdutoEntity saved = repository.save(entity);
    return CategoriaProdutoMapper.toDomain(saved);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<CategoriaProduto> findById(UUID id) {
    Objects.requireNonNull(id, "id é obrigatório");
    return repository.findByUuid(id).map(CategoriaProdutoMapper::toDomain);
  }

  @Override
  @Transactional(readOnly = true)
  public List<CategoriaProduto> findAll() {
    return CategoriaProdutoMapper.toDomainList(repository.findAll());
  }

  @Override
  @Transactional(readOnly = true)
  public boolean existsByNome(String nome) {
    // Null or blank names never reach the query and are reported as not taken. The trim lets "
    // Vasos " match a stored "vasos" under the case-insensitive lookup.
    if (nome == null || nome.isBlank()) {
      return false;
    }
    return repository.existsByNomeIgnoreCase(nome.trim());
  }

  @Override
  public void deleteById(UUID id) {
    Objects.requireNonNull(id, "id é obrigatório");
    // Deleting an unknown id does nothing and raises no error, unlike the product gateway's
    // delete, which throws.
    repository.findByUuid(id).ifPresent(repository::delete);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<CategoriaProduto> findByNome(String nome) {
    // Null or blank names give an empty result without querying, mirroring existsByNome.
    if (nome == null || nome.isBlank()) {
      return Optional.empty();
    }
    return repository.findByNomeIgnoreCase(nome.trim()).map(CategoriaProdutoMapper::toDomain);
  }

  @Override
  @Transactional(readOnly = true)
  public int contarProdutosPorCategoria(UUID categoriaId) {
    Objects.requireNonNull(categoriaId, "categoriaId é obrigatório");
    String id = categoriaId.toString();
    // The repository query matches substrings, so confirm an exact id in the comma-separated list
    return (int)
        produtoRepository.findByCategoriasContaining(id).stream()
            .filter(p -> contemCategoria(p.getCategorias(), id))
            .count();
  }

  private CategoriaProdutoEntity createNew(CategoriaProduto categoria) {
    return CategoriaProdutoMapper.toEntity(categoria);
  }

  /**
   * Only the name is copied onto an existing row. Its database id and UUID stay as loaded, so no
   * other domain field can change a stored category.
   */
  private CategoriaProdutoEntity updateExisting(
      CategoriaProdutoEntity existing, CategoriaProduto categoria) {
    existing.setNome(categoria.nome());
    return existing;
  }

  /**
   * Splits the stored list on commas and trims each part, so "a1, b2" yields "a1" and "b2", and an
   * id matches only as a whole element. Null or blank lists match nothing.
   */
  private boolean contemCategoria(String categorias, String categoriaId) {
    if (categorias == null || categorias.isBlank()) {
      return false;
    }
    return Arrays.stream(categorias.split(","))
        .map(String::trim)
        .anyMatch(categoriaId::equals);
  }
}
