/*
 * Fixed set of three categories used to classify a calculation parameter.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

/**
 * Categoria de classificação de um parâmetro de cálculo.
 */
public enum CategoriaParametro {
    ACRESCIMO,
    DESCONTO,
    FORMACAO_PRECO
}
