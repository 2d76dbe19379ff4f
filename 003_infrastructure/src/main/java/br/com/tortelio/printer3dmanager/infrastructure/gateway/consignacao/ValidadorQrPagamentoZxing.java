/*
 * Turns an image file into a validated Pix payment QR code. The file is read and decoded, then
 * scanned by ZXing for QR codes only, with TRY_HARDER. The trimmed text must pass
 * validarPixSemValor before a QrPagamentoValidado is built from the payload, the raw bytes and a
 * PNG or JPEG MIME type. Every rejection is a ValidacaoDominioException carrying a message code.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ValidadorQrPagamento;
import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Component;

@Component
public class ValidadorQrPagamentoZxing implements ValidadorQrPagamento {

    @Override
    public QrPagamentoValidado validar(Path caminho) {
        try {
            byte[] bytes = Files.readAllBytes(caminho);
            BufferedImage imagem = ImageIO.read(caminho.toFile());
            if (imagem == null) throw erro("erro.consignacao.qrImagemInvalida");
            String payload = new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(imagem))),
                Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER, Boolean.TRUE)
            ).getText().trim();
            validarPixSemValor(payload);
            // probeContentType may return null or some other type (the saved preference has no
            // extension). Anything but PNG or JPEG falls back to the content: bytes starting with
            // the PNG signature give image/png, and everything else gives image/jpeg.
            String mime = Files.probeContentType(caminho);
            if (mime == null || (!mime.equals("image/png") && !mime.equals("image/jpeg")))
                mime = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? "image/png" : "image/jpeg";
            return new QrPagamentoValidado(payload, bytes, mime);
        } catch (NotFoundException e) {
            // ZXing throws NotFoundException when no QR code is located, which becomes a
            // user-facing rejection. I/O failures surface instead as an unchecked
            // IllegalStateException.
            throw erro("erro.consignacao.qrIlegivel");
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível ler o QR Code", e);
        }
    }

    static void validarPixSemValor(String payload) {
        Map<String, String> c = lerTlv(payload);
        // The top-level fields must be 00="01", 53="986" and 58="BR", the last ignoring case. A
        // missing field compares as null and fails.
        if (!"01".equals(c.get("00")) || !"986".equals(c.get("53")) || !"BR".equalsIgnoreCase(c.get("58")))
            throw erro("erro.consignacao.qrNaoPagamentoPix");
        // Only ids 26 to 51 are parsed again as nested TLV, and at least one must have subfield 00
        // equal to br.gov.bcb.pix. A malformed nested value throws qrPayloadInvalido rather than
        // being skipped.
        boolean pix = c.entrySet().stream().filter(e -> entre(e.getKey(), 26, 51)).map(Map.Entry::getValue)
            .map(ValidadorQrPagamentoZxing::lerTlv).anyMatch(v -> "br.gov.bcb.pix".equalsIgnoreCase(v.get("00")));
        if (!pix) throw erro("erro.consignacao.qrNaoPagamentoPix");
        if (c.containsKey("54")) throw erro("erro.consignacao.qrComValorFixo");
        String crc = c.get("63");
        // The checksum covers everything up to and including the last "6304", which is the CRC
        // field's own id and length. The comparison ignores case.
        int pos = payload.lastIndexOf("6304");
        if (crc == null || pos < 0 || !crc.equalsIgnoreCase(crc16(payload.substring(0, pos + 4))))
            throw erro("erro.consignacao.qrCrcInvalido");
    }

    static Map<String, String> lerTlv(String valor) {
        Map<String, String> campos = new LinkedHashMap<>();
        // Each field is a two-character id, a two-digit decimal length and that many characters.
        // For example, "0002015802BR" yields {00=01, 58=BR} in input order. A repeated id
        // overwrites the earlier value, and an empty input yields an empty map.
        for (int i = 0; i < valor.length();) {
            if (i + 4 > valor.length()) throw erro("erro.consignacao.qrPayloadInvalido");
            String id = valor.substring(i, i + 2);
            int tam;
            try { tam = Integer.parseInt(valor.substring(i + 2, i + 4)); }
            catch (NumberFormatException e) { throw erro("erro.consignacao.qrPayloadInvalido"); }
            i += 4;
            if (tam < 0 || i + tam > valor.length()) throw erro("erro.consignacao.qrPayloadInvalido");
            campos.put(id, valor.substring(i, i + tam));
            i += tam;
        }
        return campos;
    }

    /**
     * This is a CRC-16 with polynomial 0x1021, initial value 0xFFFF and no final XOR, computed
     * over the UTF-8 bytes. It is printed as four uppercase hex digits, and the mask after each
     * byte keeps crc within 16 bits.
     */
    static String crc16(String valor) {
        int crc = 0xffff;
        for (byte b : valor.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            crc &= 0xffff;
        }
        return String.format("%04X", crc);
    }

    private static boolean entre(String id, int ini, int fim) {
        try { int valor = Integer.parseInt(id); return valor >= ini && valor <= fim; }
        catch (NumberFormatException e) { return false; }
    }

    private static ValidacaoDominioException erro(String codigo) {
        return new ValidacaoDominioException(codigo);
    }
}
