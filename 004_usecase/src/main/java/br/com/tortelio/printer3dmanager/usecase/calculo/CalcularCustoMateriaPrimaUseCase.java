/*
 * Prices raw material by weight in grams against a list of filament ids. Each id is resolved
 * through the gateway into a per-kg value. The values that remain are passed with the weight to
 * CalculoCustoMateriaPrima, and its resultMaximo is returned. A non-positive weight, an empty or
 * null list, or the absence of any usable value gives zero with six decimals.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.calculo.CalculoCustoMateriaPrima;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class CalcularCustoMateriaPrimaUseCase {
    private static final int SCALE = 6;

    private final FilamentoGateway filamentoGateway;

    public CalcularCustoMateriaPrimaUseCase(FilamentoGateway filamentoGateway) {
        this.filamentoGateway = Objects.requireNonNull(filamentoGateway, "filamentoGateway é obrigatório");
    }

    public BigDecimal calcular(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");
        // The weight is a primitive int, so there is no null case, only zero or negative.
        if (input.pesoGramas() <= 0) {
            return zero();
        }
        if (input.filamentoIds() == null || input.filamentoIds().isEmpty()) {
            return zero();
        }
        List<BigDecimal> valoresPorKg = buscarValoresPorKgValidos(input.filamentoIds());
        // This covers lists whose ids were all null, unknown or priced at zero or less.
        if (valoresPorKg.isEmpty()) {
            return zero();
        }
        return new CalculoCustoMateriaPrima(input.pesoGramas(), valoresPorKg).resultMaximo();
    }

    /**
     * Values keep the order of the ids and are not deduplicated, so a repeated id adds its value
     * twice. Optional.map turns a null valor into empty, so a null is dropped just like a missing
     * filament. Example: [a, null, b], where b is unknown, gives a list holding only a's value.
     */
    private List<BigDecimal> buscarValoresPorKgValidos(List<UUID> filamentoIds) {
        List<BigDecimal> valoresPorKg = new ArrayList<>();
        for (UUID id : filamentoIds) {
            if (id == null) {
                continue;
            }
            filamentoGateway.findById(id)
                    .map(Filamento::valor)
                    .filter(valor -> valor.compareTo(BigDecimal.ZERO) > 0)
                    .ifPresent(valoresPorKg::add);
        }
        return valoresPorKg;
    }

    private static BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record Input(int pesoGramas, List<UUID> filamentoIds) {
    }
}
