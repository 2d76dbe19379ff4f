/*
 * Fixed identifiers for calculation parameters, each with a display label that label() and
 * toString() both return. Because toString gives the label, valueOf must receive the constant
 * name, so "MARKUP" works and "Markup" does not.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

/**
 * Identidade do parâmetro de cálculo, com seu rótulo de exibição.
 */
public enum ParametroCodigo {

    CUSTO_FIXO_MENSAL("Custo fixo mensal"),

    KILOWATTS_HORA("Custo Kw/h"),

    PERCENTUAL_FALHA("Percentual de falha"),

    MARKUP("Markup"),

    MARGEM_ATACADO("Margem atacado"),

    IMPOSTO("Impostos"),

    TAXA_CARTAO("Taxa de cartão"),

    CUSTO_ANUNCIO("Custo de anúncio"),

    DESCONTO("Desconto"),

    UNIDADES_MES("Unidades por mês");

    private final String label;

    ParametroCodigo(String label) {
        this.label = label;
    }

    public String label() { return label; }

    @Override public String toString() { return label; }
}
