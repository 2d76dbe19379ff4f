/*
 * Client data attached to a quote, normalized at construction: the name is required and trimmed,
 * failing with IllegalArgumentException when null or blank, while contact and document are trimmed
 * and turn into null when blank.
 */
package br.com.tortelio.printer3dmanager.domain.orcamento;

import java.util.UUID;

public record ClienteOrcamento(UUID clienteId, String nome, String contato, String documento) {
    public ClienteOrcamento {
        nome = obrigatorio(nome, "cliente é obrigatório");
        contato = opcional(contato);
        documento = opcional(documento);
    }

    private static String obrigatorio(String valor, String mensagem) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException(mensagem);
        }
        return valor.trim();
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
