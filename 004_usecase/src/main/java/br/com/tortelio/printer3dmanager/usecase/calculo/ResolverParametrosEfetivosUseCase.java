/*
 * Pairs each selected parameter id with its catalog entry and the value the user entered. The ids
 * are fetched from the gateway in one call and indexed by id. Then every selection is checked:
 * null ids are skipped, while null or negative values and ids missing from the catalog abort with
 * IllegalArgumentException. The result is an immutable list whose ParametroEfetivo entries expose
 * the catalog's code, group and type beside the selected value.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Resolve os parâmetros que realmente participam do cálculo (parâmetro selecionado + valor efetivo).
 */
public class ResolverParametrosEfetivosUseCase {

    private final ParametroCalculoGateway parametroGateway;

    public ResolverParametrosEfetivosUseCase(ParametroCalculoGateway parametroGateway) {
        this.parametroGateway = Objects.requireNonNull(parametroGateway, "parametroGateway é obrigatório");
    }

    public List<ParametroEfetivo> executar(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");

        // An empty or null selection returns an empty list without querying the gateway.
        if (input.selecionadosValor() == null || input.selecionadosValor().isEmpty()) {
            return List.of();
        }

        List<UUID> ids = input.selecionadosValor().keySet().stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();

        List<ParametroCalculo> catalogo = parametroGateway.findByIds(ids);
        // If the catalog returns the same id twice, the first entry is kept. Entries with a null
        // id are dropped and later show up as "not found".
        Map<UUID, ParametroCalculo> porId = catalogo.stream()
                .filter(Objects::nonNull)
                .filter(p -> p.id() != null)
                .collect(Collectors.toMap(
                        ParametroCalculo::id,
                        p -> p,
                        (a, b) -> a
                ));

        List<ParametroEfetivo> efetivos = new ArrayList<>();

        for (Map.Entry<UUID, BigDecimal> entry : input.selecionadosValor().entrySet()) {
            UUID uuid = entry.getKey();
            BigDecimal valor = entry.getValue();

            if (uuid == null) continue;
            // A zero value is accepted, since only a negative sign or null is rejected.
            if (valor == null || valor.signum() < 0) {
                throw new IllegalArgumentException("Parâmetro selecionado com valor inválido: " + uuid);
            }

            ParametroCalculo parametro = porId.get(uuid);
            if (parametro == null) {
                throw new IllegalArgumentException("Parâmetro selecionado não encontrado no catálogo: " + uuid);
            }

            efetivos.add(new ParametroEfetivo(parametro, valor));
        }

        // The list order follows the iteration order of the map given in Input.
        return List.copyOf(efetivos);
    }

    public record Input(Map<UUID, BigDecimal> selecionadosValor) {}

    /**
     * The value is the one selected, not the catalog's. Code, group and type are always read from
     * the catalog entry.
     */
    public record ParametroEfetivo(ParametroCalculo parametro, BigDecimal valor) {
        public ParametroCodigo codigo() { return parametro.codigo(); }
        public GrupoParametroCalculo grupo() { return parametro.grupo(); }
        public ParametroTipo tipo() { return parametro.tipo(); }
    }

}
