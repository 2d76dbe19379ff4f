package br.com.tortelio.printer3dmanager.domain.configuracao;

/**
 * Tipo do valor de um parâmetro de cálculo, com seu rótulo de exibição.
 */
public enum ParametroTipo {

    INTEIRO("Inteiro"),

    PERCENTUAL("Percentual"),

    MONETARIO("Monetário"),

    DECIMAL("Decimal"),

    KILOWATTS_HORA("Quilowatt-hora");

    private final String label;

    ParametroTipo(String label) {
        this.label = label;
    }

    public String label() { return label; }

    @Override public String toString() { return label; }
}
