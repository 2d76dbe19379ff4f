/*
 * Builds a name for a copied product by appending the copy suffix, numbered from the second
 * attempt on, and cutting the base so the result fits TAMANHO_MAXIMO characters. Candidates are
 * tried in order, and the first one absent from the existing names is returned.
 */
package br.com.tortelio.printer3dmanager.domain.produto;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class NomeCopiaProduto {

    public static final int TAMANHO_MAXIMO = 160;
    private static final String SUFIXO = " cópia";

    private NomeCopiaProduto() {}

    /**
     * Retorna o primeiro nome livre a partir do nome do produto original.
     * A verificação é case-insensitive.
     */
    public static String primeiroDisponivel(String nomeBase, Collection<String> nomesExistentes) {
        String base = Objects.requireNonNull(nomeBase, "nomeBase é obrigatório").trim();
        if (base.isEmpty()) {
            throw new IllegalArgumentException("nomeBase é obrigatório");
        }

        // Existing names are trimmed and lower-cased with Locale.ROOT once and nulls are dropped,
        // so each candidate costs one set lookup; a null collection counts as no names.
        Set<String> normalizados = nomesExistentes == null
                ? Set.of()
                : nomesExistentes.stream()
                        .filter(Objects::nonNull)
                        .map(NomeCopiaProduto::normalizar)
                        .collect(Collectors.toSet());

        for (int numero = 1; numero < Integer.MAX_VALUE; numero++) {
            // Attempt 1 uses " cópia" alone and attempt n uses " cópia n", giving Vaso cópia, then
            // Vaso cópia 2, then Vaso cópia 3.
            String sufixo = numero == 1
                    ? SUFIXO
                    : SUFIXO + " " + numero;
            // The base gets whatever room the suffix leaves: 160 minus 6 leaves 154 characters on
            // the first attempt, and 160 minus 8 leaves 152 for " cópia 2".
            int limiteBase = TAMANHO_MAXIMO - sufixo.length();
            if (limiteBase <= 0) {
                throw new IllegalStateException("Sufixo da cópia excede o tamanho máximo");
            }

            // Trailing spaces left by the cut are stripped so no double space appears before the
            // suffix, so a candidate may be shorter than 160.
            String baseAjustada = base.substring(0, Math.min(base.length(), limiteBase))
                    .stripTrailing();
            String candidato = baseAjustada + sufixo;
            if (!normalizados.contains(normalizar(candidato))) {
                return candidato;
            }
        }

        throw new IllegalStateException("Não foi possível gerar um nome para a cópia");
    }

    private static String normalizar(String nome) {
        return nome.trim().toLowerCase(Locale.ROOT);
    }
}
