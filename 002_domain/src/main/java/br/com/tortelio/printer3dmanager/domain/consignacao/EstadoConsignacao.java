/*
 * States of a consignment revision: RASCUNHO before emission, EMITIDA after emitir succeeds.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

public enum EstadoConsignacao {
    RASCUNHO,
    EMITIDA
}
