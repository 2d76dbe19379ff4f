package br.com.tortelio.printer3dmanager.aplicacao.ui.consignacao;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.domain.consignacao.ItemConsignacao;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

final class ConsignacaoItemRow extends GridPane {
    private final UUID id; private final UUID produtoId; private final String codigo;
    private final TextField descricao = new TextField(); private final TextField variante = new TextField();
    /**
     * Bounds are 0 to 999999 and the start value of 1 is replaced by the item's quantity in the
     * constructor; quantity is read from the editor text in quantidadeAtual, not from this value.
     */
    private final Spinner<Integer> quantidade = new Spinner<>(0, 999_999, 1);
    private final TextField repasse = new TextField(); private final TextField sugerido = new TextField();
    private final Label subtotal = new Label(); private final Runnable onChanged; private int ordem;

    ConsignacaoItemRow(ItemConsignacao item, Runnable onChanged, Runnable onRemove) {
        this.id = item.id(); this.produtoId = item.produtoId(); this.codigo = item.codigoProduto(); this.ordem = item.ordem(); this.onChanged = onChanged;
        getStyleClass().addAll("orcamento-item-row", "consignacao-item-row");
        descricao.setText(item.descricao()); variante.setText(item.variante()); quantidade.getValueFactory().setValue(item.quantidade()); quantidade.setEditable(true);
        // A null price leaves the field empty, and dinheiro reads that back as null; toPlainString
        // writes a dot without a comma, so the text parses back unchanged.
        if (item.repasseUnitario() != null) repasse.setText(item.repasseUnitario().toPlainString());
        if (item.vendaSugerida() != null) sugerido.setText(item.vendaSugerida().toPlainString());
        descricao.setPromptText(I18n.get("consignacao.itemDescription")); variante.setPromptText(I18n.get("consignacao.variant"));
        repasse.setPromptText("0,00"); sugerido.setPromptText("0,00");
        for (Control campo : new Control[]{descricao, variante, quantidade, repasse, sugerido}) campo.getStyleClass().add("form-field");
        repasse.getStyleClass().add("consignacao-repasse-field"); sugerido.getStyleClass().add("consignacao-sugerido-field");
        subtotal.getStyleClass().add("orcamento-item-subtotal"); subtotal.setMinWidth(105);
        Button remover = new Button("", new FontIcon(BootstrapIcons.TRASH)); remover.getStyleClass().add("app-table-action-button");
        remover.setTooltip(new Tooltip(I18n.get("consignacao.removeItem"))); remover.setOnAction(e -> onRemove.run());
        // Cells 0 to 6 line up with the ColumnConstraints below: only the description column
        // grows, and the others keep fixed widths.
        setHgap(7); setAlignment(Pos.CENTER_LEFT); add(descricao,0,0); add(variante,1,0); add(quantidade,2,0); add(repasse,3,0); add(sugerido,4,0); add(subtotal,5,0); add(remover,6,0);
        ColumnConstraints desc = new ColumnConstraints(); desc.setHgrow(Priority.ALWAYS); getColumnConstraints().addAll(desc, new ColumnConstraints(155), new ColumnConstraints(82), new ColumnConstraints(125), new ColumnConstraints(125), new ColumnConstraints(110), new ColumnConstraints(40));
        // The editor text is watched as well as the value so that typed quantities update the
        // subtotal before the spinner commits them; the final call fills the label for the initial
        // values.
        descricao.textProperty().addListener((o,a,n)->changed()); variante.textProperty().addListener((o,a,n)->changed()); quantidade.valueProperty().addListener((o,a,n)->changed()); quantidade.getEditor().textProperty().addListener((o,a,n)->changed()); repasse.textProperty().addListener((o,a,n)->changed()); sugerido.textProperty().addListener((o,a,n)->changed()); atualizarSubtotal();
    }
    /**
     * Stores the new position before building the item; throws IllegalArgumentException when the
     * quantity or either price fails to parse.
     */
    ItemConsignacao toDomain(int novaOrdem) { ordem = novaOrdem; return new ItemConsignacao(id, produtoId, codigo, descricao.getText(), variante.getText(), quantidadeAtual(), dinheiro(repasse.getText()), dinheiro(sugerido.getText()), ordem); }
    UUID produtoId() { return produtoId; }
    /**
     * A missing transfer price counts as zero; for example, repasse "2,50" with quantity 4 gives
     * 10.00.
     */
    BigDecimal subtotalAtual() { BigDecimal valor = dinheiro(repasse.getText()); return valor == null ? BigDecimal.ZERO : valor.multiply(BigDecimal.valueOf(quantidadeAtual())); }
    /**
     * True only when both prices are present and the suggested price is below the transfer price,
     * e.g. repasse 10 with sugerido 8.
     */
    boolean precoInvertido() { BigDecimal r = dinheiro(repasse.getText()), s = dinheiro(sugerido.getText()); return r != null && s != null && s.compareTo(r) < 0; }
    /**
     * A blank, non-numeric or negative editor text becomes an IllegalArgumentException with a
     * localized message.
     */
    int quantidadeAtual() { try { int q = Integer.parseInt(quantidade.getEditor().getText().trim()); if (q < 0) throw new NumberFormatException(); return q; } catch (RuntimeException e) { throw new IllegalArgumentException(I18n.get("consignacao.invalidQuantity")); } }
    // With a comma present, dots are thousands separators and the comma is the decimal mark
    private static BigDecimal dinheiro(String texto) { if (texto == null || texto.isBlank()) return null; try { String n = texto.trim(); if (n.contains(",")) n = n.replace(".", "").replace(',', '.'); return new BigDecimal(n); } catch (NumberFormatException e) { throw new IllegalArgumentException(I18n.get("consignacao.invalidPrice")); } }
    private void changed() { atualizarSubtotal(); onChanged.run(); }
    /**
     * A parse error in either field shows a dash in place of an amount; valid values are formatted
     * as Brazilian currency.
     */
    private void atualizarSubtotal() { try { subtotal.setText(NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(subtotalAtual())); } catch (RuntimeException e) { subtotal.setText("—"); } }
}
