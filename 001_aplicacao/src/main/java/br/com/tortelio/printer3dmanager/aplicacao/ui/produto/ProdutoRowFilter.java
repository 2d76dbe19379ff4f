/*
 * Builds a predicate that keeps product rows whose model and categories contain the given texts
 * and whose registration date falls inside an inclusive range. Filter texts are normalized once in
 * the constructor, and row values are normalized on every test, so matching ignores case, accents
 * and punctuation.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.domain.produto.Produto;

import java.text.Normalizer;
import java.time.LocalDate;
import java.util.Locale;
import java.util.function.Predicate;

public final class ProdutoRowFilter {
    private final String modeloFiltro;
    private final String categoriaFiltro;
    private final LocalDate dataInicial;
    private final LocalDate dataFinal;

    /**
     * An end date earlier than the start date is moved up to the start, so an end two days before
     * the start leaves a one-day range.
     */
    public ProdutoRowFilter(String modeloFiltro, String categoriaFiltro, LocalDate dataInicial, LocalDate dataFinal) {
        this.modeloFiltro = normalizar(modeloFiltro);
        this.categoriaFiltro = normalizar(categoriaFiltro);
        this.dataInicial = dataInicial;
        this.dataFinal = ajustarDataFinal(dataInicial, dataFinal);
    }

    public Predicate<ProdutoRow> toPredicate() {
        return row -> {
            if (row == null || row.getProduto() == null) {
                return false;
            }

            Produto produto = row.getProduto();

            if (!matchesTexto(produto.modelo(), modeloFiltro)) {
                return false;
            }

            if (!matchesTexto(row.categoriasProperty().get(), categoriaFiltro)) {
                return false;
            }

            LocalDate dataCadastro = row.dataCadastroProperty().get();
            return matchesData(dataCadastro);
        };
    }

    private boolean matchesTexto(String valor, String filtro) {
        // A filter that normalizes to empty, such as one made only of punctuation, matches every
        // row.
        if (filtro == null || filtro.isBlank()) {
            return true;
        }

        return normalizar(valor).contains(filtro);
    }

    private boolean matchesData(LocalDate data) {
        if (data == null) {
            return dataInicial == null && dataFinal == null;
        }

        // Both bounds are inclusive: a date equal to either bound passes.
        if (dataInicial != null && data.isBefore(dataInicial)) {
            return false;
        }

        return dataFinal == null || !data.isAfter(dataFinal);
    }

    // Uma data final anterior à inicial é ajustada para a inicial
    private LocalDate ajustarDataFinal(LocalDate inicial, LocalDate fim) {
        if (inicial == null || fim == null) {
            return fim;
        }

        return fim.isBefore(inicial) ? inicial : fim;
    }

    public static String normalizar(String valor) {
        if (valor == null) {
            return "";
        }

        String texto = Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Java's \p{Alnum} matches only ASCII by default, so letters that don't decompose to ASCII
        // also become spaces; for example "Suporte-Ação!" ends as "suporte acao".
        texto = texto.replaceAll("[^\\p{Alnum}\\s]", " ");
        texto = texto.replaceAll("\\s+", " ");

        return texto.trim().toLowerCase(Locale.ROOT);
    }
}
