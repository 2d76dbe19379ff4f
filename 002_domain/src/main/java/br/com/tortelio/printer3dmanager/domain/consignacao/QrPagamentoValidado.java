/*
 * QR payment data whose payload, image bytes and MIME type must all be present, non-blank and
 * non-empty, otherwise IllegalArgumentException is thrown. Text is trimmed, and the image is
 * cloned on entry and on each read, so the stored bytes cannot be changed from outside.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao;

public record QrPagamentoValidado(String payload, byte[] imagem, String mimeType) {

    public QrPagamentoValidado {
        if (payload == null || payload.isBlank()) {
            throw new IllegalArgumentException("payload é obrigatório");
        }
        if (imagem == null || imagem.length == 0) {
            throw new IllegalArgumentException("imagem é obrigatória");
        }
        if (mimeType == null || mimeType.isBlank()) {
            throw new IllegalArgumentException("tipo da imagem é obrigatório");
        }
        payload = payload.trim();
        imagem = imagem.clone();
        mimeType = mimeType.trim();
    }

    public byte[] imagem() {
        return imagem.clone();
    }
}
