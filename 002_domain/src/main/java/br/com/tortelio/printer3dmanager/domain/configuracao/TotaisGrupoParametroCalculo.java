package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.math.BigDecimal;

/**
 * Totais resultantes para cada grupo de parâmetros de cálculo.
 */
public record TotaisGrupoParametroCalculo(BigDecimal custo, BigDecimal taxaAdicional, BigDecimal desconto){}
