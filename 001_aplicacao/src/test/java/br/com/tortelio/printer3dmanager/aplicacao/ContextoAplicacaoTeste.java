/*
 * Base of the tests that run through the Spring context as the program joins it, behind the
 * licence: the context is built from DesktopAppSpring on a temporary storage folder (one for the
 * whole run, so every test class shares the cached context), with the JavaFX toolkit started for
 * the screen beans and the stand-in server of stubs/ on a free port for the remote gateways.
 */
package br.com.tortelio.printer3dmanager.aplicacao;

import br.com.tortelio.printer3dmanager.infrastructure.DesktopAppSpring;
import br.com.tortelio.printer3dmanager.stubs.servidor.ServidorSubstituto;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = DesktopAppSpring.class)
public abstract class ContextoAplicacaoTeste {

    protected static final Path PASTA_DADOS;
    protected static final int PORTA_SUBSTITUTO;

    static {
        try {
            PASTA_DADOS = Files.createTempDirectory("printer3d-teste");
            // Como AppLauncher.init: o log vai para APP_LOG_DIR, que o diagnóstico lê.
            System.setProperty("APP_LOG_DIR", Files.createDirectories(PASTA_DADOS.resolve("logs")).toString());
            try (ServerSocket livre = new ServerSocket(0)) {
                PORTA_SUBSTITUTO = livre.getLocalPort();
            }
            Thread servidor = new Thread(() -> {
                try {
                    ServidorSubstituto.main(new String[] {"--porta=" + PORTA_SUBSTITUTO,
                            "--pasta-diagnosticos=" + PASTA_DADOS.resolve("diagnosticos-recebidos")});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            servidor.setDaemon(true);
            servidor.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void propriedades(DynamicPropertyRegistry registro) {
        registro.add("app.storage.base-dir", PASTA_DADOS::toString);
        registro.add("mp3d.substituto.porta", () -> PORTA_SUBSTITUTO);
    }

    @BeforeAll
    static void iniciarJavaFx() throws InterruptedException {
        CountDownLatch iniciado = new CountDownLatch(1);
        try {
            Platform.startup(iniciado::countDown);
        } catch (IllegalStateException jaIniciado) {
            iniciado.countDown();
        }
        iniciado.await(10, TimeUnit.SECONDS);
    }
}
