/*
 * Text field with a fixed mask in which '#' takes one digit and every other character is shown as
 * is, e.g. "##:##". Typed, pasted or set text keeps only its digits, which fill the '#' places in
 * order; places not yet filled show '_', so callers can tell incomplete input. With no digit the
 * text is blank, so the prompt text shows; setText(null) and clear() empty the field.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.helper;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Campo de texto com máscara de dígitos.
 */
public class MaskedTextField extends TextField {

    private final String mask;

    public MaskedTextField(String mask) {
        this.mask = mask;
        setTextFormatter(new TextFormatter<String>(change -> {
            String anterior = change.getControlText();
            if (change.isDeleted() && change.getText().isEmpty()
                    && change.getRangeEnd() - change.getRangeStart() == 1
                    && change.getControlCaretPosition() == change.getRangeEnd()
                    && !Character.isDigit(anterior.charAt(change.getRangeStart()))) {
                int inicio = change.getRangeStart();
                while (inicio > 0 && !Character.isDigit(anterior.charAt(inicio - 1))) {
                    inicio--;
                }
                if (inicio > 0) {
                    change.setRange(inicio - 1, change.getRangeEnd());
                    change.selectRange(inicio - 1, inicio - 1);
                }
            }
            String proposto = change.getControlNewText();
            String digitos = proposto.replaceAll("\\D", "");
            int digitosAntesDoCursor =
                    proposto.substring(0, Math.min(change.getCaretPosition(), proposto.length())).replaceAll("\\D", "").length();
            String formatado = formatar(digitos);
            change.setRange(0, change.getControlText().length());
            change.setText(formatado);
            int cursor = posicaoAposDigitos(formatado, digitosAntesDoCursor);
            change.selectRange(cursor, cursor);
            return change;
        }));
    }

    private String formatar(String digitos) {
        if (digitos.isEmpty()) {
            return "";
        }
        StringBuilder texto = new StringBuilder();
        int usados = 0;
        for (char simbolo : mask.toCharArray()) {
            if (simbolo == '#') {
                texto.append(usados < digitos.length() ? digitos.charAt(usados++) : '_');
            } else {
                texto.append(simbolo);
            }
        }
        return texto.toString();
    }

    private int posicaoAposDigitos(String formatado, int quantidade) {
        int vistos = 0;
        for (int i = 0; i < formatado.length(); i++) {
            if (vistos == quantidade && mask.charAt(i) == '#') {
                return i;
            }
            if (mask.charAt(i) == '#' && Character.isDigit(formatado.charAt(i))) {
                vistos++;
            }
        }
        return formatado.length();
    }
}
