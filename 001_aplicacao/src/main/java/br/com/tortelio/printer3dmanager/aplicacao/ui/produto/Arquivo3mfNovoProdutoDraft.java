/*
 * Checks that a path points to an existing regular file ending in .3mf and derives a product name
 * from the file name without the extension. The static factory is the only way to build an
 * instance, so every instance holds a normalized absolute path and a non-blank name of at most 160
 * characters.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

final class Arquivo3mfNovoProdutoDraft {

    /**
     * Limit applied to the derived name; for example, a 200-character base name keeps only its
     * first 160 characters.
     */
    static final int TAMANHO_MAXIMO_NOME_PRODUTO = 160;

    private final Path origem;
    private final String nomeProduto;

    private Arquivo3mfNovoProdutoDraft(Path origem, String nomeProduto) {
        this.origem = origem;
        this.nomeProduto = nomeProduto;
    }

    static Arquivo3mfNovoProdutoDraft preparar(Path origem) {
        Objects.requireNonNull(origem, "origem é obrigatória");

        // Resolving to an absolute, normalized path first means the existence check and the stored
        // origin use the same path.
        Path normalizada = origem.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalizada)) {
            throw new IllegalArgumentException("Arquivo .3mf não encontrado.");
        }

        String nomeArquivo = normalizada.getFileName().toString();
        if (!nomeArquivo.toLowerCase(Locale.ROOT).endsWith(".3mf")) {
            throw new IllegalArgumentException("O arquivo informado deve possuir extensão .3mf.");
        }

        // The extension is cut by length because the check above ignores case, so "Vaso.3MF"
        // becomes "Vaso"; trimming afterwards means a file named " .3mf" ends up blank and is
        // rejected.
        String nomeBase = nomeArquivo.substring(0, nomeArquivo.length() - ".3mf".length()).trim();
        if (nomeBase.isBlank()) {
            throw new IllegalArgumentException("O nome do arquivo .3mf não pode ser vazio.");
        }

        // Overlong names are cut silently rather than rejected.
        if (nomeBase.length() > TAMANHO_MAXIMO_NOME_PRODUTO) {
            nomeBase = nomeBase.substring(0, TAMANHO_MAXIMO_NOME_PRODUTO);
        }

        return new Arquivo3mfNovoProdutoDraft(normalizada, nomeBase);
    }

    Path origem() {
        return origem;
    }

    String nomeProduto() {
        return nomeProduto;
    }
}
