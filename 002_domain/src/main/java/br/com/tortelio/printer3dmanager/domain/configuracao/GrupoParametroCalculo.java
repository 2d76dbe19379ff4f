package br.com.tortelio.printer3dmanager.domain.configuracao;

/**
 * Grupo do parâmetro de cálculo, com seu rótulo de exibição.
 */
public enum GrupoParametroCalculo {

    CUSTO("Custo"),

    TAXA_ADICIONAL("Taxa adicional"),

    DEDUCAO("Dedução"),

    DESCONTO("Desconto");

    private final String label;

    GrupoParametroCalculo(String label) {
        this.label = label;
    }

    public String label() { return label; }

    @Override public String toString() { return label; }
}
