/*
 * The scale calculator tool, driven on the JavaFX thread as the workspace opens it: 120 mm to 90 mm
 * gives 75.00 %, and an empty height clears the result and shows the error.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ferramenta;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.ferramenta.CalculoEscalaModeloModal;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * Opens the scale calculator modal over a real JavaFX stage. Every read or write of controls goes
 * through naThreadFx, so the test thread never touches the scene directly.
 */
class CalculoEscalaTest extends ContextoAplicacaoTeste {

    /**
     * Queues the action on the FX thread and blocks up to 10 seconds. get throws TimeoutException
     * if it does not run in time, and ExecutionException wrapping anything the action throws.
     */
    private static <T> T naThreadFx(Callable<T> acao) throws Exception {
        var tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        return tarefa.get(10, TimeUnit.SECONDS);
    }

    /** Preenche as alturas, aciona Calcular e devolve o resultado e a mensagem de erro visível. */
    private static List<String> calcular(Node raiz, String original, String desejada) {
        // The first two text fields found are taken as the original and the desired height.
        var campos = raiz.lookupAll(".app-text-field").stream().map(TextField.class::cast).toList();
        campos.get(0).setText(original);
        campos.get(1).setText(desejada);
        ((Button) raiz.lookup(".app-button-save")).fire();
        // A hidden error label counts as no error, so the list is always [result text, visible
        // error or ""].
        var erro = (Label) raiz.lookup(".scale-calculator-error");
        return List.of(((Label) raiz.lookup(".scale-calculator-result-value")).getText(),
                erro.isVisible() ? erro.getText() : "");
    }

    @Test
    void escalaCalculadaEAlturaVaziaRecusada() throws Exception {
        // The owner stage is shown first so the modal has a showing window to open over.
        var dono = naThreadFx(() -> {
            var janela = new Stage();
            janela.show();
            return janela;
        });
        // Returns the modal right away; it is shown by the later queued showAndWait, so the test
        // must wait for its stage below.
        var modal = naThreadFx(() -> {
            var aberto = new CalculoEscalaModeloModal(dono);
            aberto.setAnimated(false);
            // Como WorkspaceView: showAndWait segura este passo até o modal fechar.
            Platform.runLater(aberto::showAndWait);
            return aberto;
        });
        try {
            // Polls every 50 ms, checking on the FX thread, for up to 10 seconds. After the
            // deadline it goes on, and the scene lookup below fails if the stage never showed.
            long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (!naThreadFx(() -> modal.stage().isShowing()) && System.nanoTime() < limite) {
                Thread.sleep(50);
            }
            Node raiz = modal.stage().getScene().getRoot();

            var escala = naThreadFx(() -> calcular(raiz, "120", "90"));
            var vazia = naThreadFx(() -> calcular(raiz, "120", ""));

            // 90 / 120 = 0.75 gives 75.00 %, printed with a comma or a dot depending on the
            // locale's decimal separator.
            assertThat(escala.get(0)).isIn("75,00%", "75.00%");
            assertThat(escala.get(1)).isEmpty();
            // With an empty desired height the result falls back to its empty text and the
            // invalid-value message shows.
            assertThat(vazia).containsExactly(I18n.get("calculoEscala.resultadoVazio"),
                    I18n.get("calculoEscala.valorInvalido"));
        } finally {
            // Runs even when an assertion fails, closing the modal before its owner on the FX
            // thread.
            naThreadFx(() -> {
                modal.close();
                dono.close();
                return null;
            });
        }
    }
}
