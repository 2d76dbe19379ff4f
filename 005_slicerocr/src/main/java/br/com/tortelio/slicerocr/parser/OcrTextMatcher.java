/*
 * Approximate text matching for OCR lines. Both sides are folded first: accents removed, lower
 * case, and every run of characters that are not letters or digits turned into one space. An alias
 * is then found anywhere in the line (lineContains) or at its start (startsWith) when some stretch
 * of the folded line is within maxDistance edits (insertions, deletions or substitutions) of it.
 */
package br.com.tortelio.slicerocr.parser;

import java.text.Normalizer;
import java.util.Locale;

final class OcrTextMatcher {

    private OcrTextMatcher() {
    }

    static boolean lineContains(String text, String alias, int maxDistance) {
        return distanciaMinima(text, alias, true) <= maxDistance;
    }

    static boolean startsWith(String line, String alias, int maxDistance) {
        return distanciaMinima(line, alias, false) <= maxDistance;
    }

    /**
     * Edit distance from the alias to the closest stretch of the text that ends anywhere; with
     * anywhere false the stretch must begin at the text's first character.
     */
    private static int distanciaMinima(String text, String alias, boolean anywhere) {
        if (text == null || alias == null) {
            return Integer.MAX_VALUE;
        }
        String texto = fold(text);
        String padrao = fold(alias);
        int[] anterior = new int[texto.length() + 1];
        int[] atual = new int[texto.length() + 1];
        for (int j = 0; j <= texto.length(); j++) {
            anterior[j] = anywhere ? 0 : j;
        }
        for (int i = 1; i <= padrao.length(); i++) {
            atual[0] = i;
            for (int j = 1; j <= texto.length(); j++) {
                int custo = padrao.charAt(i - 1) == texto.charAt(j - 1) ? 0 : 1;
                atual[j] = Math.min(Math.min(atual[j - 1] + 1, anterior[j] + 1), anterior[j - 1] + custo);
            }
            int[] troca = anterior;
            anterior = atual;
            atual = troca;
        }
        int melhor = Integer.MAX_VALUE;
        for (int valor : anterior) {
            melhor = Math.min(melhor, valor);
        }
        return melhor;
    }

    private static String fold(String text) {
        String semAcentos = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return semAcentos.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").strip();
    }
}
