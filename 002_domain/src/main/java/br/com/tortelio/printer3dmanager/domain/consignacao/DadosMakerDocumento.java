/*
 * Maker contact data printed on a consignment document. Every field is trimmed and blank values
 * become null, so null always means absent. Emission needs only nome and contato, and vazio()
 * gives an all-absent instance.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

public record DadosMakerDocumento(
    String nome,
    String responsavel,
    String contato,
    String endereco,
    String redeSocial,
    String logoReferencia
) {

    public DadosMakerDocumento {
        nome = opcional(nome);
        responsavel = opcional(responsavel);
        contato = opcional(contato);
        endereco = opcional(endereco);
        redeSocial = opcional(redeSocial);
        logoReferencia = opcional(logoReferencia);
    }

    public boolean validoParaEmissao() {
        return nome != null && contato != null;
    }

    public static DadosMakerDocumento vazio() {
        return new DadosMakerDocumento(null, null, null, null, null, null);
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
