/*
 * Shows a JavaFX color picker next to a text field and keeps both in step with two string
 * properties, hex and descricao, which callers read and bind to. When the picker changes, it
 * writes the hex and replaces the description with a name guessed from the color. When hex
 * changes, it moves the picker, which then renames the color, so a description set before a hex
 * change is lost. A check box switches to a fixed generic value and locks the picker and the
 * field; it is not added to this box, so the caller must place it using getGenericaCheck. Pasting
 * six hex digits with Ctrl+V in the field sets the color.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import java.util.Locale;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

/**
 * Componente de cor com seletor JavaFX, valor hexadecimal e descricao em portugues do Brasil.
 */
public class HexColorPicker extends HBox {

    /**
     * Accepts exactly six hex digits with an optional leading #; three-digit forms such as #FFF
     * and eight-digit forms with alpha are rejected.
     */
    private static final Pattern HEX = Pattern.compile("^#?[0-9a-fA-F]{6}$");
    private static final String HEX_PADRAO = "#FFFFFF";
    private static final String HEX_GENERICO = "#8A8D91";

    private final ColorPicker picker;
    private final TextField descricaoField;
    private final CheckBox genericaCheck;

    /**
     * Holds #RRGGBB in upper case when written through setHex or the picker; a value written
     * straight into the property is kept as given unless it also moves the picker, whose listener
     * then writes back the normalized form.
     */
    private final StringProperty hex = new SimpleStringProperty(HEX_PADRAO);
    private final StringProperty descricao = new SimpleStringProperty("");

    public HexColorPicker() {
        this.picker = new ColorPicker(Color.WHITE);
        this.descricaoField = new TextField();
        this.genericaCheck = new CheckBox(I18n.get("hexColorPicker.generic"));

        setSpacing(8);
        setAlignment(Pos.CENTER_LEFT);
        setMaxWidth(Double.MAX_VALUE);
        getStyleClass().add("form-group");
        HBox.setHgrow(this, Priority.ALWAYS);

        picker.getStyleClass().addAll("form-field", "hex-color-picker");
        picker.setPrefWidth(64);
        picker.setMinWidth(64);

        descricaoField.setPromptText(I18n.get("hexColorPicker.descriptionPrompt"));
        descricaoField.getStyleClass().addAll("form-field", "hex-color-picker-field");
        HBox.setHgrow(descricaoField, Priority.ALWAYS);

        genericaCheck.getStyleClass().add("hex-color-picker-generic");
        // The check box follows this component's disabled state, while the picker and the field
        // below are disabled whenever it is ticked.
        genericaCheck.disableProperty().bind(disabledProperty());
        // Runs when the user toggles the box: ticking applies the generic value, and unticking
        // falls back to white with the default description.
        genericaCheck.setOnAction(e -> {
            if (genericaCheck.isSelected()) {
                setValue(HEX_GENERICO, I18n.get("hexColorPicker.generic"));
            } else {
                setValue(HEX_PADRAO, I18n.get("filamentoForm.defaultColorDescription"));
            }
        });
        picker.disableProperty().bind(genericaCheck.selectedProperty());
        descricaoField.disableProperty().bind(genericaCheck.selectedProperty());

        // Sincroniza picker -> properties
        picker.setValue(Color.web(hex.get()));
        // The hex is written only if it differs ignoring case, but the description is always
        // replaced by the guessed name, overwriting any text the user typed.
        picker.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV == null) return;
            String novoHex = toHex(newV);
            if (!novoHex.equalsIgnoreCase(hex.get())) {
                hex.set(novoHex);
            }
            descricao.set(nomeCorPtBr(newV)); // auto, sugestivo
        });

        // Sincroniza properties -> picker
        hex.addListener((obs, oldV, newV) -> {
            // Invalid or empty values draw the picker as white; comparing at 8-bit precision keeps
            // the picker, and its listener, from firing again when the color is already the same.
            String normalized = normalizeOrDefault(newV, HEX_PADRAO);
            Color c = Color.web(normalized);
            if (!colorsEqual(picker.getValue(), c)) {
                picker.setValue(c);
            }
            // Ticks the box exactly when the value is the generic one, so setting that value from
            // code also locks the picker and the field.
            genericaCheck.setSelected(HEX_GENERICO.equals(normalized));
        });

        // Descricao usuario x property
        descricaoField.textProperty().addListener((obs, oldV, newV) -> descricao.set(newV == null ? "" : newV.trim()));
        descricao.addListener((obs, oldV, newV) -> {
            String v = newV == null ? "" : newV;
            // The equality check stops the field listener and the property listener from writing
            // to each other without end.
            if (!v.equals(descricaoField.getText())) descricaoField.setText(v);
        });

        // Suporte a Ctrl+V no campo de descricao (nao no picker): tenta parsear hex
        descricaoField.setOnKeyPressed(e -> {
            // Only Ctrl+V is handled here; clipboard text that is not six hex digits is left to
            // the normal paste.
            if (e.isControlDown() && e.getCode() == KeyCode.V) {
                Clipboard clip = Clipboard.getSystemClipboard();
                if (clip.hasString()) {
                    String s = clip.getString().trim();
                    String normalized = normalizeOrNull(s);
                    if (normalized != null) {
                        // The description is set explicitly because the picker listener does not
                        // fire when the pasted color equals the current one; consuming the event
                        // keeps the hex text out of the field.
                        hex.set(normalized);
                        descricao.set(nomeCorPtBr(Color.web(normalized)));
                        e.consume();
                    }
                }
            }
        });

        getChildren().addAll(picker, descricaoField);
    }

    public CheckBox getGenericaCheck() {
        return genericaCheck;
    }

    // API
    public StringProperty hexProperty() {
        return hex;
    }

    public String getHex() {
        return hex.get();
    }

    /**
     * Anything that is not six hex digits, including null or blank, becomes #FFFFFF; for example "
     * ff8800 " is stored as #FF8800.
     */
    public void setHex(String value) {
        hex.set(normalizeOrDefault(value, HEX_PADRAO));
    }

    public StringProperty descricaoProperty() {
        return descricao;
    }

    public String getDescricao() {
        return descricao.get();
    }

    public void setDescricao(String value) {
        descricao.set(value == null ? "" : value.trim());
    }

    /**
     * Order matters: setting the hex can move the picker, whose listener rewrites the description,
     * so the description is applied second so that it wins.
     */
    public void setValue(String hex, String descricao) {
        setHex(hex);
        setDescricao(descricao);
    }

    /**
     * If the picker was not white, its listener first fills in a guessed name, which the empty
     * description then replaces.
     */
    public void clear() {
        setHex(HEX_PADRAO);
        setDescricao("");
    }

    // Helpers
    private static String normalizeOrDefault(String s, String def) {
        String n = normalizeOrNull(s);
        return n != null ? n : def;
    }

    /**
     * Trims, validates and upper-cases with Locale.ROOT so the result does not depend on the
     * default locale; returns null for null, blank or malformed input.
     */
    private static String normalizeOrNull(String s) {
        if (s == null) return null;
        String v = s.trim();
        if (v.isEmpty()) return null;
        if (!HEX.matcher(v).matches()) return null;
        if (!v.startsWith("#")) v = "#" + v;
        return v.toUpperCase(Locale.ROOT);
    }

    /**
     * Alpha is ignored. Each channel is scaled to 0-255 and rounded; for example red 0.5 gives
     * 127.5, which rounds to 128 and is written as 80.
     */
    private static String toHex(Color c) {
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Comparing at 8-bit precision treats tiny floating differences between Color objects as
     * equal; a null on either side is never equal.
     */
    private static boolean colorsEqual(Color a, Color b) {
        if (a == null || b == null) return false;
        return toHex(a).equalsIgnoreCase(toHex(b));
    }

    /**
     * Sugestao simples de nome da cor em pt-BR (heuristica por HSV).
     */
    private static String nomeCorPtBr(Color c) {
        // Very dark colors give black, very bright unsaturated ones white, and low saturation
        // gives a gray graded by brightness; otherwise the hue picks a base name with a dark or
        // light suffix. Example: #FF8800 has hue 32, saturation 1 and brightness 1, so it gives
        // Laranja, then Laranja claro because brightness is above 0.80.
        if (c == null) return "";

        double h = c.getHue();         // 0-360
        double s = c.getSaturation();  // 0-1
        double b = c.getBrightness();  // 0-1

        // cinzas / branco / preto
        if (b <= 0.08) return "Preto";
        if (b >= 0.97 && s <= 0.08) return "Branco";
        if (s <= 0.10) {
            if (b < 0.35) return "Cinza escuro";
            if (b > 0.75) return "Cinza claro";
            return "Cinza";
        }

        String base;
        // Red spans the wrap-around at 0/360, covering hues below 15 and from 345 up.
        if (h < 15 || h >= 345) base = "Vermelho";
        else if (h < 45) base = "Laranja";
        else if (h < 70) base = "Amarelo";
        else if (h < 160) base = "Verde";
        else if (h < 200) base = "Ciano";
        else if (h < 255) base = "Azul";
        else if (h < 290) base = "Roxo";
        else base = "Magenta";

        // variacoes por brilho
        if (b < 0.35) return base + " escuro";
        if (b > 0.80) return base + " claro";
        return base;
    }
}
