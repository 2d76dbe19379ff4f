/*
 * Carries an accessory's id, display label, unit price and unit. As a record, its equality and
 * hashing use all four components.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio;

import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Referência leve a um acessório. toString() exibe o label.
 */
public record AcessorioRef(
    UUID id,
    String label,
    BigDecimal valorUnitario,
    Unidade unidade
) {
  @Override
  public String toString() { return label; }
}
