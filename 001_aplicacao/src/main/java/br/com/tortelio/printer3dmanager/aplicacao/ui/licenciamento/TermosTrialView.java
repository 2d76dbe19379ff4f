/*
 * Builds the trial-terms acceptance screen. The top holds the title, intro and a version/language
 * line, the center holds the terms text read-only, and the bottom holds the confirmation checkbox,
 * an error label and the buttons. The accept button stays disabled until the checkbox is ticked.
 * Both buttons only run the caller's callbacks. The caller is expected to wrap its asynchronous
 * work in `setProcessando(true)` and `setProcessando(false)`, and to report failures through
 * `mostrarErro`.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.licenciamento;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.instalacao.TermosTrial;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/// Componente visual da etapa que apresenta e coleta o aceite dos termos de {@code trial}.
public final class TermosTrialView extends BorderPane {

    /// Confirmação que precisa estar marcada para habilitar o aceite.
    private final CheckBox confirmacao;
    /// Ação primária habilitada apenas após a confirmação e enquanto não há submissão em curso.
    private final Button aceitar;
    /// Ação secundária de recusa dos termos.
    private final Button recusar;
    /// Indicador exibido e incluído no layout apenas durante o processamento.
    private final ProgressIndicator progresso;
    /// Mensagem de erro inline, oculta até ser publicada.
    private final Label erro;

    /// Monta a tela vinculada ao documento exibido para aceite.
    /// @param termos documento cuja versão e texto compõem o aceite exibido
    /// @param aoAceitar ação executada ao acionar o aceite
    /// @param aoRecusar ação executada ao acionar a recusa
    public TermosTrialView(TermosTrial termos, Runnable aoAceitar, Runnable aoRecusar) {
        // Null arguments fail here, at construction, rather than later when a button is clicked.
        Objects.requireNonNull(termos, "termos são obrigatórios");
        Objects.requireNonNull(aoAceitar, "ação de aceite é obrigatória");
        Objects.requireNonNull(aoRecusar, "ação de recusa é obrigatória");
        getStyleClass().add("terms-trial-root");
        setPadding(new Insets(28));

        var titulo = new Label(I18n.get("termsTrial.title"));
        titulo.getStyleClass().add("terms-trial-title");
        var introducao = new Label(I18n.get("termsTrial.intro"));
        introducao.setWrapText(true);
        introducao.getStyleClass().add("terms-trial-intro");
        var versao = new Label(I18n.get("termsTrial.version",
                termos.referencia().versao(),
                termos.idioma()));
        versao.getStyleClass().add("terms-trial-version");
        var cabecalho = new VBox(8, titulo, introducao, versao);
        setTop(cabecalho);
        BorderPane.setMargin(cabecalho, new Insets(0, 0, 18, 0));

        // The Markdown source is shown as raw text; the `TextArea` does not render it.
        var conteudo = new TextArea(termos.conteudoMarkdown());
        conteudo.setEditable(false);
        conteudo.setWrapText(true);
        conteudo.setAccessibleText(I18n.get("termsTrial.contentAccessible"));
        conteudo.getStyleClass().add("terms-trial-content");
        setCenter(conteudo);

        confirmacao = new CheckBox(I18n.get("termsTrial.acceptCheckbox"));
        confirmacao.setWrapText(true);
        erro = new Label();
        erro.setWrapText(true);
        // Hidden and unmanaged, so the footer leaves no empty gap for the label until an error is
        // published.
        erro.setVisible(false);
        erro.setManaged(false);
        erro.getStyleClass().add("terms-trial-error");
        progresso = new ProgressIndicator();
        progresso.setPrefSize(24, 24);
        progresso.setVisible(false);
        // Same pattern as the error label: the indicator takes no space in the button row until
        // processing starts.
        progresso.setManaged(false);

        recusar = new Button(I18n.get("termsTrial.refuse"));
        recusar.getStyleClass().addAll("btn", "btn-default");
        recusar.setOnAction(_ -> aoRecusar.run());

        aceitar = new Button(I18n.get("termsTrial.accept"));
        aceitar.getStyleClass().addAll("btn", "btn-success");
        aceitar.setDefaultButton(true);
        // While this binding is active, calling `setDisable` on the button would throw, because a
        // bound JavaFX property cannot be set directly. That is why `setProcessando` unbinds
        // before setting it.
        aceitar.disableProperty().bind(confirmacao.selectedProperty().not());
        aceitar.setOnAction(_ -> aoAceitar.run());

        var botoes = new HBox(10, progresso, recusar, aceitar);
        botoes.setAlignment(Pos.CENTER_RIGHT);
        // The growth goes to the indicator's slot, so the refuse and accept buttons stay at the
        // right edge. When the indicator is unmanaged, `CENTER_RIGHT` alignment keeps them there.
        HBox.setHgrow(progresso, Priority.ALWAYS);
        var rodape = new VBox(12, confirmacao, erro, botoes);
        setBottom(rodape);
        BorderPane.setMargin(rodape, new Insets(18, 0, 0, 0));
    }

    /// Sincroniza os controles com a execução assíncrona.
    /// @param processando {@code true} enquanto o aceite está sendo gravado
    public void setProcessando(boolean processando) {
        // Freezing the checkbox stops the confirmation from changing while an acceptance is being
        // recorded.
        confirmacao.setDisable(processando);
        recusar.setDisable(processando);
        aceitar.disableProperty().unbind();
        // For example, with processing off and the box unticked, the result is disabled. Any time
        // processing is on, the result is disabled whatever the checkbox says.
        aceitar.setDisable(processando || !confirmacao.isSelected());
        if (!processando) {
            // A confirmação continua sendo a única fonte que decide a habilitação fora da submissão.
            aceitar.disableProperty().bind(confirmacao.selectedProperty().not());
        }
        // Managed is switched together with visible so the indicator only occupies layout space
        // while it is shown.
        progresso.setManaged(processando);
        progresso.setVisible(processando);
    }

    /// Exibe a mensagem de erro informada abaixo da confirmação.
    /// @param mensagem texto a exibir
    public void mostrarErro(String mensagem) {
        erro.setText(mensagem);
        // No method here hides the label again, so once shown it stays visible; a later call only
        // replaces the text.
        erro.setManaged(true);
        erro.setVisible(true);
    }
}
