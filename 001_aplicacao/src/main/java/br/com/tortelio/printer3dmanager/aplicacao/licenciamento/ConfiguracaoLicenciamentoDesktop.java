/*
 * Immutable pair of platform and destination strings, both stored trimmed; a null or blank value
 * throws IllegalArgumentException from the compact constructor.
 */
package br.com.tortelio.printer3dmanager.aplicacao.licenciamento;

public record ConfiguracaoLicenciamentoDesktop(String plataforma, String destino) {
    public ConfiguracaoLicenciamentoDesktop {
        plataforma = obrigatorio(plataforma, "plataforma");
        destino = obrigatorio(destino, "destino");
    }

    private static String obrigatorio(String valor, String campo) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException(campo + " e obrigatorio");
        }
        return valor.trim();
    }
}
