/*
 * Units of measure, each with a description and a symbol. toString joins them, so KG prints as
 * "Quilograma (KG)" and G as "Grama (g)". valueOf still needs the constant name, not this text.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

/**
 * Unidades de medida, com descrição e símbolo.
 */
public enum Unidade {
    UN("Unidade", "UN"),
    KG("Quilograma", "KG"),
    G("Grama", "g"),
    M("Metro", "m"),
    CM("Centímetro", "cm"),
    H("Hora", "h"),
    L( "Litro", "L"),
    MM("Mililitros", "ml");

    private final String descricao;
    private final String simbolo;

    Unidade(String descricao, String simbolo) {
        this.descricao = descricao;
        this.simbolo = simbolo;
    }

    public String descricao() { return descricao; }

    public String simbolo() { return simbolo; }

    @Override
    public String toString() {
        return descricao + " (" + simbolo + ")";
    }
}
