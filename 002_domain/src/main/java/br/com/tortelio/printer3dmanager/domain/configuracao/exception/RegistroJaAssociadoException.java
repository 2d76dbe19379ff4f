/*
 * Unchecked exception whose fixed Portuguese message says an accessory linked to products cannot
 * be deleted. codigo() always returns the constant CODIGO, so an ErroLocalizavel handler can
 * resolve a localized text.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.exception;

import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;

public class RegistroJaAssociadoException extends RuntimeException implements ErroLocalizavel {

    public static final String CODIGO = "erro.acessorio.registroAssociado";

    public RegistroJaAssociadoException() {
        super("Este acessório não pode ser excluído, pois está associado a um ou mais produtos.");
    }

    @Override
    public String codigo() {
        return CODIGO;
    }
}
