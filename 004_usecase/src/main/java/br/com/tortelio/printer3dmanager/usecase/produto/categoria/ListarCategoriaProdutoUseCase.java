/*
 * Lists every product category in alphabetical order by name, ignoring case.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.categoria;

import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.CategoriaProdutoGateway;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class ListarCategoriaProdutoUseCase {

    private final CategoriaProdutoGateway gateway;

    public ListarCategoriaProdutoUseCase(CategoriaProdutoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public List<CategoriaProduto> listar() {
        // The sort key is the lowercased name, so "bandeja", "Caneca" and "anel" come out as anel,
        // bandeja, Caneca. toLowerCase uses the default locale, and a null name would throw here.
        return gateway.findAll().stream()
                .sorted(Comparator.comparing(c -> c.nome().toLowerCase()))
                .toList();
    }

}
