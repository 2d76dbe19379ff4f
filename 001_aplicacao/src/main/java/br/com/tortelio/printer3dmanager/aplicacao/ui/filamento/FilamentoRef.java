/*
 * Holds the immutable filament data passed from the table to the form.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.filamento;

import br.com.tortelio.printer3dmanager.domain.configuracao.FilamentoTipo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

public record FilamentoRef(UUID id, String marca, String corHexadecimal, BigDecimal valorKg, FilamentoTipo tipo, String corDescricao) {
    /**
     * Converts price per kg to price per gram at six decimals, half-up. 120.00 gives 0.120000, and
     * a missing price gives zero.
     */
    public BigDecimal valorGrama() {
        if (valorKg == null)
            return BigDecimal.ZERO;
        return valorKg.divide(new BigDecimal("1000"), 6, RoundingMode.HALF_UP);
    }
}
