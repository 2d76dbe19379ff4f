/*
 * Prepares a draft image for the file gateway. The draft's bytes are written to a temporary file,
 * and an upload descriptor pointing at that file is paired with a freshly generated stored name.
 * The extension drives the temp-file suffix, the stored and original names, and the content type.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto.mapper;

import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ImagensDraft;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.UploadArquivoPath;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoArquivosGateway;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public final class NovoArquivoImagemMapper {
    private NovoArquivoImagemMapper() {}

    public static ProdutoArquivosGateway.NovoArquivo map(ImagensDraft.Novo p) {
        Objects.requireNonNull(p, "imagem draft é obrigatória");

        // 1) define ext final (sem ponto) e nomes
        String ext = (p.ext() == null || p.ext().isBlank()) ? "png" : p.ext().toLowerCase(Locale.ROOT);
        String nomeArmazenado = UUID.randomUUID() + "." + ext;
        String nomeOriginal = "upload." + ext;
        String contentType = contentTypeByExt(ext);

        // 2) cria arquivo temporário real (porque UploadArquivoPath depende de Path)
        byte[] bytes = Objects.requireNonNull(p.bytes(), "bytes da imagem são obrigatórios");
        try {
            Path tmp = Files.createTempFile("upload-img-", "." + ext);
            Files.write(tmp, bytes, StandardOpenOption.TRUNCATE_EXISTING);

            // remove o arquivo temporário ao encerrar a JVM
            tmp.toFile().deleteOnExit();

            UploadArquivoPath upload = new UploadArquivoPath(
                    nomeOriginal,
                    contentType,
                    bytes.length,
                    tmp
            );

            return new ProdutoArquivosGateway.NovoArquivo(upload, nomeArmazenado);

        } catch (IOException e) {
            // IOException is wrapped in an unchecked exception, so one failing image aborts the
            // whole mapList call.
            throw new RuntimeException("Falha ao preparar upload da imagem (bytes -> temp file)", e);
        }
    }

    public static List<ProdutoArquivosGateway.NovoArquivo> mapList(List<ImagensDraft.Novo> imagens) {
        if (imagens == null || imagens.isEmpty()) return List.of();
        return imagens.stream().map(NovoArquivoImagemMapper::map).collect(Collectors.toList());
    }

    private static String contentTypeByExt(String ext) {
        return switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "webp" -> "image/webp";
            case "gif" -> "image/gif";
            // Any other extension, such as 'bmp', is sent with a generic binary type.
            default -> "application/octet-stream";
        };
    }
}
