/*
 * Identifies a file by its content hash, size and modification time.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

import java.time.Instant;

public record FileSignature(
        String sha256,
        long sizeBytes,
        Instant lastModifiedAt
) {
    public FileSignature {
        // Only exactly 64 lowercase hex characters pass, so an uppercase digest must be lowercased
        // before building the record.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sha256 invalido");
        }
        if (sizeBytes < 0) {
            throw new IllegalArgumentException("sizeBytes invalido");
        }
    }
}
