/*
 * Builds and shows the application's modal dialogs: error, warning, success and confirmation cards
 * drawn over the window that owns a given node, plus a fallback error dialog that uses the stock
 * JavaFX Alert. Each custom dialog follows the same path. It creates a transparent, window-modal
 * Stage owned by the node's window and buttons whose handlers close it. A private build*Content
 * method builds the card, which is pinned to 520 pixels wide and wrapped in a StackPane sized to
 * the owner window. The owner scene's stylesheets are copied, and the method blocks in
 * showAndWait. Confirmation methods share an AtomicBoolean between the button handlers and the
 * caller to return the user's choice.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * All members are static, and the class is used only through them; Lombok generates the log field,
 * which records errors and warnings after their dialogs close.
 */
@Slf4j
public abstract class Alerts {

    // =========================================================================================
    // Erros / Warnings
    // =========================================================================================

    /**
     * Exibe erro usando modal customizado.
     *
     * @param ownerNode Node da tela pai
     * @param title Título
     * @param ex Exceção
     */
    public static void showError(Node ownerNode, String title, Exception ex) {
        // ownerNode must already be in a scene inside a window, or this throws
        // NullPointerException; the window serves both as the modal owner and as the size source
        // for the overlay.
        Window ownerWindow = ownerNode.getScene().getWindow();

        // Creating and showing a Stage must happen on the JavaFX application thread, so every
        // custom dialog method has to be called from that thread.
        Stage stage = new Stage();
        stage.initOwner(ownerWindow);
        // WINDOW_MODAL blocks input to the owner window and its ancestors only, while TRANSPARENT
        // drops OS decorations so only the styled overlay and card are visible.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);

        Button btnOk = new Button(I18n.get("btn.ok"));
        btnOk.getStyleClass().add("app-error-button");
        // Closing the stage is what ends showAndWait below and lets the method return.
        btnOk.setOnAction(e -> stage.close());

        // The user sees the text from I18n.message(ex); the raw ex.getMessage() is used only for
        // the log entry.
        String messageText = I18n.message(ex);
        Node card = buildErrorContent(title, messageText, btnOk);

        // Fixa a largura do card e deixa a altura seguir o tamanho calculado
        if (card instanceof Region region) {
            // Setting min, pref and max width to the same 520 locks the card's width, so long
            // messages wrap inside the label instead of widening the card, and the height follows
            // the wrapped text.
            region.setMinWidth(520);
            region.setPrefWidth(520);
            region.setMaxWidth(520);

            region.setMinHeight(Region.USE_PREF_SIZE);
            region.setPrefHeight(Region.USE_COMPUTED_SIZE);
            region.setMaxHeight(Region.USE_PREF_SIZE);
        }

        StackPane root = new StackPane(card);
        root.getStyleClass().add("app-confirm-overlay");
        root.setAlignment(Pos.CENTER);
        // Overlay size is taken once from the owner's current width and height, so the styled
        // overlay matches the owner at the moment the dialog opens.
        root.setPrefSize(ownerWindow.getWidth(), ownerWindow.getHeight());

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        // A new Scene starts with no stylesheets, so without this copy the app-* style classes on
        // the card and buttons would have no effect.
        scene.getStylesheets().addAll(ownerNode.getScene().getStylesheets());

        stage.setScene(scene);
        // sizeToScene must follow setScene so the stage takes the root's preferred size;
        // centerOnScreen then centers it on the screen rather than on the owner.
        stage.sizeToScene();
        stage.centerOnScreen();
        // Blocks while still processing events; the log call below runs only after the user
        // dismisses the dialog.
        stage.showAndWait();

        log.error(ex.getMessage(), ex);
    }

    /**
     * Exibe warning padrão de validação usando modal customizado.
     *
     * @param ownerNode Node da tela pai
     * @param messageText Mensagem
     */
    public static void showWarningValidacao(Node ownerNode, String messageText) {
        // Uses the fixed validation title key, so callers pass only the message.
        showWarning(ownerNode, I18n.get("msg.validationError"), messageText);
    }

    /**
     * Exibe warning usando modal customizado.
     *
     * @param ownerNode Node da tela pai
     * @param title Título
     * @param messageText Mensagem
     */
    public static void showWarning(Node ownerNode, String title, String messageText) {
        // Same construction as the node-based showError, differing in the button style class, the
        // warning card and the log level.
        Window ownerWindow = ownerNode.getScene().getWindow();

        Stage stage = new Stage();
        stage.initOwner(ownerWindow);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);

        Button btnOk = new Button(I18n.get("btn.ok"));
        btnOk.getStyleClass().add("app-warning-button");
        btnOk.setOnAction(e -> stage.close());

        Node card = buildWarningContent(title, messageText, btnOk);

        if (card instanceof Region region) {
            region.setMinWidth(520);
            region.setPrefWidth(520);
            region.setMaxWidth(520);

            region.setMinHeight(Region.USE_PREF_SIZE);
            region.setPrefHeight(Region.USE_COMPUTED_SIZE);
            region.setMaxHeight(Region.USE_PREF_SIZE);
        }

        StackPane root = new StackPane(card);
        root.getStyleClass().add("app-confirm-overlay");
        root.setAlignment(Pos.CENTER);
        root.setPrefSize(ownerWindow.getWidth(), ownerWindow.getHeight());

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(ownerNode.getScene().getStylesheets());

        stage.setScene(scene);
        stage.sizeToScene();
        stage.centerOnScreen();
        stage.showAndWait();

        // Only the message text is logged, not the title.
        log.warn(messageText);
    }

    /**
     * Exibe erro padrão usando alerta JavaFX tradicional.
     *
     * @param title Título
     * @param ex Exceção
     */
    public static void showError(String title, Exception ex) {
        // Has no owner, so it works without a node; the title goes into the header and the
        // localized exception message into the content.
        Alert a = new Alert(
                Alert.AlertType.ERROR,
                I18n.message(ex),
                ButtonType.OK
        );

        a.setHeaderText(title);
        // Blocks until closed, so the error is logged only after the user dismisses the alert.
        a.showAndWait();

        log.error(ex.getMessage(), ex);
    }

    /**
     * Exibe erro padronizado de salvamento usando modal customizado.
     *
     * @param ownerNode Node da tela pai
     * @param exception Exceção original
     */
    public static void showErrorSalvar(Node ownerNode, Exception exception) {
        // Fixed save-error title; everything else follows the node-based showError.
        showError(
                ownerNode,
                I18n.get("alerts.saveError"),
                exception
        );
    }

    /**
     * Exibe erro padronizado de salvamento usando alerta JavaFX tradicional.
     *
     * @param exception Exceção original
     */
    public static void showErrorSalvar(Exception exception) {
        // Same fixed title, routed to the stock Alert version for callers with no node.
        showError(
                I18n.get("alerts.saveError"),
                exception
        );
    }

    /**
     * Exibe erro genérico sem título customizado.
     *
     * @param ex Exceção
     */
    public static void showError(Exception ex) {
        // An empty title leaves the Alert's header text empty.
        showError("", ex);
    }

    // =========================================================================================
    // Confirmação de exclusão
    // =========================================================================================

    /**
     * Exibe confirmação de exclusão usando o mesmo modal visual dos alertas.
     *
     * @param ownerNode Node da tela pai
     * @param entityName Nome amigável da entidade a ser excluída
     * @return true se o usuário confirmou
     */
    public static boolean confirmDelete(
            Node ownerNode,
            String entityName
    ) {
        // Holder that the button lambda can write, since captured locals must be effectively
        // final; it starts false, so Cancel or any other close returns false.
        AtomicBoolean result = new AtomicBoolean(false);

        Window ownerWindow = ownerNode.getScene().getWindow();

        Stage stage = new Stage();
        stage.initOwner(ownerWindow);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);

        Button btnCancelar = new Button(I18n.get("btn.cancel"));
        btnCancelar.getStyleClass().add("app-confirm-cancel-button");

        Button btnExcluir = new Button(I18n.get("alerts.deleteConfirmButton"));
        btnExcluir.getStyleClass().add("app-confirm-danger-button");

        // Cancel only closes, leaving result false.
        btnCancelar.setOnAction(e -> stage.close());

        btnExcluir.setOnAction(e -> {
            // Set before close so the value is already in place when showAndWait returns.
            result.set(true);
            stage.close();
        });

        Node card = buildDeleteContent(
                entityName,
                btnCancelar,
                btnExcluir
        );

        if (card instanceof Region region) {
            region.setMinWidth(520);
            region.setPrefWidth(520);
            region.setMaxWidth(520);

            region.setMinHeight(Region.USE_PREF_SIZE);
            region.setPrefHeight(Region.USE_COMPUTED_SIZE);
            region.setMaxHeight(Region.USE_PREF_SIZE);
        }

        StackPane root = new StackPane();
        // Adding the card after construction has the same effect as the constructor form used by
        // the other methods.
        root.getChildren().add(card);
        root.getStyleClass().add("app-confirm-overlay");
        root.setAlignment(Pos.CENTER);
        root.setPrefSize(
                ownerWindow.getWidth(),
                ownerWindow.getHeight()
        );

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(
                ownerNode.getScene().getStylesheets()
        );

        stage.setScene(scene);
        stage.sizeToScene();
        stage.centerOnScreen();
        stage.showAndWait();

        // Read after showAndWait has returned, so it reflects the button the user pressed.
        return result.get();
    }

    /**
     * Exibe confirmação genérica usando o mesmo modal visual dos alertas.
     *
     * @param ownerNode Node da tela pai
     * @param titleText Título
     * @param messageText Mensagem
     * @param confirmText Texto do botão confirmar
     * @return true se o usuário confirmou
     */
    public static boolean confirm(
            Node ownerNode,
            String titleText,
            String messageText,
            String confirmText
    ) {
        // Same flow as confirmDelete, except that the caller supplies the title, message and
        // confirm label, and the confirm button uses the primary style instead of the danger
        // style.
        AtomicBoolean result = new AtomicBoolean(false);

        Window ownerWindow = ownerNode.getScene().getWindow();

        Stage stage = new Stage();
        stage.initOwner(ownerWindow);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);

        Button btnCancelar = new Button(I18n.get("btn.cancel"));
        btnCancelar.getStyleClass().add("app-confirm-cancel-button");

        // The confirm label is used as given, with no I18n lookup.
        Button btnConfirmar = new Button(confirmText);
        btnConfirmar.getStyleClass().add("app-confirm-primary-button");

        btnCancelar.setOnAction(e -> stage.close());

        btnConfirmar.setOnAction(e -> {
            result.set(true);
            stage.close();
        });

        Node card = buildConfirmContent(
                titleText,
                messageText,
                btnCancelar,
                btnConfirmar
        );

        if (card instanceof Region region) {
            region.setMinWidth(520);
            region.setPrefWidth(520);
            region.setMaxWidth(520);

            region.setMinHeight(Region.USE_PREF_SIZE);
            region.setPrefHeight(Region.USE_COMPUTED_SIZE);
            region.setMaxHeight(Region.USE_PREF_SIZE);
        }

        StackPane root = new StackPane(card);
        root.getStyleClass().add("app-confirm-overlay");
        root.setAlignment(Pos.CENTER);
        root.setPrefSize(
                ownerWindow.getWidth(),
                ownerWindow.getHeight()
        );

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(
                ownerNode.getScene().getStylesheets()
        );

        stage.setScene(scene);
        stage.sizeToScene();
        stage.centerOnScreen();
        stage.showAndWait();

        return result.get();
    }

    /**
     * Lays out the card as a BorderPane: the top row holds a fixed 42x42 icon box and then a VBox
     * with the title above the wrapping message, and the bottom row right-aligns the buttons in
     * argument order. The other build*Content methods repeat this layout, varying only the icon,
     * its color and the style classes.
     */
    private static Node buildConfirmContent(
            String titleText,
            String messageText,
            Button btnCancelar,
            Button btnConfirmar
    ) {
        FontIcon icon = new FontIcon(
                BootstrapIcons.QUESTION_CIRCLE
        );

        icon.setIconSize(20);
        icon.setIconColor(Paint.valueOf("#818CF8"));

        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("app-confirm-primary-icon-box");
        // Min, pref and max all set to 42 keep the icon box square, so the HBox neither stretches
        // nor squeezes it when the message wraps.
        iconBox.setMinSize(42, 42);
        iconBox.setPrefSize(42, 42);
        iconBox.setMaxSize(42, 42);

        Label title = new Label(titleText);
        title.getStyleClass().add("app-confirm-title");

        Label message = new Label(messageText);
        message.getStyleClass().add("app-confirm-message");
        // Wrapping works here because the caller fixes the card width at 520; the label then grows
        // in height instead of width.
        message.setWrapText(true);

        VBox texts = new VBox(5, title, message);
        texts.setAlignment(Pos.CENTER_LEFT);

        HBox top = new HBox(14, iconBox, texts);
        top.setAlignment(Pos.CENTER_LEFT);

        // Buttons appear left to right in the given order, so Cancel always sits to the left of
        // the confirm button.
        HBox actions = new HBox(12, btnCancelar, btnConfirmar);
        actions.setAlignment(Pos.CENTER_RIGHT);

        BorderPane content = new BorderPane();
        content.getStyleClass().add("app-confirm-content");
        content.setTop(top);
        content.setBottom(actions);

        // A 24-pixel top margin on the bottom region separates the buttons from the text; the
        // margin applies because actions is a BorderPane child.
        BorderPane.setMargin(actions, new Insets(24, 0, 0, 0));

        return content;
    }

    /**
     * Unlike the other builders, this one takes its title and message from I18n keys, and the
     * warning icon is slightly smaller at 18.
     */
    private static Node buildDeleteContent(
            String entityName,
            Button btnCancelar,
            Button btnExcluir
    ) {
        FontIcon icon = new FontIcon(
                BootstrapIcons.EXCLAMATION_TRIANGLE
        );

        icon.setIconSize(18);
        icon.setIconColor(Paint.valueOf("#ff4655"));

        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("app-confirm-danger-icon-box");
        iconBox.setMinSize(42, 42);
        iconBox.setPrefSize(42, 42);
        iconBox.setMaxSize(42, 42);

        Label title = new Label(
                I18n.get("alerts.deleteTitle")
        );

        title.getStyleClass().add("app-confirm-title");

        // entityName is passed as an argument to the message template, so the wording around it
        // comes from the resource bundle.
        Label message = new Label(
                I18n.get("alerts.deleteMessage", entityName)
        );

        message.getStyleClass().add("app-confirm-message");
        message.setWrapText(true);

        VBox texts = new VBox(5, title, message);
        texts.setAlignment(Pos.CENTER_LEFT);

        HBox top = new HBox(14, iconBox, texts);
        top.setAlignment(Pos.CENTER_LEFT);

        HBox actions = new HBox(12, btnCancelar, btnExcluir);
        actions.setAlignment(Pos.CENTER_RIGHT);

        BorderPane content = new BorderPane();
        content.getStyleClass().add("app-confirm-content");
        content.setTop(top);
        content.setBottom(actions);

        BorderPane.setMargin(
                actions,
                new Insets(24, 0, 0, 0)
        );

        return content;
    }

    // =========================================================================================
    // Sucesso / Erro final
    // =========================================================================================

    /**
     * Exibe modal customizado de sucesso.
     *
     * @param ownerNode Node da tela pai
     * @param title Título
     * @param message Mensagem
     */
    public static void showSuccess(
            Node ownerNode,
            String title,
            String message
    ) {
        // Same flow as showWarning, with the success card and button style; unlike the error and
        // warning dialogs, nothing is logged.
        Window ownerWindow = ownerNode.getScene().getWindow();

        Stage stage = new Stage();
        stage.initOwner(ownerWindow);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initStyle(StageStyle.TRANSPARENT);

        Button btnOk = new Button(I18n.get("btn.ok"));
        btnOk.getStyleClass().add("app-success-button");
        btnOk.setOnAction(e -> stage.close());

        Node card = buildSuccessContent(
                title,
                message,
                btnOk
        );

        if (card instanceof Region region) {
            region.setMinWidth(520);
            region.setPrefWidth(520);
            region.setMaxWidth(520);

            region.setMinHeight(Region.USE_PREF_SIZE);
            region.setPrefHeight(Region.USE_COMPUTED_SIZE);
            region.setMaxHeight(Region.USE_PREF_SIZE);
        }

        StackPane root = new StackPane(card);
        root.getStyleClass().add("app-confirm-overlay");
        root.setAlignment(Pos.CENTER);

        root.setPrefSize(
                ownerWindow.getWidth(),
                ownerWindow.getHeight()
        );

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);

        scene.getStylesheets().addAll(
                ownerNode.getScene().getStylesheets()
        );

        stage.setScene(scene);
        stage.sizeToScene();
        stage.centerOnScreen();
        stage.showAndWait();
    }

    /**
     * Single-button form of the card layout; the actions HBox has no spacing because it holds only
     * OK.
     */
    private static Node buildSuccessContent(
            String titleText,
            String messageText,
            Button btnOk
    ) {
        FontIcon icon = new FontIcon(
                BootstrapIcons.CHECK2_CIRCLE
        );

        icon.setIconSize(20);
        icon.setIconColor(Paint.valueOf("#22c55e"));

        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("app-success-icon-box");
        iconBox.setMinSize(42, 42);
        iconBox.setPrefSize(42, 42);
        iconBox.setMaxSize(42, 42);

        Label title = new Label(titleText);
        title.getStyleClass().add("app-confirm-title");

        Label message = new Label(messageText);
        message.getStyleClass().add("app-confirm-message");
        message.setWrapText(true);

        VBox texts = new VBox(5, title, message);
        texts.setAlignment(Pos.CENTER_LEFT);

        HBox top = new HBox(14, iconBox, texts);
        top.setAlignment(Pos.CENTER_LEFT);

        HBox actions = new HBox(btnOk);
        actions.setAlignment(Pos.CENTER_RIGHT);

        BorderPane content = new BorderPane();
        content.getStyleClass().add("app-confirm-content");
        content.setTop(top);
        content.setBottom(actions);

        BorderPane.setMargin(
                actions,
                new Insets(24, 0, 0, 0)
        );

        return content;
    }

    /**
     * Error form of the single-button card, with the X_OCTAGON icon and the error icon-box style
     * class.
     */
    private static Node buildErrorContent(String titleText, String messageText, Button btnOk) {
        FontIcon icon = new FontIcon(BootstrapIcons.X_OCTAGON
        );

        icon.setIconSize(20);
        icon.setIconColor(Paint.valueOf("#ff4655"));

        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("app-error-icon-box");
        iconBox.setMinSize(42, 42);
        iconBox.setPrefSize(42, 42);
        iconBox.setMaxSize(42, 42);

        Label title = new Label(titleText);
        title.getStyleClass().add("app-confirm-title");

        Label message = new Label(messageText);
        message.getStyleClass().add("app-confirm-message");
        message.setWrapText(true);

        VBox texts = new VBox(5, title, message);
        texts.setAlignment(Pos.CENTER_LEFT);

        HBox top = new HBox(14, iconBox, texts);
        top.setAlignment(Pos.CENTER_LEFT);

        HBox actions = new HBox(btnOk);
        actions.setAlignment(Pos.CENTER_RIGHT);

        BorderPane content = new BorderPane();
        content.getStyleClass().add("app-confirm-content");
        content.setTop(top);
        content.setBottom(actions);

        BorderPane.setMargin(actions, new Insets(24, 0, 0, 0));

        return content;
    }

    /**
     * Warning form of the single-button card; it uses the same triangle icon as the delete card
     * but at size 20 and in a different color.
     */
    private static Node buildWarningContent(String titleText, String messageText, Button btnOk) {
        FontIcon icon = new FontIcon(BootstrapIcons.EXCLAMATION_TRIANGLE
        );

        icon.setIconSize(20);
        icon.setIconColor(Paint.valueOf("#f59e0b"));

        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("app-warning-icon-box");
        iconBox.setMinSize(42, 42);
        iconBox.setPrefSize(42, 42);
        iconBox.setMaxSize(42, 42);

        Label title = new Label(titleText);
        title.getStyleClass().add("app-confirm-title");

        Label message = new Label(messageText);
        message.getStyleClass().add("app-confirm-message");
        message.setWrapText(true);

        VBox texts = new VBox(5, title, message);
        texts.setAlignment(Pos.CENTER_LEFT);

        HBox top = new HBox(14, iconBox, texts);
        top.setAlignment(Pos.CENTER_LEFT);

        HBox actions = new HBox(btnOk);
        actions.setAlignment(Pos.CENTER_RIGHT);

        BorderPane content = new BorderPane();
        content.getStyleClass().add("app-confirm-content");
        content.setTop(top);
        content.setBottom(actions);

        BorderPane.setMargin(actions, new Insets(24, 0, 0, 0));

        return content;
    }
}
