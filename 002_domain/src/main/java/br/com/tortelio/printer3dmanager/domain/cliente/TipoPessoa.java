/*
 * Kind of person a Cliente represents; Cliente's constructor rejects null.
 */
package br.com.tortelio.printer3dmanager.domain.cliente;

public enum TipoPessoa {
    PESSOA_FISICA,
    PESSOA_JURIDICA
}
