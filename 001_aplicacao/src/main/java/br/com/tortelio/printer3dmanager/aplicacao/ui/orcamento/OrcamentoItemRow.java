package br.com.tortelio.printer3dmanager.aplicacao.ui.orcamento;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.orcamento.ItemOrcamento;
import br.com.tortelio.printer3dmanager.domain.orcamento.TipoItemOrcamento;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

final class OrcamentoItemRow extends GridPane {

    private final UUID id;
    private final UUID produtoId;
    private final String imagemReferencia;
    private final ComboBox<TipoItemOrcamento> tipo = new ComboBox<>();
    private final TextField descricao = new TextField();
    /**
     * The spinner is bounded to 1–999999, but `quantidadeAtual` parses the editor text directly,
     * so the typed text is what is used.
     */
    private final Spinner<Integer> quantidade = new Spinner<>(1, 999999, 1);
    private final TextField preco = new TextField();
    private final Label subtotal = new Label();
    private final Runnable onChanged;

    OrcamentoItemRow(ItemOrcamento item, Runnable onChanged, Runnable onRemove) {
        this.id = item.id();
        this.produtoId = item.produtoId();
        this.imagemReferencia = item.imagemReferencia();
        this.onChanged = onChanged;
        getStyleClass().add("orcamento-item-row");

        tipo.getItems().setAll(TipoItemOrcamento.values());
        tipo.setValue(item.tipo());
        // Items of type `PRODUTO` keep their type locked. Other types can be switched freely.
        tipo.setDisable(item.tipo() == TipoItemOrcamento.PRODUTO);
        descricao.setText(item.descricao());
        // The fields are filled before any listener is attached below, so populating the row never
        // triggers `onChanged`.
        quantidade.getValueFactory().setValue(item.quantidade());
        quantidade.setEditable(true);
        preco.setPromptText(I18n.get("orcamento.pricePrompt"));
        tipo.getStyleClass().add("form-field");
        descricao.getStyleClass().add("form-field");
        quantidade.getStyleClass().add("form-field");
        preco.getStyleClass().add("form-field");
        subtotal.getStyleClass().add("orcamento-item-subtotal");
        if (item.precoUnitario() != null) preco.setText(item.precoUnitario().toPlainString());

        Button remover = new Button("", new FontIcon(BootstrapIcons.TRASH));
        remover.getStyleClass().add("app-table-action-button");
        remover.setTooltip(new Tooltip(I18n.get("orcamento.removeItem")));
        remover.setOnAction(_ -> onRemove.run());

        setHgap(8);
        setVgap(4);
        setAlignment(Pos.CENTER_LEFT);
        add(tipo, 0, 0); add(descricao, 1, 0); add(quantidade, 2, 0);
        add(preco, 3, 0); add(subtotal, 4, 0); add(remover, 5, 0);
        tipo.setPrefWidth(120);
        descricao.setMaxWidth(Double.MAX_VALUE);
        quantidade.setPrefWidth(90);
        preco.setPrefWidth(120);
        subtotal.setMinWidth(105);
        subtotal.setAlignment(Pos.CENTER_RIGHT);
        ColumnConstraints description = new ColumnConstraints();
        description.setHgrow(Priority.ALWAYS);
        // Six constraints match the six columns: fixed widths everywhere except the description
        // column, which takes the remaining space.
        getColumnConstraints().addAll(
                new ColumnConstraints(120), description, new ColumnConstraints(90),
                new ColumnConstraints(120), new ColumnConstraints(110), new ColumnConstraints(42));

        descricao.textProperty().addListener((_, _, _) -> changed());
        quantidade.valueProperty().addListener((_, _, _) -> changed());
        // The editor text is watched as well, because the spinner value only changes on commit;
        // typing updates the subtotal immediately.
        quantidade.getEditor().textProperty().addListener((_, _, _) -> changed());
        preco.textProperty().addListener((_, _, _) -> changed());
        atualizarSubtotal();
    }

    ItemOrcamento toDomain() { return new ItemOrcamento(id, tipo.getValue(), produtoId, descricao.getText(), quantidadeAtual(), precoInformado(), imagemReferencia); }
    UUID produtoId() { return produtoId; }
    /**
     * The price is rounded to two places, multiplied by the quantity, then rounded again. For
     * example, "12,50" with quantity 3 gives 37.50. An empty price counts as zero, but a malformed
     * price or quantity throws.
     */
    BigDecimal subtotalAtual() { BigDecimal valor = precoInformado(); return valor == null ? BigDecimal.ZERO : valor.setScale(2, ItemOrcamento.ARREDONDAMENTO).multiply(BigDecimal.valueOf(quantidadeAtual())).setScale(2, ItemOrcamento.ARREDONDAMENTO); }

    private BigDecimal precoInformado() {
        String texto = preco.getText();
        if (texto == null || texto.isBlank()) return null;
        try {
            String normalizado = texto.trim();
            // A comma is read as Brazilian notation: dots are dropped as thousands separators and
            // the comma becomes the decimal point, so "1.234,56" becomes 1234.56. Without a comma
            // the text is parsed as-is, so "1.234" means 1.234.
            if (normalizado.contains(",")) normalizado = normalizado.replace(".", "").replace(',', '.');
            return new BigDecimal(normalizado);
        } catch (NumberFormatException e) { throw new IllegalArgumentException(I18n.get("orcamento.invalidPrice")); }
    }

    private int quantidadeAtual() {
        // `RuntimeException` also covers a null editor text, not only `NumberFormatException`;
        // both become the same localized error.
        try { return Integer.parseInt(quantidade.getEditor().getText().trim()); }
        catch (RuntimeException e) { throw new IllegalArgumentException(I18n.get("orcamento.invalidQuantity")); }
    }

    private void changed() { atualizarSubtotal(); onChanged.run(); }
    /**
     * The subtotal listener must not throw while the user is mid-edit, so any parse failure shows
     * a dash instead. `changed` still calls `onChanged` afterwards.
     */
    private void atualizarSubtotal() { try { subtotal.setText(formatar(subtotalAtual())); } catch (RuntimeException e) { subtotal.setText("—"); } }
    private static String formatar(BigDecimal valor) {
        // The Brazilian locale gives a comma decimal separator and dot grouping, together with the
        // real currency symbol.
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"));
        nf.setCurrency(Currency.getInstance("BRL"));
        return nf.format(valor);
    }
}
