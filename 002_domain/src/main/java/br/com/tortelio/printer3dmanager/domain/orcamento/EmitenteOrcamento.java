/*
 * Issuer data for a quote in which every field is optional and blank text becomes null;
 * validoParaExportacao requires only the name and contact, never the logo reference.
 */
package br.com.tortelio.printer3dmanager.domain.orcamento;

public record EmitenteOrcamento(String nome, String contato, String logoReferencia) {
    public EmitenteOrcamento {
        nome = opcional(nome);
        contato = opcional(contato);
        logoReferencia = opcional(logoReferencia);
    }

    public boolean validoParaExportacao() {
        return nome != null && contato != null;
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
