/*
 * Kinds of quote line; everything other than PRODUTO counts as an extra.
 */
package br.com.tortelio.printer3dmanager.domain.orcamento;

public enum TipoItemOrcamento {
    PRODUTO,
    ACESSORIO,
    EMBALAGEM
}
