/*
 * Builds the static Pix QR images the payment tests feed to the validator: the EMV payload with
 * its CRC16-CCITT (polynomial 0x1021, start 0xFFFF) and a PNG drawn by the QR writer.
 */
package br.com.tortelio.printer3dmanager.aplicacao.pagamento;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class QrPixTeste {

    private QrPixTeste() {
    }

    /** Payload Pix estático; valor não nulo inclui o campo 54 (valor fixo). */
    public static String payload(String chave, String valor) {
        String corpo = tlv("00", "01") + tlv("01", "11")
                + tlv("26", tlv("00", "br.gov.bcb.pix") + tlv("01", chave))
                + tlv("52", "0000") + tlv("53", "986") + (valor == null ? "" : tlv("54", valor))
                + tlv("58", "BR") + tlv("59", "OFICINA TESTE") + tlv("60", "SAO PAULO")
                + tlv("62", tlv("05", "***")) + "6304";
        return corpo + String.format("%04X", crc16(corpo));
    }

    /** O mesmo payload com os quatro dígitos do CRC trocados por outro valor. */
    public static String comCrcErrado(String payload) {
        int crc = Integer.parseInt(payload.substring(payload.length() - 4), 16);
        return payload.substring(0, payload.length() - 4) + String.format("%04X", (crc + 1) & 0xffff);
    }

    public static Path png(Path arquivo, String payload) {
        try {
            MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 320, 320),
                    "PNG", arquivo);
            return arquivo;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tlv(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    private static int crc16(String texto) {
        int crc = 0xffff;
        for (byte b : texto.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }
}
