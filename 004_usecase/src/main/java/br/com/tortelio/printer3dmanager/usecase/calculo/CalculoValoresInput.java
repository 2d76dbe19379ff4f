/*
 * Immutable input for the full value calculation. The compact constructor rejects a non-positive
 * tray quantity or markup, and a negative wholesale markup or packaging quantity. It then replaces
 * null collections with empty ones and copies the others, so later changes to the caller's list or
 * maps do not reach this record. Tempo, dispositivoSelecionado and embalagem are not checked and
 * may be null.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record CalculoValoresInput(
        int pesoGramas,
        float markupMultiplicador,
        float markupAtacadoMultiplicador,
        Duration tempo,
        int quantidadePorBandeja,
        List<UUID> filamentoIds,
        Map<UUID, Integer> acessorioQtd,
        Map<UUID, BigDecimal> parametrosSelecionadosValor,
        Dispositivo dispositivoSelecionado,
        Embalagem embalagem,
        int embalagemQuantidade
) {
    public CalculoValoresInput {
        if (quantidadePorBandeja <= 0) {
            throw new IllegalArgumentException("quantidadePorBandeja deve ser >= 1");
        }
        if (markupMultiplicador <= 0) {
            throw new IllegalArgumentException("markupMultiplicador deve ser maior que zero");
        }
        // Zero is allowed here, unlike markupMultiplicador above, which must be strictly positive.
        if (markupAtacadoMultiplicador < 0) {
            throw new IllegalArgumentException("markupAtacadoMultiplicador deve ser maior ou igual a zero");
        }
        if (embalagemQuantidade < 0) {
            throw new IllegalArgumentException("embalagemQuantidade não pode ser negativa");
        }
        // Map.copyOf and List.copyOf throw NullPointerException when a key, value or element is
        // null, so entries like these fail at construction.
        parametrosSelecionadosValor = parametrosSelecionadosValor == null ? Map.of() : Map.copyOf(parametrosSelecionadosValor);
        filamentoIds = filamentoIds == null ? List.of() : List.copyOf(filamentoIds);
        acessorioQtd = acessorioQtd == null ? Map.of() : Map.copyOf(acessorioQtd);
    }
}
