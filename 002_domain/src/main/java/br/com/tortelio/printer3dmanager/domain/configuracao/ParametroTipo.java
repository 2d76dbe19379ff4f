package br.com.tortelio.printer3dmanager.domain.configuracao;

/**
 * Tipo do valor de um parâmetro de cálculo.
 */
public enum ParametroTipo {

    INTEIRO,

    PERCENTUAL,

    MONETARIO,

    DECIMAL,

    KILOWATTS_HORA
}
