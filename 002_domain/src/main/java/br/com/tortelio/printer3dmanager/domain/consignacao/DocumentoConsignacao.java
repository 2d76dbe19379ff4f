/*
 * Metadata of a generated consignment document file: path, layout version, generation instant,
 * size in bytes and SHA-256 hash text. The constructor throws IllegalArgumentException for missing
 * or blank text, a null instant, or a size of zero or less, then trims the text fields.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

import java.time.Instant;

public record DocumentoConsignacao(
    String caminho,
    String versaoLayout,
    Instant geradoEm,
    long tamanhoBytes,
    String sha256
) {

    public DocumentoConsignacao {
        if (caminho == null || caminho.isBlank()) {
            throw new IllegalArgumentException("caminho do documento é obrigatório");
        }
        if (versaoLayout == null || versaoLayout.isBlank()) {
            throw new IllegalArgumentException("versão do layout é obrigatória");
        }
        if (geradoEm == null) {
            throw new IllegalArgumentException("data de geração é obrigatória");
        }
        if (tamanhoBytes <= 0) {
            throw new IllegalArgumentException("documento vazio");
        }
        if (sha256 == null || sha256.isBlank()) {
            throw new IllegalArgumentException("hash do documento é obrigatório");
        }
        caminho = caminho.trim();
        versaoLayout = versaoLayout.trim();
        sha256 = sha256.trim();
    }
}
