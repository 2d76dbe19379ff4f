/*
 * Shows the configuration screen: a header with a title and back button, a language selector, and
 * fixed tabs that each hold a pane from a Spring ObjectProvider. All panes are fetched and the
 * whole UI is built once, in the constructor. The back button calls whatever Runnable was last
 * passed to setOnBack, and picking a new language saves it through I18n and shows a notice about
 * restarting.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.configuracao;

import br.com.tortelio.printer3dmanager.aplicacao.ui.BackableView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.IdiomaAplicacao;
import br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.AcessoriosPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.categoriaproduto.CategoriaProdutosPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.dispositivo.DispositivosPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentosPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.parametros.ParametrizacaoPane;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
public class ConfigView extends BorderPane implements BackableView {

    /**
     * Each provider is asked for its pane once, during buildUi in the constructor.
     */
    private final ObjectProvider<DispositivosPane> dispositivosPaneProvider;
    private final ObjectProvider<FilamentosPane> filamentosPaneProvider;
    private final ObjectProvider<AcessoriosPane> acessoriosPaneProvider;
    private final ObjectProvider<ParametrizacaoPane> parametrizacaoPaneProvider;
    private final ObjectProvider<CategoriaProdutosPane> categoriaProdutosPaneProvider;
    /**
     * A no-op default lets the back button be pressed before setOnBack is called.
     */
    private Runnable onBack = () -> {};

    public ConfigView(ObjectProvider<DispositivosPane> dispositivosPaneProvider,
                      ObjectProvider<FilamentosPane> filamentosPaneProvider,
                      ObjectProvider<AcessoriosPane> acessoriosPaneProvider,
                      ObjectProvider<ParametrizacaoPane> parametrizacaoPaneProvider,
                      ObjectProvider<CategoriaProdutosPane> categoriaProdutosPaneProvider) {
        this.dispositivosPaneProvider = dispositivosPaneProvider;
        this.filamentosPaneProvider = filamentosPaneProvider;
        this.acessoriosPaneProvider = acessoriosPaneProvider;
        this.parametrizacaoPaneProvider = parametrizacaoPaneProvider;
        this.categoriaProdutosPaneProvider = categoriaProdutosPaneProvider;
        buildUi();
    }

    @Override
    public void setOnBack(Runnable onBack) {
        // A null argument is replaced by a no-op, so onBack is never null.
        this.onBack = onBack != null ? onBack : () -> {};
    }

    private void buildUi() {
        // The BootstrapFX sheet supplies the btn, h2, card, fw-bold and nav-tabs classes used
        // below.
        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
        getStyleClass().add("bg-light");

        // === Header ===
        Label title = new Label(I18n.get("configView.title"));
        title.getStyleClass().add("h2");
        Button backBtn = new Button(I18n.get("configView.backButton"));
        backBtn.getStyleClass().addAll("btn", "btn-outline-secondary");
        backBtn.setOnAction(event -> onBack.run());

        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(12, title, spacer, backBtn);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(20, 24, 10, 24));
        setTop(header);

        // === Tabs ===
        TabPane tabs = new TabPane();
        // Tabs cannot be closed, so all five panes stay reachable.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("nav-tabs");
        // getObject is called here, so the pane beans are created or fetched while this view is
        // constructed.
        tabs.getTabs().addAll(
                tab(I18n.get("configView.devicesTab"), dispositivosPaneProvider.getObject()),
                tab(I18n.get("configView.filamentsTab"), filamentosPaneProvider.getObject()),
                tab(I18n.get("configView.accessoriesTab"), acessoriosPaneProvider.getObject()),
                tab(I18n.get("configView.parametersTab"), parametrizacaoPaneProvider.getObject()),
                tab(I18n.get("configView.categoriesTab"), categoriaProdutosPaneProvider.getObject())
        );

        // Colocamos as tabs dentro de um VBox com padding
        VBox centerBox = new VBox(12, buildLanguageSelector(), tabs);
        // The language row sits above the tabs in the same padded column.
        centerBox.setPadding(new Insets(12, 24, 24, 24));
        setCenter(centerBox);
    }

    private Node buildLanguageSelector() {
        Label label = new Label(I18n.get("configView.languageLabel"));
        label.getStyleClass().add("fw-bold");
        ComboBox<IdiomaAplicacao> language = new ComboBox<>();
        // Every IdiomaAplicacao constant is offered in declaration order.
        language.getItems().setAll(IdiomaAplicacao.values());
        language.setConverter(new StringConverter<>() {
            @Override public String toString(IdiomaAplicacao value) {
                // Each language is shown by the text for its nomeKey, and a null value shows as
                // empty text.
                return value == null ? "" : I18n.get(value.nomeKey());
            }
            // This conversion is only needed for typed input, and the ComboBox is left
            // non-editable, so it returns null.
            @Override public IdiomaAplicacao fromString(String value) { return null; }
        });
        // The current preference is selected before the handler is attached, so this setup does
        // not save or show the notice.
        language.getSelectionModel().select(I18n.getPreferredLanguage());
        language.setOnAction(event -> {
            IdiomaAplicacao selected = language.getValue();
            // Choosing the language that is already preferred does nothing.
            if (selected == null || selected == I18n.getPreferredLanguage()) return;
            // Only the stored preference changes here; the labels already built in this view are
            // not updated.
            I18n.savePreferredLanguage(selected);
            // showAndWait blocks until the notice is dismissed.
            new Alert(Alert.AlertType.INFORMATION,
                    I18n.get("configView.languageRestartNotice")).showAndWait();
        });
        HBox row = new HBox(12, label, language);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 12, 10, 12));
        row.getStyleClass().add("card");
        return row;
    }

    /**
     * Wraps a pane in a Tab with the given title.
     */
    private Tab tab(String title, Node content) {
        Tab t = new Tab(title);
        t.setContent(content);
        return t;
    }

}
