/*
 * Stores a product's images and 3MF project as files under the storage folder (AppStoragePaths:
 * produtos/<uuid>/imagens/<stored name> and produtos/<uuid>/impressao/print.3mf), with one
 * produto_arquivo row per file holding its names, type, size and path relative to the storage
 * folder. A row counts as the 3MF when one of its names ends in .3mf, as the repository's queries
 * decide; every other row is an image. A 3MF already present is replaced only when substituir is
 * true.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.produto;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoCategoria;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;
import br.com.tortelio.printer3dmanager.infrastructure.config.AppStoragePaths;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoArquivoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ProdutoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ProdutoArquivoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.ProdutoRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProdutoArquivosGatewayImpl implements ProdutoArquivosGateway {

    private final ProdutoArquivoRepository arquivos;
    private final ProdutoRepository produtos;
    private final AppStoragePaths paths;

    public ProdutoArquivosGatewayImpl(ProdutoArquivoRepository arquivos, ProdutoRepository produtos, AppStoragePaths paths) {
        this.arquivos = Objects.requireNonNull(arquivos, "arquivos é obrigatório");
        this.produtos = Objects.requireNonNull(produtos, "produtos é obrigatório");
        this.paths = Objects.requireNonNull(paths, "paths é obrigatório");
    }

    @Override
    @Transactional(readOnly = true)
    public int contarImagens(UUID produtoId) {
        // Counts through listarImagens, so the 3MF row is excluded from the count.
        return listarImagens(produtoId).size();
    }

    @Override
    @Transactional
    public List<ArquivoSalvo> salvarImagens(UUID produtoId, List<NovoArquivo> novosArquivos) {
        ProdutoEntity produto = produto(produtoId);
        List<ArquivoSalvo> salvos = new ArrayList<>();
        for (NovoArquivo novo : novosArquivos) {
            // The file on disk takes the stored name; the original name is kept only in the row. A
            // file already at that path is overwritten.
            Path destino = paths.imagensDir(produtoId).resolve(novo.nomeArmazenado());
            copiar(novo.upload().path(), destino);
            salvos.add(registrar(produto, novo.upload().nomeOriginal(), novo.nomeArmazenado(),
                    novo.upload().contentType(), destino));
        }
        return salvos;
    }

    @Override
    @Transactional
    public ArquivoSalvo salvarOuSubstituir3mf(UUID produtoId, NovoArquivo novoArquivo, boolean substituir) {
        ProdutoEntity produto = produto(produtoId);
        Optional<ProdutoArquivoEntity> atual = arquivos.find3mfByProdutoUuid(produtoId);
        if (atual.isPresent()) {
            // Without substituir an existing 3MF is an error and nothing is changed.
            if (!substituir) {
                throw new IllegalStateException("O produto já possui um arquivo .3mf.");
            }
            arquivos.delete(atual.get());
            // Flushing sends the DELETE now, so the old row is gone from the database before the
            // new row's INSERT, whatever order the provider would otherwise use at commit.
            arquivos.flush();
        }
        // The path is always print.3mf whatever the upload's name, so the copy overwrites the
        // previous file and no separate delete of it is needed.
        Path destino = paths.print3mf(produtoId);
        copiar(novoArquivo.upload().path(), destino);
        // The row counts as the 3MF only if nomeArmazenado or the original name ends in .3mf;
        // otherwise listarImagens would show it as an image.
        return registrar(produto, novoArquivo.upload().nomeOriginal(), novoArquivo.nomeArmazenado(),
                novoArquivo.upload().contentType(), destino);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ArquivoSalvo> listarImagens(UUID produtoId) {
        // Sorting by entity id gives a fixed order regardless of the order the query returns.
        return arquivos.findAllByProdutoUuid(produtoId).stream()
                .filter(a -> !e3mf(a))
                .sorted(Comparator.comparing(ProdutoArquivoEntity::getId))
                .map(this::paraDominio)
                .toList();
    }

    @Override
    @Transactional
    public void removerImagem(UUID produtoId, String nomeArmazenado) {
        ProdutoEntity produto = produto(produtoId);
        // The row is matched by the product's database id and the stored name; the file is then
        // deleted if present, with no error when it is already gone.
        arquivos.deleteByProdutoIdAndNomeArmazenado(produto.getId(), nomeArmazenado);
        apagar(paths.imagensDir(produtoId).resolve(nomeArmazenado));
    }

    @Override
    @Transactional
    public void removerArquivosProduto(UUID produtoId) {
        // No product lookup here: an unknown id finds no rows and no folder, so nothing happens.
        arquivos.deleteAll(arquivos.findAllByProdutoUuid(produtoId));
        Path pasta = paths.produtoDir(produtoId);
        if (Files.exists(pasta)) {
            try (Stream<Path> conteudo = Files.walk(pasta)) {
                // Files.walk lists a folder before its contents; reverse order puts every child
                // before its parent, so each folder is empty when deleted. An UncheckedIOException
                // from apagar leaves the stream as is, not through this catch.
                conteudo.sorted(Comparator.reverseOrder()).forEach(ProdutoArquivosGatewayImpl::apagar);
            } catch (IOException e) {
                throw new UncheckedIOException("Falha ao remover os arquivos do produto", e);
            }
        }
    }

    @Override
    @Transactional
    public void remover3mf(UUID produtoId) {
        // Removes the 3MF row by query, then the file at its fixed path, if present.
        arquivos.delete3mfByProdutoUuid(produtoId);
        apagar(paths.print3mf(produtoId));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ArquivoSalvo> obter3mf(UUID produtoId) {
        return arquivos.find3mfByProdutoUuid(produtoId).map(this::paraDominio);
    }

    @Override
    @Transactional
    public List<ArquivoSalvo> copiarArquivosProduto(UUID origemId, UUID destinoId) {
        // Only the destination product is looked up; an unknown origin has no rows, giving an
        // empty list.
        ProdutoEntity destino = produto(destinoId);
        Path pastaOrigem = paths.produtoDir(origemId);
        List<ArquivoSalvo> copias = new ArrayList<>();
        for (ProdutoArquivoEntity arquivo : arquivos.findAllByProdutoUuid(origemId)) {
            Path origem = paths.baseDir().resolve(arquivo.getCaminhoRelativo());
            // Example: caminhoRelativo produtos/<o>/imagens/a.png resolves to
            // baseDir/produtos/<o>/imagens/a.png, relativizes against the origin folder to
            // imagens/a.png, and lands at produtos/<d>/imagens/a.png.
            Path alvo = paths.produtoDir(destinoId).resolve(pastaOrigem.relativize(origem));
            copiar(origem, alvo);
            // Each copy gets a new row and uuid with the same names and MIME type; its size is
            // read again from the copied file.
            copias.add(registrar(destino, arquivo.getNomeOriginal(), arquivo.getNomeArmazenado(), arquivo.getMimeType(), alvo));
        }
        return copias;
    }

    private ProdutoEntity produto(UUID produtoId) {
        // A null id throws NullPointerException; an id with no product throws
        // IllegalArgumentException, which rolls back the surrounding transaction.
        return produtos.findByUuid(Objects.requireNonNull(produtoId, "produtoId é obrigatório"))
                .orElseThrow(() -> new IllegalArgumentException("Produto não encontrado: " + produtoId));
    }

    private ArquivoSalvo registrar(ProdutoEntity produto, String nomeOriginal, String nomeArmazenado,
            String contentType, Path arquivo) {
        ProdutoArquivoEntity entidade = new ProdutoArquivoEntity();
        entidade.setUuid(UUID.randomUUID());
        entidade.setProduto(produto);
        entidade.setNomeOriginal(nomeOriginal);
        entidade.setNomeArmazenado(nomeArmazenado);
        entidade.setMimeType(contentType);
        try {
            // The size comes from the file as it now sits on disk, so the copy must happen before
            // registrar.
            entidade.setTamanhoBytes(Files.size(arquivo));
        } catch (IOException e) {
            throw new UncheckedIOException("Falha ao ler o arquivo salvo", e);
        }
        // Stored relative to the storage folder; paraDominio resolves it against baseDir again to
        // give the absolute path.
        entidade.setCaminhoRelativo(paths.relativizar(arquivo));
        return paraDominio(arquivos.save(entidade));
    }

    private ArquivoSalvo paraDominio(ProdutoArquivoEntity entidade) {
        return new ArquivoSalvo(entidade.getUuid(),
                e3mf(entidade) ? ArquivoCategoria.IMPRESSAO_3MF : ArquivoCategoria.IMAGEM,
                entidade.getNomeOriginal(), entidade.getNomeArmazenado(), entidade.getMimeType(),
                entidade.getTamanhoBytes(), paths.baseDir().resolve(entidade.getCaminhoRelativo()).toAbsolutePath());
    }

    private static boolean e3mf(ProdutoArquivoEntity entidade) {
        // Either name counts, compared in lowercase with Locale.ROOT so "MODEL.3MF" matches and no
        // locale-specific case rule applies.
        return entidade.getNomeArmazenado().toLowerCase(Locale.ROOT).endsWith(".3mf")
                || entidade.getNomeOriginal().toLowerCase(Locale.ROOT).endsWith(".3mf");
    }

    private static void copiar(Path origem, Path destino) {
        try {
            // Parent folders are created first; REPLACE_EXISTING overwrites a file already at the
            // destination.
            Files.createDirectories(destino.getParent());
            Files.copy(origem, destino, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Falha ao copiar o arquivo " + origem.getFileName(), e);
        }
    }

    private static void apagar(Path arquivo) {
        try {
            Files.deleteIfExists(arquivo);
        } catch (IOException e) {
            throw new UncheckedIOException("Falha ao remover o arquivo " + arquivo.getFileName(), e);
        }
    }
}
