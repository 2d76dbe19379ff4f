/*
 * Postal address value with a random id from novo; the constructor trims every field, rejects null
 * or blank values for all but complemento and turns a blank complemento into null. No format is
 * checked, so CEP and UF are kept as given apart from trimming.
 */
package br.com.tortelio.printer3dmanager.domain.cliente;

import java.util.UUID;

public record Endereco(
        UUID id,
        String cep,
        String logradouro,
        String numero,
        String complemento,
        String bairro,
        String cidade,
        String uf,
        String pais) {

    /**
     * When several required fields are blank, the first in this order (cep, logradouro, numero,
     * bairro, cidade, uf, pais) names the exception.
     */
    public Endereco {
        if (id == null)
            throw new IllegalArgumentException("id do endereço é obrigatório");
        cep = textoObrigatorio(cep, "CEP é obrigatório");
        logradouro = textoObrigatorio(logradouro, "logradouro é obrigatório");
        numero = textoObrigatorio(numero, "número é obrigatório");
        complemento = textoOpcional(complemento);
        bairro = textoObrigatorio(bairro, "bairro é obrigatório");
        cidade = textoObrigatorio(cidade, "cidade é obrigatória");
        uf = textoObrigatorio(uf, "UF/estado é obrigatório");
        pais = textoObrigatorio(pais, "país é obrigatório");
    }

    public static Endereco novo(String cep, String logradouro, String numero,
            String complemento, String bairro,
            String cidade, String uf, String pais) {

        return new Endereco(UUID.randomUUID(), cep, logradouro, numero, complemento, bairro, cidade, uf, pais);
    }

    private static String textoObrigatorio(String valor, String mensagem) {
        if (valor == null || valor.isBlank())
            throw new IllegalArgumentException(mensagem);
        return valor.trim();
    }

    private static String textoOpcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
