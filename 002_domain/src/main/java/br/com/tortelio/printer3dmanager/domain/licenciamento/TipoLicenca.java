/*
 * Licence kinds; TRIAL requires an end date and can produce warnings.
 */
package br.com.tortelio.printer3dmanager.domain.licenciamento;

public enum TipoLicenca {
    TRIAL,
    ADQUIRIDA
}
