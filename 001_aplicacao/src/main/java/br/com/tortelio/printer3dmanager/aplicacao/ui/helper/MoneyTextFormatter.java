/*
 * Builds a JavaFX TextFormatter that keeps a field always showing a pt-BR currency amount with two
 * decimals. The converter formats values with the pt-BR currency format and parses text by keeping
 * only its digits and reading them as cents. The change filter applies the same digits-as-cents
 * rule on every edit and replaces the whole field text.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

public final class MoneyTextFormatter {

    private static final Locale PT_BR = new Locale("pt", "BR");

    private MoneyTextFormatter() {}

    public static TextFormatter<BigDecimal> brl() {

        StringConverter<BigDecimal> converter = new StringConverter<>() {

            @Override
            public String toString(BigDecimal value) {
                if (value == null) value = BigDecimal.ZERO;

                // A new NumberFormat is created per call, so no formatter instance is shared
                // between calls.
                NumberFormat brl = NumberFormat.getCurrencyInstance(PT_BR);
                brl.setMinimumFractionDigits(2);
                brl.setMaximumFractionDigits(2);

                return brl.format(value);
            }

            @Override
            public BigDecimal fromString(String text) {
                if (text == null || text.isBlank()) return BigDecimal.ZERO;

                // Currency symbol, separators and spaces are dropped, so "R$ 12,34" gives digits
                // "1234", which becomes 12.34.
                String digits = text.replaceAll("\\D", "");
                if (digits.isEmpty()) return BigDecimal.ZERO;

                return new BigDecimal(digits)
                        .movePointLeft(2)
                        .setScale(2, RoundingMode.DOWN);
            }
        };

        // Treats all typed digits as cents and reformats the whole field on every edit.
        UnaryOperator<TextFormatter.Change> filter = change -> {

            // Caret and selection moves carry no content change and pass through untouched.
            if (!change.isContentChange()) {
                return change;
            }

            String newText = change.getControlNewText();

            String digits = newText.replaceAll("\\D", "");

            BigDecimal bd = digits.isEmpty()
                    ? BigDecimal.ZERO
                    : new BigDecimal(digits).movePointLeft(2);

            bd = bd.setScale(2, RoundingMode.DOWN);

            String formatted = converter.toString(bd);

            // The whole text is replaced and the caret moved to the end. On "R$ 0,00", typing 5
            // gives digits "0005", which becomes "R$ 0,05", and backspace on "R$ 12,34" gives
            // 1.23.
            change.setRange(0, change.getControlText().length());
            change.setText(formatted);

            change.selectRange(formatted.length(), formatted.length());

            return change;
        };

        return new TextFormatter<>(converter, BigDecimal.ZERO, filter);
    }
}
