/*
 * Enumerates the modes a Form is set to: none, new or edit.
 */
package br.com.tortelio.printer3dmanager.aplicacao.domain;

public enum Mode { NONE, NEW, EDIT }
