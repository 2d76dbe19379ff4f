/*
 * Issues a consignment by producing its PDF and recording it. The stored consignment is loaded and
 * validated, then GeradorPdfConsignacao renders it into the path chosen by
 * ArmazenamentoDocumentoConsignacao. The file is measured and hashed, and the state change
 * carrying a DocumentoConsignacao is saved. The file is written before the state changes and is
 * deleted again if saving throws. A consignment already EMITIDA is returned untouched.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.DocumentoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.EstadoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ArmazenamentoDocumentoConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ConsignacaoGateway;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.GeradorPdfConsignacao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

public class EmitirConsignacaoUseCase {
    /**
     * Written into every DocumentoConsignacao, so each stored document records which layout
     * produced it.
     */
    public static final String VERSAO_LAYOUT = "1";

    private final ConsignacaoGateway gateway;
    private final GeradorPdfConsignacao gerador;
    private final ArmazenamentoDocumentoConsignacao armazenamento;
    private final Clock clock;

    public EmitirConsignacaoUseCase(
        final ConsignacaoGateway gateway,
        final GeradorPdfConsignacao gerador,
        final ArmazenamentoDocumentoConsignacao armazenamento) {
        this(gateway, gerador, armazenamento, Clock.systemDefaultZone());
    }

    EmitirConsignacaoUseCase(
        final ConsignacaoGateway gateway,
        final GeradorPdfConsignacao gerador,
        final ArmazenamentoDocumentoConsignacao armazenamento,
        final Clock clock) {
        this.gateway = Objects.requireNonNull(gateway);
        this.gerador = Objects.requireNonNull(gerador);
        this.armazenamento = Objects.requireNonNull(armazenamento);
        this.clock = Objects.requireNonNull(clock);
    }

    public Consignacao emitir(final UUID id) {
        Consignacao atual = gateway.buscarPorId(id).orElseThrow();
        if (atual.estado() == EstadoConsignacao.EMITIDA) {
            // Operação idempotente: retornar o estado salvo evita sobrescrever PDF válido.
            return atual;
        }
        // Valida a consignação antes de gerar qualquer arquivo.
        atual.validarParaEmissao();
        // The final location is chosen before rendering, and the generator receives that
        // definitive path.
        final Path destino = armazenamento.destinoDefinitivo(atual);
        try {
            // Size, hash and the stored relative path are all taken from the path the generator
            // returns, not from destino.
            final Path gerado = gerador.gerar(atual, destino, false);
            final long tamanho = Files.size(gerado);
            // A zero-byte file is refused before any state change. The IllegalStateException is
            // unchecked, so it passes the IOException catch below unchanged.
            if (tamanho <= 0) {
                throw new IllegalStateException("PDF de consignação vazio");
            }
            // A single instant serves both as the document's timestamp and as the transition time,
            // so the two always agree.
            final Instant agora = clock.instant();
            final DocumentoConsignacao documento = new DocumentoConsignacao(
                armazenamento.relativizar(gerado), VERSAO_LAYOUT, agora, tamanho, sha256(gerado));
            try {
                return gateway.salvar(atual.emitir(documento, agora));
            } catch (final RuntimeException falhaPersistencia) {
                // Não deixar um PDF definitivo se a transição de estado falhar.
                Files.deleteIfExists(gerado);
                // The original persistence failure is rethrown unchanged. An IOException raised by
                // the delete would instead reach the outer catch.
                throw falhaPersistencia;
            }
        } catch (final IOException e) {
            // Any I/O failure, whether from sizing, hashing or deleting, is wrapped in an
            // unchecked IllegalStateException that keeps the cause.
            throw new IllegalStateException(
                "Não foi possível concluir a emissão da consignação", e);
        }
    }

    /**
     * Streams the file in 8 KiB blocks so a large PDF is never loaded whole, and returns the
     * digest as lowercase hex, which is 64 characters for SHA-256.
     */
    private static String sha256(final Path caminho) throws IOException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (final InputStream entrada = Files.newInputStream(caminho)) {
                final byte[] buffer = new byte[8192];
                int lido;
                while ((lido = entrada.read(buffer)) >= 0) {
                    digest.update(buffer, 0, lido);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (final NoSuchAlgorithmException impossivel) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new IllegalStateException(impossivel);
        }
    }
}
