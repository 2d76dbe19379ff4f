/*
 * Prices a set of accessories given as a map from id to quantity. Every usable entry is looked up
 * through the gateway to collect its unit value. The original quantities map is then handed,
 * together with the collected unit values, to CalculoCustoAcessorios, which produces the result. A
 * null or empty map short-circuits to zero without any lookups.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.calculo.CalculoCustoAcessorios;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class CalcularCustoAcessoriosUseCase {
    private static final int SCALE = 6;

    private final AcessorioGateway acessorioGateway;

    public CalcularCustoAcessoriosUseCase(AcessorioGateway acessorioGateway) {
        this.acessorioGateway = Objects.requireNonNull(acessorioGateway, "acessorioGateway é obrigatório");
    }

    public BigDecimal calcular(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");
        if (input.quantidades() == null || input.quantidades().isEmpty()) {
            return zero();
        }
        // Only the price map is filtered; the quantities map passed next is the original one and
        // can still hold entries that have no price.
        Map<UUID, BigDecimal> valoresUnitarios = buscarValoresUnitariosValidos(input.quantidades());
        return new CalculoCustoAcessorios(input.quantidades(), valoresUnitarios).result();
    }

    /**
     * Performs one gateway lookup per entry that passes the id and quantity checks. An entry is
     * left out when its id or quantity is null, its quantity is zero or negative, the accessory is
     * not found, or its value is null or not positive. Example: {a→2, b→0, c→1}, where c has value
     * 0, gives a map holding only a and its value.
     */
    private Map<UUID, BigDecimal> buscarValoresUnitariosValidos(Map<UUID, Integer> quantidades) {
        Map<UUID, BigDecimal> unit = new HashMap<>();
        for (Map.Entry<UUID, Integer> entry : quantidades.entrySet()) {
            UUID id = entry.getKey();
            Integer quantidade = entry.getValue();
            if (id == null || quantidade == null || quantidade <= 0) {
                continue;
            }
            Optional<Acessorio> acessorio = acessorioGateway.findById(id);
            if (acessorio.isEmpty()) {
                continue;
            }
            BigDecimal valor = acessorio.get().valor();
            if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            unit.put(id, valor);
        }
        return unit;
    }

    /**
     * Zero is given the class's scale of six decimals, so early returns share that scale.
     */
    private static BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record Input(Map<UUID, Integer> quantidades) {
    }
}
