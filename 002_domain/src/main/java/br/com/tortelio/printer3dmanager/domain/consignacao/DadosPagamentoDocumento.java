/*
 * Payment data for the document, including a QR image held as a byte array. Strings are trimmed
 * and blank ones become null. The array is cloned on the way in and on every read, so callers
 * cannot alter the stored bytes. A record compares arrays by reference, so equals and hashCode are
 * overridden to compare the image contents.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

import java.util.Arrays;
import java.util.Objects;

public record DadosPagamentoDocumento(
    String favorecido,
    String meio,
    String identificador,
    String payload,
    byte[] imagemQr,
    String mimeType,
    boolean favorecidoConfirmado
) {

    public DadosPagamentoDocumento {
        favorecido = opcional(favorecido);
        meio = opcional(meio);
        identificador = opcional(identificador);
        payload = opcional(payload);
        imagemQr = imagemQr == null ? null : imagemQr.clone();
        mimeType = opcional(mimeType);
    }

    public byte[] imagemQr() {
        return imagemQr == null ? null : imagemQr.clone();
    }

    /**
     * Issuable only when favorecido, meio, payload and a non-empty image are present and the payee
     * is explicitly confirmed; identificador and mimeType are not required.
     */
    public boolean validoParaEmissao() {
        return favorecido != null
            && meio != null
            && payload != null
            && imagemQr != null
            && imagemQr.length > 0
            && favorecidoConfirmado;
    }

    public static DadosPagamentoDocumento vazio() {
        return new DadosPagamentoDocumento(null, null, null, null, null, null, false);
    }

    @Override
    public boolean equals(Object outro) {
        if (this == outro) return true;
        if (!(outro instanceof DadosPagamentoDocumento dados)) return false;
        return favorecidoConfirmado == dados.favorecidoConfirmado
            && Objects.equals(favorecido, dados.favorecido)
            && Objects.equals(meio, dados.meio)
            && Objects.equals(identificador, dados.identificador)
            && Objects.equals(payload, dados.payload)
            && Arrays.equals(imagemQr, dados.imagemQr)
            && Objects.equals(mimeType, dados.mimeType);
    }

    @Override
    public int hashCode() {
        // Combines the hash of the other fields with Arrays.hashCode of the image, so equal
        // contents give equal hashes, matching Arrays.equals in equals.
        var resultado = Objects.hash(favorecido, meio, identificador, payload, mimeType, favorecidoConfirmado);
        return 31 * resultado + Arrays.hashCode(imagemQr);
    }

    private static String opcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
