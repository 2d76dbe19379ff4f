/*
 * Prices packaging from a packaging id and a quantity. The id is resolved through the gateway, and
 * the entity is passed with the quantity to CalculoCustoEmbalagem. Every invalid or missing case
 * returns zero with six decimals instead of throwing, so callers can always treat the result as a
 * number.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.calculo.CalculoCustoEmbalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class CalcularCustoEmbalagemUseCase {
    private static final int SCALE = 6;

    private final EmbalagemGateway embalagemGateway;

    public CalcularCustoEmbalagemUseCase(EmbalagemGateway embalagemGateway) {
        this.embalagemGateway = Objects.requireNonNull(embalagemGateway, "embalagemGateway é obrigatório");
    }

    public BigDecimal calcular(Input input) {
        Objects.requireNonNull(input, "input é obrigatório");
        // A null id, a null quantity or a quantity of zero or less all skip the gateway lookup
        // entirely.
        if (input.embalagemId() == null || input.quantidade() == null || input.quantidade() <= 0) {
            return zero();
        }
        // An id that matches no packaging also gives zero and is not treated as an error.
        Optional<Embalagem> embalagem = embalagemGateway.findById(input.embalagemId());
        if (embalagem.isEmpty()) {
            return zero();
        }
        // The whole entity is passed, not just a price, so the domain calculation decides which of
        // its fields to use.
        return new CalculoCustoEmbalagem(embalagem.get(), input.quantidade()).result();
    }

    private static BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    public record Input(UUID embalagemId, Integer quantidade) {
    }
}
