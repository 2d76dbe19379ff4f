/*
 * Point-of-sale data for the document. Text fields are trimmed and blank ones become null, while
 * clienteId is kept as given and may be null. Only nome is required for emission, and vazio()
 * gives an all-null instance.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

import java.util.UUID;

public record DadosPontoVendaDocumento(
    UUID clienteId,
    String nome,
    String responsavel,
    String contato,
    String endereco,
    String referencia
) {

    public DadosPontoVendaDocumento {
        nome = opcional(nome);
        responsavel = opcional(responsavel);
        contato = opcional(contato);
        endereco = opcional(endereco);
        referencia = opcional(referencia);
    }

    public boolean validoParaEmissao() {
        return nome != null;
    }

    public static DadosPontoVendaDocumento vazio() {
        return new DadosPontoVendaDocumento(null, null, null, null, null, null);
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
