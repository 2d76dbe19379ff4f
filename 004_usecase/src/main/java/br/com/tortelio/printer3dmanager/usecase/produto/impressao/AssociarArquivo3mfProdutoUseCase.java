/*
 * Registers a local .3mf file as a product's print file. The source path is normalized and
 * validated, then described as an UploadArquivoPath with its name, content type and size. It is
 * then given to the gateway's salvarOuSubstituir3mf together with the product UUID and the replace
 * flag. With the move flag set, the source file is removed once it is stored, unless it already is
 * the stored file. The ArquivoSalvo the gateway returns is passed back as is.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.impressao;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.UploadArquivoPath;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

public class AssociarArquivo3mfProdutoUseCase {

    private final ProdutoArquivosGateway produtoArquivosGateway;

    public AssociarArquivo3mfProdutoUseCase(ProdutoArquivosGateway produtoArquivosGateway) {
        this.produtoArquivosGateway = Objects.requireNonNull(produtoArquivosGateway, "produtoArquivosGateway é obrigatório");
    }

    public ArquivoSalvo executar(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");
        Objects.requireNonNull(input.produtoUuid(), "produtoUuid é obrigatório");
        Objects.requireNonNull(input.origem(), "origem é obrigatória");

        // Normalizing before validation makes the checks, the size lookup and the stored name all
        // refer to the same resolved file.
        Path origem = input.origem().toAbsolutePath().normalize();
        validar3mf(origem);

        // The stored name is the bare source file name, e.g. "/tmp/x/../peca.3mf" is stored as
        // "peca.3mf".
        String nomeArmazenado = origem.getFileName().toString();

        var upload = new UploadArquivoPath(
                origem.getFileName().toString(),
                resolverContentType(origem),
                tamanho(origem),
                origem
        );

        var novoArquivo = new ProdutoArquivosGateway.NovoArquivo(upload, nomeArmazenado);
        ArquivoSalvo saved = produtoArquivosGateway.salvarOuSubstituir3mf(
                input.produtoUuid(),
                novoArquivo,
                input.substituir()
        );
        if (input.moverParaPastaProduto() && !origem.equals(saved.pathAbsoluto().toAbsolutePath().normalize())) {
            remover(origem);
        }
        return saved;
    }

    private void validar3mf(Path path) {
        // The order of checks gives distinct messages for a missing path and for a directory; the
        // extension is tested last.
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Arquivo .3mf não encontrado.");
        }
        if (!Files.isRegularFile(path)) {
            throw new IllegalArgumentException("O caminho informado não é um arquivo válido.");
        }
        if (!path.getFileName().toString().toLowerCase().endsWith(".3mf")) {
            throw new IllegalArgumentException("O arquivo informado deve possuir extensão .3mf.");
        }
    }

    /**
     * A null or blank probe result and an IOException all fall back to "application/octet-stream",
     * so type detection never stops the save.
     */
    private String resolverContentType(Path path) {
        try {
            String contentType = Files.probeContentType(path);
            return contentType == null || contentType.isBlank()
                    ? "application/octet-stream"
                    : contentType;
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    /**
     * Unlike the content type, the size is required: an IOException aborts the operation as
     * IllegalStateException, keeping the cause.
     */
    private long tamanho(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível obter o tamanho do arquivo .3mf.", e);
        }
    }

    private void remover(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível mover o arquivo .3mf para a pasta do produto.", e);
        }
    }

    public record Input(
            UUID produtoUuid,
            Path origem,
            boolean moverParaPastaProduto,
            boolean substituir
    ) {
    }
}
