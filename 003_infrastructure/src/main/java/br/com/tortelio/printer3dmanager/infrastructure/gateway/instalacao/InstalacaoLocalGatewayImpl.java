/*
 * Keeps the installation record in the properties file "instalacao.properties" under the storage
 * folder. executarComBloqueio holds a lock on "instalacao.lock" (and a JVM lock, since one process
 * cannot hold two file locks on the same file), so two program instances cannot create two
 * records. criar refuses to overwrite an existing record; every write replaces the file at once.
 * Read, write and lock failures, and a record that cannot be parsed, become
 * FalhaArmazenamentoInstalacaoException with an INST code.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.instalacao;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.InstalacaoAplicacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.gateway.InstalacaoLocalGateway;
import br.com.tortelio.printer3dmanager.infrastructure.config.AppStoragePaths;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.FalhaArmazenamentoInstalacaoException;
import br.com.tortelio.printer3dmanager.infrastructure.instalacao.FalhaArmazenamentoInstalacaoException.Motivo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

@Component
public class InstalacaoLocalGatewayImpl implements InstalacaoLocalGateway {

    private final Path arquivo;
    private final Path arquivoBloqueio;
    /**
     * Reentrant, so a nested executarComBloqueio on the same thread does not block itself. It also
     * keeps a second thread of this JVM from reaching canal.lock while the first holds the file
     * lock, where FileChannel.lock would throw OverlappingFileLockException instead of waiting.
     */
    private final ReentrantLock bloqueioLocal = new ReentrantLock();

    public InstalacaoLocalGatewayImpl(AppStoragePaths paths) {
        this.arquivo = paths.baseDir().resolve("instalacao.properties");
        this.arquivoBloqueio = paths.baseDir().resolve("instalacao.lock");
    }

    @Override
    public <T> T executarComBloqueio(OperacaoExclusiva<T> operacao) {
        Objects.requireNonNull(operacao, "operacao e obrigatoria");
        bloqueioLocal.lock();
        try {
            // A hold count above one means an outer call on this thread already holds the file
            // lock, so the operation runs directly instead of locking the file again.
            if (bloqueioLocal.getHoldCount() > 1) {
                return operacao.executar();
            }
            Files.createDirectories(arquivoBloqueio.getParent());
            // lock blocks until another process releases the file; try-with-resources releases the
            // lock and closes the channel before the finally unlocks bloqueioLocal. The lock
            // file's content is never written.
            try (FileChannel canal = FileChannel.open(arquivoBloqueio, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignorado = canal.lock()) {
                return operacao.executar();
            }
        } catch (IOException e) {
            // An IOException from the folder, the channel or the lock becomes INST-001.
            throw new FalhaArmazenamentoInstalacaoException(Motivo.INDISPONIVEL, "INST-001", e);
        } finally {
            bloqueioLocal.unlock();
        }
    }

    @Override
    public Optional<InstalacaoAplicacao> consultar() {
        // No file means no installation recorded yet, which is empty rather than an error.
        if (!Files.exists(arquivo)) {
            return Optional.empty();
        }
        Properties registro = new Properties();
        try (Reader leitor = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
            registro.load(leitor);
        } catch (IOException e) {
            throw new FalhaArmazenamentoInstalacaoException(Motivo.INDISPONIVEL, "INST-002", e);
        }
        try {
            // A missing criadaEm or versaoFormato makes Instant.parse or Integer.parseInt throw,
            // and like any RuntimeException here it becomes CORROMPIDO INST-003; the two version
            // keys come back null when absent, as gravar omits them.
            return Optional.of(new InstalacaoAplicacao(
                    IdentificadorInstalacao.de(registro.getProperty("identificador")),
                    Instant.parse(registro.getProperty("criadaEm")),
                    registro.getProperty("versaoInicialConhecida"),
                    registro.getProperty("ultimaVersaoInicializada"),
                    Integer.parseInt(registro.getProperty("versaoFormato"))));
        } catch (RuntimeException e) {
            throw new FalhaArmazenamentoInstalacaoException(Motivo.CORROMPIDO, "INST-003", e);
        }
    }

    @Override
    public void criar(InstalacaoAplicacao instalacao) {
        // The check and the write are separate steps, so two creators are kept apart only when
        // both run inside executarComBloqueio; an existing record is reported as CORROMPIDO
        // INST-004.
        if (Files.exists(arquivo)) {
            throw new FalhaArmazenamentoInstalacaoException(Motivo.CORROMPIDO, "INST-004");
        }
        gravar(instalacao);
    }

    @Override
    public void atualizar(InstalacaoAplicacao instalacao) {
        // Replaces the record whole, or creates it when missing, with no existence check.
        gravar(instalacao);
    }

    private void gravar(InstalacaoAplicacao instalacao) {
        Properties registro = new Properties();
        registro.setProperty("identificador", instalacao.identificador().valor());
        registro.setProperty("criadaEm", instalacao.criadaEm().toString());
        instalacao.versaoInicialConhecida().ifPresent(v -> registro.setProperty("versaoInicialConhecida", v));
        instalacao.ultimaVersaoInicializada().ifPresent(v -> registro.setProperty("ultimaVersaoInicializada", v));
        registro.setProperty("versaoFormato", Integer.toString(instalacao.versaoFormato()));
        try {
            Files.createDirectories(arquivo.getParent());
            // The temporary file sits in the target folder so the move is a rename on one file
            // system, as ATOMIC_MOVE needs; readers then see the old record or the new one, never
            // a half-written file.
            Path temporario = Files.createTempFile(arquivo.getParent(), ".instalacao", ".tmp");
            try (Writer escritor = Files.newBufferedWriter(temporario, StandardCharsets.UTF_8)) {
                registro.store(escritor, null);
            }
            Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new FalhaArmazenamentoInstalacaoException(Motivo.INDISPONIVEL, "INST-005", e);
        }
    }
}
